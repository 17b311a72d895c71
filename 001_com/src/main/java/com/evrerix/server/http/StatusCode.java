package com.evrerix.server.http;

/**
 * The HTTP status codes that the server answers with.
 */
public enum StatusCode {
    OK(200, "OK"),
    BadRequest(400, "Bad Request"),
    NotFound(404, "Not Found"),
    MethodNotAllowed(405, "Method Not Allowed"),
    PreconditionFailed(412, "Precondition Failed"),
    InternalServerError(500, "Internal Server Error"),
    HTTPVersionNotSupported(505, "HTTP Version Not Supported");

    private final int code;
    private final String reason;

    private StatusCode(int code, String reason) {
        this.code = code;
        this.reason = reason;
    }

    public int getCode() {
        return code;
    }

    /**
     * @return The code and reason as they stand in a response line, e.g. "404 Not Found".
     */
    public String getResponseString() {
        return code + " " + reason;
    }
}
