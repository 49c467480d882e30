/*
 * Atomic counter starting at 1000, so the first call returns 1001 and concurrent callers get
 * distinct codes.
 */
package com.GalbeNia.ViralSong.Free2018;

import java.util.concurrent.atomic.AtomicInteger;

/** PendingIntent request codes, a new one on every call. */
public class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger(1000);

    public static int next() {
        return last.incrementAndGet();
    }
}
