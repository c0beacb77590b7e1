/*
 * Encrypts the stored identifier under the key store alias as the canary, then runs the startup
 * checks twice. While the key exists, the checks record nothing and the activity stays open. Once
 * the alias entry is deleted, they set the reset flag, finish the activity and start the splash
 * screen.
 */
package com.oblevex.justin.obscured

import android.app.Activity
import android.app.Application
import android.util.Base64
import keystore.SoftwareKeyStoreProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.security.KeyStore

/** A lost key store key is noticed from the canary and leads to the reset notice. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppStartupHelperTest {

    @Test
    fun keystoreResetIsRecordedAndTheAppRestarts() {
        SoftwareKeyStoreProvider.install()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val prefs = AppPreferences()
        val alias = KeyConstants.getKeystoreAlias()
        prefs.setUniqueIdentifier(activity, "3f786850e387550fdab836ed7e6dc881de23001b")
        // The canary is the identifier's bytes encrypted with the alias key and Base64-encoded
        // with DEFAULT flags. It stays readable only while that key exists.
        prefs.setKeystoreCanary(activity, Base64.encodeToString(
            KeystoreCipher.encrypt(activity, alias, "3f786850e387550fdab836ed7e6dc881de23001b".toByteArray()), Base64.DEFAULT))

        AppStartupHelper.performStartupChecks(activity, prefs)
        assertFalse(prefs.isKeystoreReset(activity))
        assertFalse(activity.isFinishing)

        // Deleting the same alias that encrypted the canary is the only change between the two
        // runs. That makes it the cause of the reset seen below.
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry(alias)
        AppStartupHelper.performStartupChecks(activity, prefs)
        assertTrue(prefs.isKeystoreReset(activity))
        assertTrue(activity.isFinishing)
        assertEquals("com.oblevex.justin.ui.SplashScreenActivity", shadowOf(activity).nextStartedActivity.component?.className)
    }
}
