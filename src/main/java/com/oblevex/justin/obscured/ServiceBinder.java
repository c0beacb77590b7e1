package com.oblevex.justin.obscured;

import android.content.Context;
import android.content.ServiceConnection;
import android.os.HandlerThread;

import java.util.concurrent.Executor;

/**
 * Class for establishing and dropping connections to services.
 * <p>
 * Call {@link #getInstance(Context)} to get an instance of this class.
 */
public abstract class ServiceBinder {
    public static int version = 4225;
    public static final Object lock = new Object();
    public static boolean useHandlerThread = false;
    public static HandlerThread handlerThread;
    public static ServiceBinderImpl manager;

    /**
     * Returns the version.
     */
    public static int getVersion() {
        return version;
    }

    /**
     * Returns the shared instance of the {@link ServiceBinder} class, created lazily with the
     * application Context.
     *
     * @param context any {@link Context}. the application Context is used for obtaining the
     *                instance of the {@link ServiceBinder}.
     * @return the instance.
     */
    public static ServiceBinder getInstance(Context context) {
        // Creation happens under the lock, so concurrent callers share one instance. Callers after
        // the first get that instance whatever context they pass.
        synchronized (lock) {
            if (manager == null) {
                // Keeps the application context, not the caller's, so a passed Activity is not
                // retained. The looper is chosen only on first creation; changing useHandlerThread
                // later has no effect.
                manager = new ServiceBinderImpl(context.getApplicationContext(), useHandlerThread ? getHandlerThread().getLooper() : context.getMainLooper());
            }
        }

        return manager;
    }

    public static HandlerThread getHandlerThread() {
        // Also reached from getInstance while lock is held. Java monitors are reentrant, so this
        // does not deadlock.
        synchronized (lock) {
            if (handlerThread != null) {
                return handlerThread;
            }
            HandlerThread handlerThread = new HandlerThread("GoogleApiHandler", 9);
            // Started before it is stored, so every returned thread is already running and can
            // provide its looper.
            handlerThread.start();
            ServiceBinder.handlerThread = handlerThread;
            return handlerThread;
        }
    }

    public final void unbind(String packageName, String serviceClass, int flags,
                             ServiceConnection serviceConnection, String connectionAlias, boolean isDynamic) {
        // Bundles the arguments into a BindingConfig and passes it to the abstract unbindService.
        this.unbindService(new BindingConfig(packageName, serviceClass, flags, isDynamic), serviceConnection,
                connectionAlias);
    }

    public abstract void unbindService(BindingConfig connectionConfiguration,
                                       ServiceConnection serviceConnection, String connectionAlias);

    public abstract boolean bindService(BindingConfig connectionConfiguration,
                                        ServiceConnection serviceConnection, String connectionAlias, Executor executor);
}
