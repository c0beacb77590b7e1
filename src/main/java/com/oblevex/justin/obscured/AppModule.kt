package com.oblevex.justin.obscured

import android.app.Application
import com.oblevex.justin.models.Environment

/**
 * Makes the application's one set of managers: one [AppPreferences] that all of them share, the
 * storage over it, and the network, audit and HCE managers over that storage.
 */
class AppModule(private val application: Application) {

    fun provideEnvironment(): Environment {
        val prefUtils = AppPreferences()
        val storageManager = RealmDataManager(DatabaseManager(application, prefUtils), EntityMapper(), prefUtils)
        val auditManager = AuditManager(storageManager)
        return Environment.builder()
            .prefUtils(prefUtils)
            .storageManager(storageManager)
            .networkManager(KeyManager(prefUtils, storageManager))
            .auditManager(auditManager)
            .hceManager(HceOpeningController(application, storageManager, auditManager, prefUtils))
            .build()
    }
}
