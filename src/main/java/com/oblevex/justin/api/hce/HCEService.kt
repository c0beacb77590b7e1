/*
 * Starts HCE opening through the shared component when the service is created, and skips it
 * silently if the application is not a SaltoBaseApplication.
 */
package com.oblevex.justin.api.hce

import com.oblevex.justin.SaltoBaseApplication
import com.oblevex.justinmobile.sdk.hce.JustinHceService

class HCEService : JustinHceService() {
    override fun onCreate() {
        super.onCreate()
        (applicationContext as? SaltoBaseApplication)?.component?.let {
            it.environment.hceManager().startHceOpening()
        }
    }
}
