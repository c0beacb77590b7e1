package com.oblevex.justin.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.oblevex.justin.SaltoBaseApplication
import com.oblevex.justin.models.Environment
import com.oblevex.justin.obscured.AppPreferences
import com.oblevex.justin.obscured.AuditManager
import com.oblevex.justin.obscured.KeyManager
import com.oblevex.justin.obscured.RealmDataManager

/**
 * All the activities should extend this class to enable the dependency injection.
 *
 */
open class InjectActivity : AppCompatActivity() {

    /**
     * The fields are assigned only after super.onCreate returns. They cannot be read during the
     * base class setup, and subclasses must call super first.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Inject inherited fields.
        environment =
            (application as SaltoBaseApplication).component.environment
        // environment is assigned first because every other manager is taken from it.
        networkManager =
            environment.networkManager()
        storageManager =
            environment.storageManager()
        auditManager = environment.auditManager()
        prefUtils =
            environment.prefUtils()
    }

    /**
     * Environment reference.
     */
    lateinit var environment: Environment

    /**
     * Network manager reference.
     */
    lateinit var networkManager: KeyManager

    /**
     * Storage manager reference.
     */
    lateinit var storageManager: RealmDataManager

    /**
     * Audit Manager reference
     */
    lateinit var auditManager: AuditManager

    /**
     * PrefUtils reference
     */
    lateinit var prefUtils: AppPreferences
}
