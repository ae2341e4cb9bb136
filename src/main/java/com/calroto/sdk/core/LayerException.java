/*
 * Unchecked base exception for the SDK that pairs a numeric ErrorCode with the usual message and
 * cause. Every constructor stores the code once, and toString puts its name and number before the
 * message; ConversationException and LayerObjectException extend that text with the object
 * involved. The nested ErrorCode enum gives each failure a fixed integer, grouped into numeric
 * ranges, and fromValue turns an integer back into its constant or null.
 */
package com.calroto.sdk.core;

public class LayerException extends RuntimeException {

    /**
     * Set once by whichever constructor runs; a null code is accepted, and toString then prints
     * only the class name and message.
     */
    private final ErrorCode code;

    /**
     * Each constructor matches a RuntimeException constructor and adds only the code; none checks
     * the code or message for null.
     */
    public LayerException(ErrorCode code) {
        super();
        this.code = code;
    }

    public LayerException(ErrorCode code, String message) {
        super(message);
        this.code = code;
    }

    public LayerException(ErrorCode code, String message, Throwable e) {
        super(message, e);
        this.code = code;
    }

    /**
     * With only a cause, RuntimeException makes the message the cause's toString, or null when the
     * cause is null.
     */
    public LayerException(ErrorCode code, Throwable e) {
        super(e);
        this.code = code;
    }



    /**
     * May return null when a constructor was given a null code.
     */
    public ErrorCode getCode() {
        return code;
    }

    @Override
    public String toString() {
        // Example: REQUEST_TIMEOUT with message "late" gives "com.calroto.sdk.core.LayerException:
        // REQUEST_TIMEOUT (2) - late". getClass() reports the subclass name. Without a code the
        // name and number are dropped; a null message prints as "null".
        return (getCode() != null)
               ? getClass().getName() + ": " + getCode() + " (" + getCode().getValue() + ") - " + getMessage()
               : getClass().getName() + ": " + getMessage();
    }

    /**
     * Specific error code for {@link LayerException}.
     */
    public enum ErrorCode {
        // 1-4
        UNSPECIFIED_ERROR(1),
        REQUEST_TIMEOUT(2),
        INTERNAL_SERVER_ERROR(3),
        SERVICE_UNAVAILABLE(4),

        // 10-26
        EVENT_NOT_FOUND(10),
        MEMBER_ID_REQUIRED(11),
        MEMBER_NOT_FOUND(12),
        STREAM_DELETED(13),
        STREAM_NOT_FOUND(14),
        STREAM_SEQ_CONTENTION(15),
        TARGET_SEQ_REQUIRED(16),
        UNAUTHORIZED(17),
        USER_NOT_FOUND(18),
        VERSION_INCORRECT(19),
        VERSION_REQUIRED(20),
        EVENT_DELETED(21),
        CONFLICT(22),
        INVALID_CONTENT(23),
        CONTENT_NOT_FOUND(24),
        /**
         * No constant uses 25, so fromValue(25) returns null even though it lies inside the range
         * noted above.
         */
        USER_BLOCKED(26),

        // 100-125
        APP_ID_MALFORMED(100),
        APP_NOT_FOUND(101),
        DEVICE_ID_MALFORMED(102),
        DEVICE_NOT_FOUND(103),
        EIT_CLAIM_NOT_FOUND(104),
        EIT_CLAIM_WRONG_TYPE(105),
        EIT_EXPIRED(106),
        EIT_HEADER_PARAM_NOT_FOUND(107),
        EIT_HEADER_PARAM_WRONG_TYPE(108),
        EIT_HEADER_PARAM_WRONG_VALUE(109),
        EIT_KEY_DELETED(110),
        EIT_KEY_DISABLED(111),
        EIT_KEY_MALFORMED(112),
        EIT_KEY_NOT_FOUND(113),
        EIT_MALFORMED_BASE64URL(114),
        EIT_MALFORMED_JSON(115),
        EIT_NONCE_NOT_FOUND(116),
        EIT_NOT_BEFORE(117),
        EIT_PROVIDER_NOT_BOUND_TO_APP(118),
        EIT_PROVIDER_NOT_FOUND(119),
        EIT_SIGNATURE_VERIFICATION_FAILED(120),
        EIT_USER_BLACKLISTED(121),
        EIT_WRONG_JWS_PART_COUNT(122),
        HTTP_HEADER_NOT_FOUND(123),
        NONCE_LIMIT(124),
        SESSION_NOT_FOUND(125),

        // 1000-1029
        UNKNOWN(1000),
        NOT_AUTHENTICATED(1001),
        INVALID_MESSAGE(1002),
        TOO_MANY_PARTICIPANTS(1003),
        DATA_LENGTH_EXCEEDS_MAXIMUM(1004),
        MESSAGE_ALREADY_MARKED_AS_READ(1005),
        CONVERSATION_DELETED(1006),
        MESSAGE_ALREADY_SENT(1007),
        CONVERSATION_IS_NEW(1008),
        NO_PARTICIPANTS(1009),
        CONTEXT_MISMATCH(1010),
        UPDATE_WITHOUT_ATTRIBUTE(1011),
        CANNOT_UPDATE_ATTRIBUTE(1012),
        NULL_PARTICIPANTS(1013),
        NULL_PARTICIPANT(1014),
        NULL_MESSAGE_PARTS(1015),
        NO_MESSAGE_PARTS(1016),
        NULL_MESSAGE_PART(1017),
        NULL_MESSAGE_PART_DATA(1018),
        INVALID_METADATA_FORMAT(1019),
        MESSAGE_IS_NEW(1020),
        MESSAGE_DELETED(1021),
        MARKING_OWN_MESSAGE_READ(1022),
        NULL_CONVERSATION(1023),
        NOT_UPDATE(1024),
        INVALID_MIME_TYPE(1025),
        MESSAGE_PART_IS_NEW(1026),
        MESSAGE_PART_TOO_LARGE(1027),
        TOO_MANY_MESSAGE_PARTS(1028),
        DISTINCT_CONVERSATION_EXISTS(1029),

        // 4000-4002
        TRANSPORT_ERROR(4000),
        AUTHENTICATION_CHALLENGE(4001),
        UNPROCESSABLE_RESPONSE(4002),

        // -1001 to -1005
        TIMED_OUT(-1001),
        /**
         * Codes -1002 and -1003 have no constant, so fromValue returns null for them.
         */
        CANNOT_CONNECT_TO_HOST(-1004),
        NETWORK_CONNECTION_LOST(-1005),

        // -1006 to -1007
        PERSISTENCE_CLOSED(-1006),
        PERSISTENCE_CREATION_FAILED(-1007),

        // 6000-6001
        ALREADY_CONNECTED(6000),
        NOT_CONNECTED(6001),

        // 7000-7005
        KEY_PAIR_NOT_FOUND(7000),
        CERTIFICATE_NOT_FOUND(7001),
        IDENTITY_NOT_FOUND(7002),
        FAILED_TO_PERSIST_SESSION(7003),
        FAILED_TO_AUTHENTICATE(7004),
        ALREADY_AUTHENTICATED(7005),

        // 8000
        DEVICE_TOKEN_INVALID(8000),

        // 9000-9003
        UNDEFINED_SYNC_FAILURE(9000),
        DEVICE_PERSISTENCE_FAILURE(9001),
        SYNCHRONIZATION_FAILURE(9002),
        FAILED_API_ACTION(9003);

        /**
         * Every number in the enum is distinct, so each constant maps back to itself through
         * fromValue.
         */
        final int value;

        ErrorCode(int value) {
            this.value = value;
        }

        /**
         * Scans values() in declaration order and returns the first match, copying the constant
         * array on each call; for example 1004 gives DATA_LENGTH_EXCEEDS_MAXIMUM, while 0 or 5
         * gives null, so callers must handle the null.
         */
        public static ErrorCode fromValue(final int value) {
            for (ErrorCode e : values()) if (e.getValue() == value) return e;
            return null;
        }

        public final int getValue() {
            return value;
        }
    }
}
