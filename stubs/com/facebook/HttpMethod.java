/*
 * Stand-in for the Facebook SDK's HttpMethod (com.facebook): how a Graph request is sent.
 */
package com.facebook;

public enum HttpMethod {
    /**
     * Only GET and POST; the SDK also has DELETE.
     */
    GET,
    POST,
}
