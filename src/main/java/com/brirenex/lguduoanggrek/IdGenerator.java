package com.brirenex.lguduoanggrek;

import java.util.concurrent.atomic.AtomicInteger;

/** Unique request codes, so that PendingIntents made with flags 0 never replace each other. */
public class IdGenerator {

    private static final AtomicInteger nextId = new AtomicInteger(1);

    public static int nextId() {
        return nextId.getAndIncrement();
    }
}
