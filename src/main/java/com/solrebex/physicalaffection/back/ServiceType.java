/*
 * Two plain enum constants, JOB and INTENT_SERVICE, with no fields or behavior.
 */
package com.solrebex.physicalaffection.back;

public enum ServiceType {
    JOB, INTENT_SERVICE
}
