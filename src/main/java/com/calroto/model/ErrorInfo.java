/*
 * Bundles an error's code, message and detail map and is built only through two factories, which
 * differ in source and code mapping. fromResponse uses ErrorCode.fromPolicyError and fromCache
 * uses fromProtocolError. A null source gives a null ErrorInfo, and an unmapped code leaves code
 * null.
 */
package com.calroto.model;

import com.calroto.conversation.ErrorResponse;

import java.util.Map;

public final class ErrorInfo {
    final ErrorCode code;
    final String message;
    final Map<String, String> details;

    private ErrorInfo(ErrorCode code, String message, Map<String, String> details) {
        this.code = code;
        this.message = message;
        this.details = details;
    }

    public static ErrorInfo fromResponse(com.calroto.error.Error error) {
        return error == null ? null : new ErrorInfo(ErrorCode.fromPolicyError(error.code), error.message, error.details);
    }

    public static ErrorInfo fromCache(ErrorResponse errorResponse) {
        return errorResponse == null ? null : new ErrorInfo(ErrorCode.fromProtocolError(errorResponse.code), errorResponse.message, errorResponse.details);
    }
}
