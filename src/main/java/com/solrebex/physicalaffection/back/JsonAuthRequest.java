/*
 * Wraps Volley's JSON object request so the caller decides the HTTP headers: a non-null map passed
 * to the constructor replaces whatever Volley would send by default.
 */
package com.solrebex.physicalaffection.back;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

import java.util.Map;

/**
 * A JSON request that sends the given headers, or none when they are null.
 */
public class JsonAuthRequest extends JsonObjectRequest {
    private final Map<String, String> headers;

    public JsonAuthRequest(int method, String url, Map<String, String> headers, JSONObject data,
                           Response.Listener<JSONObject> listener,
                           Response.ErrorListener errorListener) {
        super(method, url, data, listener, errorListener);
        this.headers = headers;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // The caller's map is returned as it is, so the request carries exactly its entries; only
        // a null map falls back to Volley's own header map.
        return headers == null ? super.getHeaders() : headers;
    }
}
