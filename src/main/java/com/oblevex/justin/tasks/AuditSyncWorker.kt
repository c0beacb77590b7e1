/*
 * Uploads stored audits to the network in one batch per installation id, and deletes each batch
 * from local storage once the send succeeds. doWork gets its prefs, storage and network managers
 * from the application's environment and does nothing for an unverified phone. The companion
 * enqueues one unique one-time run that needs a connected network. A newer call replaces a pending
 * run, and retries back off exponentially from 30 seconds.
 */
package com.oblevex.justin.tasks

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker.Result
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.oblevex.justin.SaltoBaseApplication
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.concurrent.TimeUnit

class AuditSyncWorker(
  context: Context,
  workerParams: WorkerParameters,
) : Worker(context, workerParams) {

  private val logger = LoggerFactory.getLogger(AuditSyncWorker::class.java)

  override fun doWork(): Result {
    try {
      logger.debug("Starting work")
      // Without this application type there is no environment to read, so this is the only path
      // that reports failure.
      val application = applicationContext as? SaltoBaseApplication ?: return Result.failure()

      val environment = application.component.environment
      val prefUtil = environment.prefUtils()
      val realmDataManager = environment.storageManager()
      val networkManager = environment.networkManager()
      // An unverified phone ends the run as success, so no retry is scheduled and the audits stay
      // stored.
      if (!prefUtil.isPhoneVerified(applicationContext)) {
        return Result.success()
      }
      val audits = realmDataManager.getAudits() ?: return Result.success()
      // Audits with a null installation id are skipped and stay stored; audits for A, A, B and
      // null give two sends: A with two records, B with one.
      audits
        .asSequence()
        .filter { it.installationId != null }
        .groupBy {
          it.installationId!!
        }
        .forEach { (installationId, audits) ->
          logger.info("Trying to send audits to installation: {}", installationId)
          // A failed send returns retry at once, so batches already sent stay deleted and later
          // batches wait for the retried run.
          if (networkManager.sendAudits(installationId, audits)) {
            realmDataManager.deleteAuditsForInstallation(installationId)
            logger.debug("Success sending and deleting audits")
          } else {
            logger.debug("Error sending audits")
            return Result.retry()
          }
        }
    } catch (e: Exception) {
      logger.debug("Error trying to sync audits", e)
      // Any exception, storage errors included, also asks for a retry under the backoff.
      return Result.retry()
    }
    logger.debug("Successfully finishing audit sync job")
    return Result.success()
  }

  companion object AuditSyncScheduler {
    fun schedule() {
      val logger: Logger = LoggerFactory.getLogger(AuditSyncScheduler::class.java)
      val uploadWorkConstraints =
        Constraints
          .Builder()
          .setRequiredNetworkType(NetworkType.CONNECTED)
          .build()
      val uploadWorkRequest =
        OneTimeWorkRequest
          .Builder(AuditSyncWorker::class.java)
          .setConstraints(uploadWorkConstraints)
          .setBackoffCriteria(
            BackoffPolicy.EXPONENTIAL,
            30,
            TimeUnit.SECONDS,
          ).build()
      try {
        WorkManager
          .getInstance()
          .enqueueUniqueWork(
            "OneTimeAuditSyncWorker",
            ExistingWorkPolicy.REPLACE,
            uploadWorkRequest,
          ).result
      } catch (e: Exception) {
        logger.error("Scheduling error: " + e.localizedMessage)
      }
    }
  }
}
