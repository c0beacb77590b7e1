/*
 * Supplies executor services through a replaceable static factory. The default factory builds
 * fixed-size thread pools whose idle threads exit after sixty seconds, and it hands them back in a
 * form that callers cannot reconfigure.
 */
package com.oblevex.justin.obscured;

import android.annotation.SuppressLint;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Low level factory class for providing an executor service.
 */
public class ExecutorHolder {

    public static final ExecutorFactory DEFAULT_FACTORY = new DefaultExecutorFactory();

    /**
     * The field is volatile so that a factory assigned on one thread is seen by other threads
     * calling getFactory.
     */
    public static volatile ExecutorFactory factory = DEFAULT_FACTORY;

    public static ExecutorFactory getFactory() {
        return factory;
    }

    public static class DefaultExecutorFactory implements ExecutorFactory {

        @Override
        public ExecutorService newSingleThreadExecutor(ThreadFactory threadFactory, ThreadPriority priority) {
            return createExecutor(1, threadFactory, priority);
        }

        @SuppressLint("ThreadPoolCreation")
        public ExecutorService createExecutor(int corePoolSize, ThreadFactory threadFactory, ThreadPriority priority) {
            // Core and maximum sizes are equal, so the pool never grows past corePoolSize, and
            // extra tasks wait in the unbounded queue.
            ThreadPoolExecutor executor = new ThreadPoolExecutor(corePoolSize, corePoolSize,
                    60,
                    TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(),
                    threadFactory);
            // Even core threads end after 60 idle seconds, so an unused pool keeps no threads
            // alive.
            executor.allowCoreThreadTimeOut(true);
            return Executors.unconfigurableExecutorService(executor);
        }
    }
}
