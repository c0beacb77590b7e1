/*
 * Keeps installations and their keys current on devices with NFC host card emulation, and forces a
 * key download for installations whose key expires within 24 hours. doWork keeps a copy of the
 * stored installations, runs a full download, reads storage again and matches the two lists by
 * installation id. A stored list of InstallationWorker entries holds the ids the forced download
 * skips. An id is added when an expiring key's image changed, or when a forced download still
 * leaves the key expiring. It is removed once the key no longer expires within 24 hours. The
 * companion enqueues the worker as unique periodic work.
 */
package com.oblevex.justin.tasks

import android.content.Context
import android.content.pm.PackageManager
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker.Result
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.oblevex.justin.SaltoBaseApplication
import com.oblevex.justin.models.installations.InstallationWorker
import com.oblevex.justin.obscured.KeyManager
import com.oblevex.justin.obscured.KeyManager.SyncResult
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.concurrent.TimeUnit

class KeyDownloadWorker(
  context: Context,
  workerParams: WorkerParameters,
) : Worker(context, workerParams) {

  private val logger = LoggerFactory.getLogger(KeyDownloadWorker::class.java)

  override fun doWork(): Result {
    logger.debug("Starting work")

    // In case no card emulation is supported
    if (!applicationContext.packageManager.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)) {
      logger.debug("No card emulation found, aborting key download task")
      return Result.success()
    }

    // If the context is not SaltoBaseApplication the block is skipped and the run ends as success
    // with nothing done.
    try {
      (applicationContext as? SaltoBaseApplication)?.let { application ->
        val environment = application.component.environment
        val prefUtil = environment.prefUtils()
        if (!prefUtil.isPhoneVerified(applicationContext)) {
          logger.debug("User not verified, aborting key download task")
          return Result.success()
        }
        // This copy is read before the download call so that it can be compared with what storage
        // holds afterwards; a null result ends the run.
        val localInstallations = environment.storageManager().getInstallationsAndKeys() ?: return Result.success()
        val downloadResult = environment.networkManager().getInstallationsAndKeys(false)
        // An unauthorized request problem clears the stored credentials and the whole database,
        // and the run still reports success.
        if (downloadResult.first == SyncResult.REQUEST_PROBLEM &&
          downloadResult.second == KeyManager.UNAUTHORIZED_CODE
        ) {
          logger.debug("Network authentication error.")
          // The user is no longer verified, so we clear the credentials and the local database
          environment.prefUtils().clear(applicationContext)
          environment.prefUtils().setFirstRun(applicationContext, false)
          environment.storageManager().clearDatabase()
          return Result.success()
        }
        // Storage is read again after the download call, so this list holds whatever that call
        // left stored.
        val downloadedInstallations = environment.storageManager().getInstallationsAndKeys() ?: return Result.success()

        val installationWorkers = environment.storageManager().getInstallationWorkers()

        // Let's see which keys need force update
        downloadedInstallations.forEach { downloadedInstallation ->
          localInstallations.forEach { localInstallation ->
            if (downloadedInstallation.installationId == localInstallation.installationId) {
              val downloadedKey = downloadedInstallation.key
              val localKey = localInstallation.key
              downloadedKey?.let {
                localKey?.let {
                  // Both keys must exist. For example, a local image X and a downloaded image Y
                  // whose key expires within 24 hours add that id, so the forced download below
                  // skips it.
                  if (downloadedKey.image != localKey.image && downloadedKey.expiresIn24h) {
                    addInstallationWorker(installationWorkers, downloadedInstallation.installationId)
                  }
                }
              }
            }
          }
        }
        // Remove the workers of installations whose key no longer expires within 24 hours
        downloadedInstallations.forEach { downloadedInstallation ->
          downloadedInstallation.key?.let { key ->
            if (!key.expiresIn24h && containsInstallationWorker(installationWorkers, downloadedInstallation.installationId)
            ) {
              // removeAll drops every entry with this id, including repeated ones.
              removeInstallationWorker(installationWorkers, downloadedInstallation.installationId)
            }
          }
        }
        // Make a list with the keys that expire in the next 24 hours
        val filteredInstallations =
          downloadedInstallations.filter { installation ->
            installation.key?.expiresIn24h == true
          }
        // The list is stored before returning, so removals made above are kept even when nothing
        // needs forcing.
        if (filteredInstallations.isEmpty()) {
          logger.debug("No keys about to expire found in database, aborting key download task")
          environment.storageManager().storeInstallationWorkers(installationWorkers)
          return Result.success()
        }
        // Force the keys that expire in the next 24 hours to be downloaded
        filteredInstallations.forEach {
          // An id already in the list is not force-downloaded again in this run or any later one
          // until it is removed.
          if (!containsInstallationWorker(installationWorkers, it.installationId)) {
            val syncResult =
              environment.networkManager().downloadInstallationAndKey(
                installationId = it.installationId,
                isVisited = false,
                forceKeyDownload = true,
                fireAndForgetKeyFetching = false,
              )
            // This return comes before storeInstallationWorkers, so no change to the list made in
            // this run is saved.
            if (syncResult == SyncResult.CONNECTION_PROBLEM || syncResult == SyncResult.REQUEST_PROBLEM) {
              logger.error("Installation ${it.installationId} failed to force-update")
              return Result.retry()
            }
            // Check if the installation will still expire within 24 hours
            val installation = environment.storageManager().getInstallationByInstallationId(it.installationId)
            // An installation left without a key is not remembered.
            if (installation != null && installation.key?.expiresIn24h == true) {
              // Storage is read again because the forced download may have replaced the key. Only
              // a key that still expires is recorded, which stops repeated forcing.
              addInstallationWorker(installationWorkers, it.installationId)
            }
          }
        }
        // Let's store the updated set of installation workers
        environment.storageManager().storeInstallationWorkers(installationWorkers)
      }
    } catch (e: Exception) {
      logger.debug("Error trying to sync installations", e)
      // Unlike a failed download, an exception ends the run as success, so WorkManager does not
      // retry it before the next period.
      return Result.success()
    }
    logger.debug("Installations synchronization finished")
    return Result.success()
  }

  /**
   * Existing entries are not checked, so the same id can be added more than once.
   */
  fun addInstallationWorker(
    installationWorkers: MutableList<InstallationWorker>,
    installationId: String,
  ) {
    installationWorkers.add(InstallationWorker(installationId))
  }

  fun containsInstallationWorker(
    installationWorkers: List<InstallationWorker>,
    installationId: String,
  ): Boolean = installationWorkers.any { it.installationId == installationId }

  fun removeInstallationWorker(
    installationWorkers: MutableList<InstallationWorker>,
    installationId: String,
  ) {
    installationWorkers.removeAll { it.installationId == installationId }
  }

  companion object KeyDownloadScheduler {
    fun schedule(replace: Boolean) {
      val logger: Logger = LoggerFactory.getLogger(KeyDownloadScheduler::class.java)
      logger.info("schedulePeriodicJob initiated with replace {}", replace)
      val downloadWorkConstraints =
        Constraints
          .Builder()
          .setRequiredNetworkType(NetworkType.CONNECTED)
          .build()
      // A 24-hour period with a 12-hour flex lets each run happen during the last 12 hours of its
      // period, and only while the network is connected.
      val downloadWorkRequest =
        PeriodicWorkRequest
          .Builder(
            KeyDownloadWorker::class.java,
            24,
            TimeUnit.HOURS,
            12,
            TimeUnit.HOURS,
          ).setConstraints(downloadWorkConstraints)
          .setBackoffCriteria(
            BackoffPolicy.EXPONENTIAL,
            30,
            TimeUnit.SECONDS,
          ).build()
      try {
        // REPLACE swaps any enqueued work under this name for the new request, while KEEP leaves
        // existing work in place and ignores the new one.
        if (replace) {
          WorkManager
            .getInstance()
            .enqueueUniquePeriodicWork(
              "PeriodicKeyDownloadWorker",
              ExistingPeriodicWorkPolicy.REPLACE,
              downloadWorkRequest,
            )
        } else {
          WorkManager
            .getInstance()
            .enqueueUniquePeriodicWork(
              "PeriodicKeyDownloadWorker",
              ExistingPeriodicWorkPolicy.KEEP,
              downloadWorkRequest,
            )
        }
      } catch (e: Exception) {
        logger.error("Scheduling error: " + e.localizedMessage)
      }
    }
  }
}
