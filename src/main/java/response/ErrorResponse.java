package response;

import mivozo.CodedResult;

/**
 * The error of a JSON-RPC response, as SessionErrorConverter reads it: code, and the message that
 * CodedResult holds as its detail. A missing result leaves both null.
 */
public final class ErrorResponse {
    public final Integer code;
    public final String message;

    public ErrorResponse(CodedResult result) {
        this.code = result == null ? null : result.code;
        this.message = result == null || result.detail == null ? null : result.detail.toString();
    }
}
