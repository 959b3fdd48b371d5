package com.calretor.domus3d360.utilities;

/**
 * Thrown when the server answers with a status other than HTTP 200. It is unchecked, so callers
 * catch it only where they can retry, for example after a 401.
 */
public class HttpRetryException extends RuntimeException {

    private final int responseCode;

    public HttpRetryException(int responseCode) {
        super("HTTP " + responseCode);
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
