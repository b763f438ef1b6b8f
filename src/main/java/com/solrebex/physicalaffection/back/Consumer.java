package com.solrebex.physicalaffection.back;

/**
 * Receives the result of an API call.
 */
public interface Consumer<T> {
    void accept(T t);
}
