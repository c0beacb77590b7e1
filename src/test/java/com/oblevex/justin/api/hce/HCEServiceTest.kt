package com.oblevex.justin.api.hce

import android.app.KeyguardManager
import android.content.pm.PackageManager
import android.os.Looper
import android.util.Base64
import android.preference.PreferenceFragment
import android.widget.ImageView
import android.widget.ListView
import com.oblevex.justin.R
import com.oblevex.justin.models.key.Audit
import com.oblevex.justin.obscured.Backend
import com.oblevex.justin.obscured.CloudTest
import com.oblevex.justin.obscured.DigitalKey
import com.oblevex.justin.obscured.HexUtils
import com.oblevex.justin.obscured.RunningBackends
import com.oblevex.justin.obscured.TagId
import com.oblevex.justin.obscured.TagIds
import com.oblevex.justin.tasks.TestWorkManager
import com.oblevex.justin.ui.SettingsActivity
import com.oblevex.standin.nfc.NfcReader
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The app's HCE service with a registered phone and the keys the cloud stand-in served, as a
 * reader reaches it when the system starts it: the opening's key, audit (uploaded), key update and
 * result go through the app's storage; the settings switch decides whether a locked phone opens.
 */
@RunWith(RobolectricTestRunner::class)
class HCEServiceTest : CloudTest() {
    private fun start(): HCEService = Robolectric.buildService(HCEService::class.java).create().get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Before
    fun setUpPhone() {
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true)
        TestWorkManager.install(context)
        signIn()
        keyManager.getInstallationsAndKeys(false)
    }

    @After
    fun tearDownPhone() {
        TestWorkManager.uninstall()
        Backend.values().forEach { RunningBackends.setRunning(it, false); RunningBackends.setEnabled(it, false) }
    }

    @Test
    fun aReaderOpensWithTheStoredKeyAndTheOpeningIsAuditedAndItsKeyUpdateStored() {
        val reader = NfcReader(start())
        assertTrue(reader.select())
        assertEquals(0, reader.open("hotel-mirador"))
        // The key the cloud stand-in served for room 204 (data.json).
        assertArrayEquals(HexUtils.toBytes("8A1F3C5E7B9D2F4A6C8E0B1D3F5A7C9E"), reader.readTag(TagIds.getAuthTag()))
        assertArrayEquals(HexUtils.toBytes("0204"), reader.readTag(byteArrayOf(0x12)))
        assertEquals(0, reader.writeAudit("door-204", 2))
        assertEquals(0, reader.close(2))
        reader.leave()
        idle()

        // The lock's audit, for this installation, reached the service in the background.
        val audit = cloud.audits().single()
        assertEquals("hotel-mirador", audit.installationId)
        val record = JSONObject(String(Base64.decode(audit.data, Base64.NO_WRAP))).getString("data")
        assertArrayEquals(reader.lastAudit, Base64.decode(record, Base64.NO_WRAP))
        assertNull(storage.getAudits())
        val key = DigitalKey(storage.getInstallationByInstallationId("hotel-mirador")!!.key!!.image)
        assertEquals(2, key.getTag(TagId(TagIds.audit()))!!.data[0].toInt())
        assertNull("no icon for a granted opening", ShadowToast.getLatestToast())

        // A key id with no stored installation is not found.
        val stranger = NfcReader(start())
        assertTrue(stranger.select())
        assertEquals(2, stranger.open("hotel-elsewhere"))
    }

    @Test
    fun aCancelledKeyRemovesItsInstallationAndShowsTheErrorIcon() {
        val reader = NfcReader(start())
        assertTrue(reader.select())
        assertEquals(0, reader.open("hotel-mirador"))
        assertEquals(0, reader.close(11))
        idle()

        assertNull(storage.getInstallationByInstallationId("hotel-mirador"))
        assertNotNull(storage.getInstallationByInstallationId("oficinas-norte"))
        assertEquals(listOf("hotel-mirador"), cloud.audits().map(Audit::installationId))
        val icon = ShadowToast.getLatestToast().view as ImageView
        assertEquals(R.drawable.ic_hud_error, shadowOf(icon.drawable).createdFromResId)
    }

    @Test
    fun theUnlockRequiredSwitchDecidesWhetherALockedPhoneOpens() {
        shadowOf(context.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        val service = start()
        // Unlock is required until the user turns it off.
        assertEquals(0x6600, assertThrows(NfcReader.StatusException::class.java) { NfcReader(service).select() }.statusWord)

        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        idle()
        val fragment = settings.fragmentManager.findFragmentById(android.R.id.content) as PreferenceFragment
        val list = fragment.view!!.findViewById<ListView>(android.R.id.list)
        val toggle = { list.performItemClick(list.adapter.getView(0, null, list), 0, list.adapter.getItemId(0)) }
        toggle()
        val reader = NfcReader(service)
        assertTrue(reader.select())
        assertEquals(0, reader.open("oficinas-norte"))
        reader.leave()

        toggle()
        assertEquals(0x6600, assertThrows(NfcReader.StatusException::class.java) { NfcReader(service).select() }.statusWord)
    }
}
