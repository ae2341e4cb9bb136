package com.calroto.error;

import org.apache.thrift.TEnum;

/**
 * Represents the error code
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public enum ErrorCode implements TEnum {
    // These numbers are what Error writes and reads, so changing one breaks exchange with any peer
    // still using the old number.
    POLICY_UNSPECIFIED_ERROR(1),
    POLICY_REQUEST_TIMEOUT(2),
    POLICY_INTERNAL_SERVER_ERROR(3),
    POLICY_SERVICE_UNAVAILABLE(4);

    private final int value;

    ErrorCode(int value) {
        this.value = value;
    }

    /**
     * Get the integer value of this enum value.
     */
    public final int getValue() {
        return value;
    }

    /**
     * Find the enum value by its integer value.
     *
     * @return null if the value is not found.
     */
    public static ErrorCode findByValue(int value) {
        // Must list every constant. Any other value, including 0, returns null, which Error treats
        // as an unset code.
        switch (value) {
            case 1:
                return POLICY_UNSPECIFIED_ERROR;
            case 2:
                return POLICY_REQUEST_TIMEOUT;
            case 3:
                return POLICY_INTERNAL_SERVER_ERROR;
            case 4:
                return POLICY_SERVICE_UNAVAILABLE;
            default:
                return null;
        }
    }
}
