/*
 * Converts between a UUID and 16 bytes holding its most significant half then its least
 * significant half, each big-endian as ByteBuffer writes by default.
 */
package com.calroto.util;

import java.nio.ByteBuffer;
import java.util.UUID;

public final class UuidUtils {

    public static UUID toUuid(byte[] uuidBytes) {
        // Reads the first 16 bytes; a shorter array throws BufferUnderflowException, and bytes
        // past the sixteenth are ignored.
        ByteBuffer byteBuffer = ByteBuffer.wrap(uuidBytes);
        byteBuffer.position(0);
        return new UUID(byteBuffer.getLong(), byteBuffer.getLong());
    }

    public static byte[] toBytes(UUID uuid) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[16]);
        byteBuffer.putLong(uuid.getMostSignificantBits());
        byteBuffer.putLong(uuid.getLeastSignificantBits());
        byteBuffer.position(0);
        return byteBuffer.array();
    }
}
