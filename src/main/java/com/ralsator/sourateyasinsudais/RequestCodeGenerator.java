package com.ralsator.sourateyasinsudais;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes, a new one on each call, so that two PendingIntents
 * never match and replace each other.
 */
public final class RequestCodeGenerator {

    private static final AtomicInteger lastCode = new AtomicInteger(100);

    private RequestCodeGenerator() {
    }

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
