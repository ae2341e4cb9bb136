/*
 * Checks ResponseCode.fromStatusCode. Some statuses have their own constant, unnamed 3xx, 4xx and
 * 5xx codes fall into a bucket per hundred, and 99 and 600 both give UNKNOWN.
 */
package com.calroto.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ResponseCodeTest {

    @Test
    public void namedStatusesAndRangeBuckets() {
        assertEquals(ResponseCode.OK, ResponseCode.fromStatusCode(200));
        assertEquals(ResponseCode.ENHANCE_YOUR_CALM, ResponseCode.fromStatusCode(420));
        // 418 shares the 4xx range with 420 but has no constant of its own, so it lands in the
        // bucket.
        assertEquals(ResponseCode.UNEXPECTED_4xx, ResponseCode.fromStatusCode(418));
        assertEquals(ResponseCode.UNEXPECTED_5xx, ResponseCode.fromStatusCode(502));
        assertEquals(ResponseCode.UNEXPECTED_3xx, ResponseCode.fromStatusCode(301));
        assertEquals(ResponseCode.UNKNOWN, ResponseCode.fromStatusCode(99));
        assertEquals(ResponseCode.UNKNOWN, ResponseCode.fromStatusCode(600));
    }
}
