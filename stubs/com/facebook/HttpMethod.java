// Stand-in for the Facebook SDK's HttpMethod (com.facebook).
package com.facebook;

/**
 * No DELETE, which the SDK's enum also has.
 */
public enum HttpMethod {
    GET,
    POST
}
