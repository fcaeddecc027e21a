package io.github.elvato.helmsman.web;

/** An expected error answer: the status and the code sent as {@code {"error": code}}. */
public final class HttpError extends RuntimeException {

    public final int status;
    public final String code;

    public HttpError(int status, String code) {
        super(status + " " + code);
        this.status = status;
        this.code = code;
    }
}
