/*
 * Holds the HTTP status code and body text of one server call as an immutable pair; the
 * constructor sets both fields and afterwards they are only read.
 */
package com.lanretro.aquasmart.ws;

/**
 * The HTTP status and body of one server call.
 */
public class JsonResponse {

    private final int responseCode;
    private final String responseString;

    public JsonResponse(int responseCode, String responseString) {
        this.responseCode = responseCode;
        this.responseString = responseString;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseString() {
        return responseString;
    }
}
