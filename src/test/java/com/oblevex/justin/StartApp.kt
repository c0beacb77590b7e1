package com.oblevex.justin

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import cloud.CloudService
import com.squareup.picasso.PicassoProvider
import keystore.SoftwareKeyStoreProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.io.File
import java.time.Duration

/**
 * The start command: `mvn -q test -Dtest=StartApp` runs the app as a phone would, with the cloud
 * stand-in on localhost, from the launcher activity of the manifest, following each screen the app
 * starts until it settles, and writes that screen to target/screen.png. A clean first run reaches
 * the tutorial; `-Dphone=+34600111222` (a user of stubs/cloud/data.json) starts registered instead.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication() as SaltoBaseApplication
        val cloud = CloudService.start(app)
        SoftwareKeyStoreProvider.install()
        // The part of the manifest's providers Robolectric leaves out: Picasso's context.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        val background = mutableListOf<Runnable>()
        ShadowPausedAsyncTask.overrideExecutor { background.add(it) }
        try {
            System.getProperty("phone")?.let { phone -> register(app, cloud, phone) }
            var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
            var screen: ActivityController<out Activity>? = null
            while (intent?.component?.packageName == app.packageName) {
                screen?.run { if (get().isFinishing) pause().stop().destroy() else pause().stop() }
                @Suppress("UNCHECKED_CAST")
                screen = Robolectric.buildActivity(Class.forName(intent!!.component!!.className) as Class<Activity>, intent).setup()
                intent = null
                // Runs the screen for up to 5 s of its time: background work, the looper, answers.
                for (second in 1..5) {
                    while (background.isNotEmpty()) {
                        background.removeAt(0).run()
                        shadowOf(Looper.getMainLooper()).idle()
                    }
                    Thread.sleep(200)
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                    intent = shadowOf(app).nextStartedActivity ?: continue
                    shadowOf(app).clearNextStartedActivities()
                    break
                }
            }
            val activity = screen!!.get()
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen reached: ${activity.javaClass.name} (target/screen.png)")
        } finally {
            cloud.stop()
        }
    }

    /** What registration leaves: the tutorial seen, the terms accepted, the phone's credential. */
    private fun register(app: SaltoBaseApplication, cloud: CloudService, phone: String) {
        val env = app.component.environment
        env.networkManager().registerDevice(app, phone)
        env.storageManager().storeCredentials(env.networkManager().activateDevice(app, cloud.lastCode(phone)!!)!!.credentialOptional!!)
        env.prefUtils().apply {
            setRegisterTutorialCompleted(app, true)
            setGdprAccepted(app)
            setPhoneVerified(app, true)
        }
    }
}
