package com.dallanor.audiocache;

public final class Sentinel {
    private Sentinel() {
    }

    /**
     * Package-visible entry point. The byte argument is ignored.
     */
    Sentinel(byte b) {
        this();
    }
}
