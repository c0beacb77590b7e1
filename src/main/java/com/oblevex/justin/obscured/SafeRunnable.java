package com.oblevex.justin.obscured;

import android.os.RemoteException;

public abstract class SafeRunnable implements Runnable {
        public final MeasurementClient client;
        public final boolean logErrors;
        public final long startTimeA;
        public final long startTimeB;

        public SafeRunnable(MeasurementClient client, boolean logErrors) {
            this.client = client;
            this.startTimeA = client.clock.currentTimeMillis();
            this.startTimeB = client.clock.elapsedRealtime();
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
                MeasurementClient.handleException(client, e, false, this.logErrors);
                onCompleted();
            }
        }

        public abstract void execute() throws RemoteException;

        public void onCompleted() {
        }
    }
