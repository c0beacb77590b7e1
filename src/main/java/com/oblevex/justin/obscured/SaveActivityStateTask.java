/*
 * Task that forwards an activity's save-instance-state event to the client's measurement service.
 * It is built with logErrors set to true and passes the elapsed-realtime value recorded at
 * construction.
 */
package com.oblevex.justin.obscured;

import android.app.Activity;
import android.os.RemoteException;

public final class SaveActivityStateTask extends SafeRunnable {
        public final ActivityLifecycleHandler callbacks;
        public final Activity activity;
        public final BundleReceiver outState;

        public SaveActivityStateTask(ActivityLifecycleHandler callbacks, Activity activity, BundleReceiver outState) {
            super(callbacks.client, true);
            this.callbacks = callbacks;
            this.activity = activity;
            this.outState = outState;
        }

        @Override
        public final void execute() throws RemoteException {
            // Any exception thrown here, including from the Preconditions check, is caught and
            // handled by SafeRunnable.run.
            Preconditions.checkNotNull(MeasurementClient.getService(this.callbacks.client)).onActivitySaveInstanceState(ObjectWrapper.wrap(this.activity), this.outState, this.startElapsedRealtime);
        }
    }
