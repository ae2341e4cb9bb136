/*
 * Classifies an HTTP status into a named result, each carrying a small integer category shared by
 * related results. fromStatusCode picks an exact constant for twelve known statuses and otherwise
 * falls back by range to an UNEXPECTED_ or UNKNOWN constant.
 */
package com.calroto.model;

public enum ResponseCode {
    OK(1),
    CREATED(1),
    NO_CONTENT(1),
    PARTIAL(1),
    UNEXPECTED_2xx(1),
    ENHANCE_YOUR_CALM(2),
    CONNECTION_ERROR(2),
    MISMATCH_ERROR(2),
    SERVER_ERROR(3),
    UNEXPECTED_5xx(3),
    SERVICE_UNAVAILABLE(3),
    UNEXPECTED_1xx(5),
    UNEXPECTED_3xx(5),
    INVALID_REQUEST(4),
    UNAUTHORIZED(4),
    FORBIDDEN(4),
    NOT_FOUND(4),
    CONFLICT(4),
    UNEXPECTED_4xx(5),
    SSL_PINNING_ERROR(5),
    UNKNOWN(5),
    INVALID_RESPONSE(4),
    PROTOCOL_ERROR(4);

    /**
     * Several constants share a value. OK through UNEXPECTED_2xx all have 1, and SERVER_ERROR,
     * UNEXPECTED_5xx and SERVICE_UNAVAILABLE all have 3.
     */
    int category;

    ResponseCode(int category) {
        this.category = category;
    }

    /**
     * Exact statuses are checked first, then the upper bounds in ascending order. So 302 gives
     * UNEXPECTED_3xx, 502 gives UNEXPECTED_5xx, and anything below 100 or at 600 and above,
     * negatives included, gives UNKNOWN. It never returns null.
     */
    public static ResponseCode fromStatusCode(int statusCode) {
        switch (statusCode) {
            case 200:
                return OK;
            case 201:
                return CREATED;
            case 204:
                return NO_CONTENT;
            case 206:
                return PARTIAL;
            case 400:
                return INVALID_REQUEST;
            case 401:
                return UNAUTHORIZED;
            case 403:
                return FORBIDDEN;
            case 404:
                return NOT_FOUND;
            case 409:
                return CONFLICT;
            case 420:
                return ENHANCE_YOUR_CALM;
            case 500:
                return SERVER_ERROR;
            case 503:
                return SERVICE_UNAVAILABLE;
            default:
                if (statusCode < 100) {
                    return UNKNOWN;
                } else if (statusCode < 200) {
                    return UNEXPECTED_1xx;
                } else if (statusCode < 300) {
                    return UNEXPECTED_2xx;
                } else if (statusCode < 400) {
                    return UNEXPECTED_3xx;
                } else if (statusCode < 500) {
                    return UNEXPECTED_4xx;
                } else if (statusCode < 600) {
                    return UNEXPECTED_5xx;
                } else {
                    return UNKNOWN;
                }
        }
    }

}
