/*
 * Stand-in for the Facebook SDK's Sharer (com.facebook.share): holds the result type of a share.
 */
package com.facebook.share;

public interface Sharer {
    /** What a share that went through gives its callback. */
    final class Result {
        /**
         * Empty here; the SDK's Result gives the post id.
         */
        public Result() {
        }
    }
}
