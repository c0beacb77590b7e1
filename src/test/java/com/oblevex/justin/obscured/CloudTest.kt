package com.oblevex.justin.obscured

import android.content.Context
import android.os.Looper
import cloud.CloudService
import keystore.SoftwareKeyStoreProvider
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Storage and KeyManager as the app builds them, against the cloud stand-in at the configured
 * address (started per test; a run elsewhere on this machine that holds the port is waited for).
 */
abstract class CloudTest {
    protected val context: Context = RuntimeEnvironment.getApplication()
    protected val prefs = AppPreferences()
    protected lateinit var storage: RealmDataManager
    protected lateinit var keyManager: KeyManager
    protected lateinit var cloud: CloudService

    @Before
    fun startCloud() {
        SoftwareKeyStoreProvider.install()
        storage = RealmDataManager(DatabaseManager(context, prefs), EntityMapper(), prefs)
        keyManager = KeyManager(prefs, storage)
        cloud = CloudService.start(context)
    }

    @After
    fun stopCloud() {
        cloud.stop()
    }

    /** Registers [PHONE] and keeps the credential its SMS code gives, as the activation screen does. */
    protected fun signIn() {
        assertNull(keyManager.registerDevice(context, PHONE))
        assertTrue(storage.storeCredentials(keyManager.activateDevice(context, cloud.lastCode(PHONE)!!)!!.credentialOptional!!))
        prefs.setPhoneVerified(context, true)
    }

    /** Runs the main looper (where retrofit delivers enqueued calls) until [done] holds. */
    protected fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    companion object {
        const val PHONE = "+34600111222"
    }
}
