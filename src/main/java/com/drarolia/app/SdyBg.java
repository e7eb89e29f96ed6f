/*
 * Two separate fixed pools of two daemon threads each, one for IO work and one for network work,
 * so network tasks never run on the IO threads. Callers only queue work and get no handle back.
 */
package com.drarolia.app;

import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shared background executors for IO and network work.
 */
final class SdyBg {

    private SdyBg() {
    }

    private static final ExecutorService IO =
            Executors.newFixedThreadPool(2, r -> {
                Thread t = new Thread(r, "sdy-bg-io");
                // Daemon threads do not keep the JVM alive at exit.
                t.setDaemon(true);
                return t;
            });

    private static final ExecutorService NET =
            Executors.newFixedThreadPool(2, r -> {
                Thread t = new Thread(r, "sdy-bg-net");
                t.setDaemon(true);
                return t;
            });

    static void io(Runnable work) {
        IO.execute(work);
    }

    static void net(Runnable work) {
        NET.execute(work);
    }

    static void ioTag(String tag, Runnable work) {
        // Logs the tag, or an empty string for null, at debug level on the worker thread just
        // before running work.
        IO.execute(() -> {
            Log.d("SdyBg", tag == null ? "" : tag);
            work.run();
        });
    }

    static void netTag(String tag, Runnable work) {
        NET.execute(() -> {
            Log.d("SdyBg", tag == null ? "" : tag);
            work.run();
        });
    }
}
