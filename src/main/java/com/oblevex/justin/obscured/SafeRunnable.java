/*
 * Base task for work against a MeasurementClient, with the client's wall-clock and
 * elapsed-realtime values captured when the task is built, not when it runs. run skips the work
 * when the client is disabled. Otherwise it runs execute and sends any exception to
 * MeasurementClient.handleException. onCompleted is called on the disabled path and after a
 * failure, but run does not call it after a successful execute.
 */
package com.oblevex.justin.obscured;

import android.os.RemoteException;

public abstract class SafeRunnable implements Runnable {
        public final MeasurementClient client;
        public final boolean logErrors;
        public final long startTimeMillis;
        public final long startElapsedRealtime;

        public SafeRunnable(MeasurementClient client, boolean logErrors) {
            this.client = client;
            this.startTimeMillis = client.clock.currentTimeMillis();
            this.startElapsedRealtime = client.clock.elapsedRealtime();
            this.logErrors = logErrors;
        }

        @Override
        public final void run() {
            if (MeasurementClient.isDisabled(client)) {
                onCompleted();
                return;
            }
            try {
                execute();
            } catch (Exception e) {
                // Catching Exception covers RemoteException from execute as well as runtime
                // failures; logErrors from the constructor decides the last argument.
                MeasurementClient.handleException(client, e, false, this.logErrors);
                onCompleted();
            }
        }

        public abstract void execute() throws RemoteException;

        public void onCompleted() {
        }
    }
