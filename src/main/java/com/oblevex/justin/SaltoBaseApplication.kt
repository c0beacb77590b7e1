/*
 * Sets up the application process once at start. It builds the dependency component that other
 * classes read through the component property, then initialises storage, crash reporting,
 * analytics, logging and a key download schedule. It also asks Play services to update the
 * security provider in the background and counts activity lifecycle events. The four counters are
 * written only by the lifecycle callbacks and read only by isInForeground and isVisible, so those
 * flags reflect only the activities seen since this object was created.
 */
package com.oblevex.justin

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import androidx.multidex.MultiDexApplication
import com.oblevex.justin.obscured.Analytics
import com.oblevex.justin.obscured.AppModule
import com.oblevex.justin.obscured.ComponentBuilder
import com.oblevex.justin.obscured.CrashReporter
import com.oblevex.justin.obscured.EnvironmentProvider
import com.oblevex.justin.obscured.LogMessageFormatter
import com.oblevex.justin.obscured.LogWriterFactory
import com.oblevex.justin.obscured.LoggingInitializer
import com.google.android.gms.security.ProviderInstaller
import io.realm.Realm
import com.oblevex.justin.obscured.FileLogWriter
import com.oblevex.justin.tasks.KeyDownloadWorker
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Open so that build-specific application classes can extend it and get the whole start-up
 * sequence by calling super.onCreate().
 */
open class SaltoBaseApplication : MultiDexApplication() {
    private val logger: Logger = LoggerFactory.getLogger(SaltoBaseApplication::class.java)
    /**
     * These counters only ever grow; each flag below compares a pair to tell whether more
     * activities have entered a state than have left it.
     */
    private var resumedCount = 0
    private var pausedCount = 0
    private var startedCount = 0
    private var stoppedCount = 0

    /**
     * True while some activity is resumed but not yet paused: after two resumes and one pause, 2 >
     * 1 gives true; after the second pause, 2 > 2 gives false.
     */
    val isInForeground: Boolean
        get() = resumedCount > pausedCount

    /**
     * Uses the same comparison for started versus stopped, so an activity that is paused but still
     * visible keeps this true while isInForeground is false.
     */
    val isVisible: Boolean
        get() = startedCount > stoppedCount
    /**
     * Assigned in onCreate; reading it before then throws UninitializedPropertyAccessException,
     * which is why it is built first.
     */
    lateinit var component: EnvironmentProvider

    override fun onCreate() {
        super.onCreate()
        // Must come before Analytics.init below, because that call reads preferences through
        // component.environment.
        component = ComponentBuilder.builder()
            .appModule(AppModule(this))
            .build()
        Realm.init(this)
        CrashReporter.getInstance().enable(true)
        Analytics.init(this, component.environment.prefUtils().isAnalyticsEnabled(this))
        // The file writer is registered before the first logger.info call in this method.
        LogWriterFactory.register(FileLogWriter::class.java)
        logger.info(LogMessageFormatter.format(this))
        KeyDownloadWorker.schedule(false)
        LoggingInitializer.init(this)
        // The install runs asynchronously, so its result arrives later through the listener; the
        // catch only covers exceptions thrown while starting it, and start-up continues in either
        // case.
        try {
            ProviderInstaller.installIfNeededAsync(
                applicationContext,
                object : ProviderInstaller.ProviderInstallListener {
                    override fun onProviderInstalled() {
                        logger.warn("New security provider installed.")
                    }

                    override fun onProviderInstallFailed(
                        errorCode: Int,
                        intent: Intent?
                    ) {
                        logger.error("New security provider install failed.")
                    }
                })
        } catch (e: Exception) {
            logger.error("Unknown issue trying to install a test security provider.", e)
        }
        // Android creates no activity before Application.onCreate returns, so registering here
        // still sees every activity event.
        registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks{
            override fun onActivityCreated(
                activity: Activity,
                savedInstanceState: Bundle?
            ) {
            }
            override fun onActivityDestroyed(activity: Activity) {
            }
            // Each callback only increments its own counter; nothing is ever decremented, so the
            // flags depend only on the differences between pairs.
            override fun onActivityPaused(activity: Activity) {
                pausedCount++
            }
            override fun onActivityResumed(activity: Activity) {
                resumedCount++
            }
            override fun onActivitySaveInstanceState(
                activity: Activity,
                outState: Bundle
            ) {
            }
            override fun onActivityStarted(activity: Activity) {
                startedCount++
            }
            override fun onActivityStopped(activity: Activity) {
                stoppedCount++
            }
        })
    }

}
