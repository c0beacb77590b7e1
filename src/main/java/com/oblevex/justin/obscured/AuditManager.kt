package com.oblevex.justin.obscured

import com.oblevex.justin.models.key.Audit
import com.oblevex.justin.tasks.AuditSyncWorker

/**
 * Keeps the audit of each door opening (BLE and NFC) for the user until [AuditSyncWorker] has
 * sent it to the service for its installation.
 */
class AuditManager(private val storageManager: RealmDataManager) {

    /**
     * Stores the audit and schedules its upload.
     */
    fun storeAuditTrail(auditData: String?, installationId: String?) {
        storageManager.storeAudit(Audit(auditData, installationId))
        AuditSyncWorker.schedule()
    }
}
