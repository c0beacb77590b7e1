package com.oblevex.justin.tasks

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import java.util.concurrent.Executor

/**
 * WorkManager in a test, set up as the library's work-testing helper does (that artifact is not
 * served): the library's own WorkManagerImpl on an in-memory database, its tasks run on the calling
 * thread (a worker starts from the main looper), in place of the one that the manifest's startup
 * provider makes on a device. The network is up (connected and validated), so work that waits
 * only for it runs at once.
 */
object TestWorkManager {

    fun install(context: Context) {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED
            )
        )
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        val direct = Executor { it.run() }
        // Robolectric leaves the application's process name unset; on a device it is the package's.
        val configuration = Configuration.Builder().setExecutor(direct).setTaskExecutor(direct)
            .setDefaultProcessName(context.packageName).build()
        WorkManagerImpl.setDelegate(WorkManagerImpl(context, configuration, WorkManagerTaskExecutor(direct), true))
    }

    fun uninstall() {
        WorkManagerImpl.getInstance()?.workDatabase?.close()
        WorkManagerImpl.setDelegate(null)
    }

    /** The one work enqueued under [name]. */
    fun unique(context: Context, name: String): WorkInfo =
        WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get().single()

    /**
     * Runs the work enqueued under [name] as JobScheduler does through WorkManager's job service
     * once its wait (a period, a retry's back-off) is over: the wait is marked met, as work-testing's
     * TestDriver does, since WorkManager measures it on the wall clock.
     */
    fun runDue(context: Context, name: String) {
        val workManager = WorkManagerImpl.getInstance(context)
        val id = unique(context, name).id.toString()
        workManager.workDatabase.workSpecDao().setPeriodStartTime(id, 0)
        workManager.startWork(id)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
