/*
 * Checks that the Thrift structs Error and ErrorResponse come back equal after being written and
 * read with the binary, compact and tuple protocols. roundTrip serializes one struct with a
 * protocol and deserializes the bytes into a fresh instance, and the test compares that instance
 * with equals.
 */
package com.calroto.error;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.calroto.conversation.ErrorResponse;

import java.util.Collections;

import org.apache.thrift.TBase;
import org.apache.thrift.TDeserializer;
import org.apache.thrift.TSerializer;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TProtocolFactory;
import org.apache.thrift.protocol.TTupleProtocol;
import org.junit.Test;

public class ThriftRoundTripTest {
    private static final TProtocolFactory[] PROTOCOLS = {
            new TBinaryProtocol.Factory(), new TCompactProtocol.Factory(), new TTupleProtocol.Factory()};

    /**
     * Fills and returns the instance it was handed, so the caller chooses the result type by
     * passing an empty struct.
     */
    private static <T extends TBase<?, ?>> T roundTrip(TProtocolFactory protocol, TBase<?, ?> written, T read) throws Exception {
        new TDeserializer(protocol).deserialize(read, new TSerializer(protocol).serialize(written));
        return read;
    }

    @Test
    public void errorsReadBackAsWrittenInEachScheme() throws Exception {
        Error error = new Error();
        error.code = ErrorCode.POLICY_SERVICE_UNAVAILABLE;
        error.message = "down";
        error.details = Collections.singletonMap("retry", "5");
        ErrorResponse response = new ErrorResponse();
        // Fully qualified because this package has its own ErrorCode, which is the one Error uses
        // above.
        response.code = com.calroto.conversation.ErrorCode.STREAM_NOT_FOUND;
        response.details = Collections.singletonMap("stream", "s1");
        for (TProtocolFactory protocol : PROTOCOLS) {
            assertEquals(error, roundTrip(protocol, error, new Error()));
            ErrorResponse back = roundTrip(protocol, response, new ErrorResponse());
            assertEquals(response, back);
            // message was never set on response, so it must still be null after the trip in every
            // protocol.
            assertNull(back.message);
        }
    }
}
