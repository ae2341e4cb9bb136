/*
 * Maps error conditions to fixed int codes in both directions and implements Thrift's TEnum
 * interface. getValue reads the code field, which the constructor sets once for each constant.
 * fromCode goes the other way through a hand-written switch. The two directions share no table, so
 * a constant's constructor argument and its case label must be kept equal by hand.
 */
package com.calroto.conversation;

import org.apache.thrift.TEnum;

/**
 * Each constant carries a fixed int code that getValue and fromCode exchange in place of the
 * ordinal. Constants can be reordered freely, but a code must not be renumbered. Codes fall in
 * three bands with gaps: 1 to 4, 10 to 25 and 100 to 129.
 */
public enum ErrorCode implements TEnum {

    /**
     * The first code is 1, not 0, so no constant has the int default 0, and fromCode(0) returns
     * null.
     */
    UNSPECIFIED_ERROR(1),
    REQUEST_TIMEOUT(2),
    INTERNAL_SERVER_ERROR(3),
    SERVICE_UNAVAILABLE(4),
    /**
     * The second band starts at 10, so codes 5 to 9 belong to no constant and fromCode returns
     * null for them.
     */
    CLIENT_ID_REQUIRED(10),
    CONFLICT(11),
    CONTENT_NOT_FOUND(12),
    EVENT_DELETED(13),
    EVENT_NOT_FOUND(14),
    INVALID_CONTENT(15),
    MEMBER_ID_REQUIRED(16),
    MEMBER_NOT_FOUND(17),
    STREAM_DELETED(18),
    STREAM_NOT_FOUND(19),
    STREAM_SEQ_CONTENTION(20),
    TARGET_SEQ_REQUIRED(21),
    UNAUTHORIZED(22),
    USER_BLOCKED(23),
    USER_NOT_FOUND(24),
    CLIENT_ID_MALFORMED(25),
    /**
     * The third band starts at 100, which leaves 26 to 99 unassigned.
     */
    APP_DELETED(100),
    APP_DISABLED(101),
    APP_ID_MALFORMED(102),
    APP_NOT_FOUND(103),
    APP_SUSPENDED(104),
    DEVICE_ID_MALFORMED(105),
    DEVICE_ID_REQUIRED(106),
    DEVICE_NOT_FOUND(107),
    EIT_CLAIM_NOT_FOUND(108),
    EIT_CLAIM_WRONG_TYPE(109),
    EIT_EXPIRED(110),
    EIT_HEADER_PARAM_NOT_FOUND(111),
    EIT_HEADER_PARAM_WRONG_TYPE(112),
    EIT_HEADER_PARAM_WRONG_VALUE(113),
    EIT_KEY_DELETED(114),
    EIT_KEY_DISABLED(115),
    EIT_KEY_MALFORMED(116),
    EIT_KEY_NOT_FOUND(117),
    EIT_MALFORMED_BASE64URL(118),
    EIT_MALFORMED_JSON(119),
    EIT_NONCE_NOT_FOUND(120),
    EIT_NOT_BEFORE(121),
    EIT_PROVIDER_NOT_BOUND_TO_APP(122),
    EIT_PROVIDER_NOT_FOUND(123),
    EIT_SIGNATURE_VERIFICATION_FAILED(124),
    EIT_USER_BLACKLISTED(125),
    EIT_WRONG_JWS_PART_COUNT(126),
    HTTP_HEADER_MALFORMED(127),
    HTTP_HEADER_NOT_FOUND(128),
    /**
     * The last constant ends with a semicolon. A new constant goes before it, takes an unused code
     * such as 130, and needs a matching case in fromCode.
     */
    SESSION_NOT_FOUND(129);

    /**
     * Set once in the constructor and never reassigned. It is independent of declaration position.
     */
    private final int code;

    /**
     * Java runs an enum constructor once per constant while the class initializes, so every code
     * is bound before any caller can reach getValue.
     */
    ErrorCode(int code) {
        this.code = code;
    }

    // Returns null for an unknown code.
    public static ErrorCode fromCode(int code) {
        // This switch repeats the constructor arguments. A new constant needs its own case here
        // too, or fromCode will return null for a code that getValue yields.
        switch (code) {
            case 1:
                return UNSPECIFIED_ERROR;
            case 2:
                return REQUEST_TIMEOUT;
            case 3:
                return INTERNAL_SERVER_ERROR;
            case 4:
                return SERVICE_UNAVAILABLE;
            case 10:
                return CLIENT_ID_REQUIRED;
            case 11:
                return CONFLICT;
            case 12:
                return CONTENT_NOT_FOUND;
            case 13:
                return EVENT_DELETED;
            case 14:
                return EVENT_NOT_FOUND;
            case 15:
                return INVALID_CONTENT;
            case 16:
                return MEMBER_ID_REQUIRED;
            case 17:
                return MEMBER_NOT_FOUND;
            case 18:
                return STREAM_DELETED;
            case 19:
                return STREAM_NOT_FOUND;
            case 20:
                return STREAM_SEQ_CONTENTION;
            case 21:
                return TARGET_SEQ_REQUIRED;
            // Example: fromCode(22) matches this case and returns UNAUTHORIZED, the constant whose
            // constructor received 22.
            case 22:
                return UNAUTHORIZED;
            case 23:
                return USER_BLOCKED;
            case 24:
                return USER_NOT_FOUND;
            case 25:
                return CLIENT_ID_MALFORMED;
            case 100:
                return APP_DELETED;
            case 101:
                return APP_DISABLED;
            case 102:
                return APP_ID_MALFORMED;
            case 103:
                return APP_NOT_FOUND;
            case 104:
                return APP_SUSPENDED;
            case 105:
                return DEVICE_ID_MALFORMED;
            case 106:
                return DEVICE_ID_REQUIRED;
            case 107:
                return DEVICE_NOT_FOUND;
            case 108:
                return EIT_CLAIM_NOT_FOUND;
            case 109:
                return EIT_CLAIM_WRONG_TYPE;
            case 110:
                return EIT_EXPIRED;
            case 111:
                return EIT_HEADER_PARAM_NOT_FOUND;
            case 112:
                return EIT_HEADER_PARAM_WRONG_TYPE;
            case 113:
                return EIT_HEADER_PARAM_WRONG_VALUE;
            case 114:
                return EIT_KEY_DELETED;
            case 115:
                return EIT_KEY_DISABLED;
            case 116:
                return EIT_KEY_MALFORMED;
            case 117:
                return EIT_KEY_NOT_FOUND;
            case 118:
                return EIT_MALFORMED_BASE64URL;
            case 119:
                return EIT_MALFORMED_JSON;
            case 120:
                return EIT_NONCE_NOT_FOUND;
            case 121:
                return EIT_NOT_BEFORE;
            case 122:
                return EIT_PROVIDER_NOT_BOUND_TO_APP;
            case 123:
                return EIT_PROVIDER_NOT_FOUND;
            case 124:
                return EIT_SIGNATURE_VERIFICATION_FAILED;
            case 125:
                return EIT_USER_BLACKLISTED;
            case 126:
                return EIT_WRONG_JWS_PART_COUNT;
            case 127:
                return HTTP_HEADER_MALFORMED;
            case 128:
                return HTTP_HEADER_NOT_FOUND;
            case 129:
                return SESSION_NOT_FOUND;
        }
        // This line is reached for every int without a case, such as negatives, gap values like
        // 50, or anything above 129. Callers must check for null before using the result.
        return null;
    }

    /**
     * Example: for EIT_SIGNATURE_VERIFICATION_FAILED this returns 124, while its ordinal is 44
     * because it is the forty-fifth constant declared.
     */
    public final int getValue() {
        return code;
    }
}
