/*
 * A single AtomicInteger starting at 1000 hands out codes. getAndIncrement keeps them distinct
 * across threads until the int wraps.
 */
package com.mivorio.dev492494.app659723;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, a new one each call so no two intents replace each other. */
public final class RequestCodes {
    private static final AtomicInteger NEXT = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return NEXT.getAndIncrement();
    }
}
