/*
 * Maps each error kind to a numeric JSON status code, a W3C error string and the HTTP status sent
 * with it. Several constants share a numeric code (9, 13, 7 and 32), so a lookup by number alone
 * cannot tell them apart.
 */
package com.torlelin.image.agent.appium.backend.errors;

import java.net.HttpURLConnection;
import java.util.Arrays;

public enum ErrorCode {
    SUCCESS(0, "success", HttpURLConnection.HTTP_OK),
    BAD_PARAMETERS(9, "invalid argument", HttpURLConnection.HTTP_BAD_REQUEST),
    UNHANDLED_ERROR(13, "unknown error", HttpURLConnection.HTTP_INTERNAL_ERROR),
    UNKNOWN_COMMAND(9, "unknown command", HttpURLConnection.HTTP_NOT_FOUND),
    NOT_IMPLEMENTED(13, "Not Implemented", HttpURLConnection.HTTP_NOT_IMPLEMENTED),

    TIMEOUT(21, "timeout", HttpURLConnection.HTTP_CLIENT_TIMEOUT),

    NO_SUCH_SESSION(6, "invalid session id", HttpURLConnection.HTTP_NOT_FOUND),

    SESSION_NOT_CREATED(33, "session not created", HttpURLConnection.HTTP_INTERNAL_ERROR),
    /**
     * The _404/_500 pairs share the JSON code and W3C string and differ only in HTTP status, so
     * callers pick the variant to control the response status.
     */
    NO_SUCH_ELEMENT_404(7, "no such element", HttpURLConnection.HTTP_NOT_FOUND),
    NO_SUCH_ELEMENT_500(7, "no such element", HttpURLConnection.HTTP_INTERNAL_ERROR),
    INVALID_SELECTOR_ERROR_400(32, "invalid selector", HttpURLConnection.HTTP_BAD_REQUEST),
    INVALID_SELECTOR_ERROR_500(32, "invalid selector", HttpURLConnection.HTTP_INTERNAL_ERROR),
    UNABLE_TO_CAPTURE_SCREEN(63, "unable to capture screen", HttpURLConnection.HTTP_INTERNAL_ERROR),
    JAVASCRIPT_ERROR(17, "javascript error", HttpURLConnection.HTTP_INTERNAL_ERROR),
    NO_SUCH_CONTEXT(35, "No such context found", HttpURLConnection.HTTP_INTERNAL_ERROR),


    NO_SUCH_WINDOW(23, "no such window", HttpURLConnection.HTTP_NOT_FOUND);

    public final int jsonCode;
    public final String w3cCode;
    public final int w3cHttpStatus;

    ErrorCode(int jsonCode, String w3cCode, int w3cHttpStatus) {
        this.jsonCode = jsonCode;
        this.w3cCode = w3cCode;
        this.w3cHttpStatus = w3cHttpStatus;
    }

    public static ErrorCode findByJsonCode(int code) {
        // Returns the first constant in declaration order with a matching code, so shared codes
        // resolve to the earlier one: 9 gives BAD_PARAMETERS, 13 gives UNHANDLED_ERROR and 7 gives
        // NO_SUCH_ELEMENT_404. Any code with no match also falls back to UNHANDLED_ERROR.
        return Arrays.stream(values()).filter(e -> e.jsonCode == code).findFirst().orElse(UNHANDLED_ERROR);
    }
}
