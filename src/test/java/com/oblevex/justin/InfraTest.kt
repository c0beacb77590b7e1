package com.oblevex.justin

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The build's linked resources reach Robolectric (build/resources.sh). Goes once the app's own tests cover it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class InfraTest {
    @Test
    fun resourcesLoad() {
        assertEquals("justin", RuntimeEnvironment.getApplication().getString(R.string.justin_scheme))
    }
}
