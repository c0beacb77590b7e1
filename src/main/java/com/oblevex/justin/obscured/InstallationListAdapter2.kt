package com.oblevex.justin.obscured

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import com.google.common.collect.Lists
import com.google.common.collect.Maps
import com.oblevex.justin.SaltoBaseApplication
import com.oblevex.justin.models.installations.Installation
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.Date
import java.util.HashMap

/**
 * Keeps the shown list in sync with storage, matching installations by installationId and posting
 * RecyclerView notifications to the main looper.
 */
abstract class InstallationListAdapter2<VH : RecyclerView.ViewHolder>(context: Context, mCurrentInstallations: MutableList<Installation>) :
    RecyclerView.Adapter<VH>() {
    var installations: MutableList<Installation> = mCurrentInstallations
    val logger: Logger = LoggerFactory.getLogger(javaClass)

    init {
        (context.applicationContext as SaltoBaseApplication).component.environment
            .storageManager().listener = object : InstallationsListener {
                override fun onInstallationsChanged(allInstallations: List<Installation>) {
                    try {
                        // Whichever thread storage calls from, the update is posted to the main
                        // looper, where the list is read, to run after the current message.
                        Handler(Looper.getMainLooper()).post { this@InstallationListAdapter2.applyInstallations(allInstallations) }
                    } catch (e: Exception) {
                        logger.error("Error on installationsChanged: {}", e.localizedMessage, e)
                    }
                }

                override fun onInstallationChanged(allInstallations: List<Installation>, installation: Installation) {
                    try {
                        Handler(Looper.getMainLooper()).post { this@InstallationListAdapter2.applyInstallations(allInstallations) }
                    } catch (e: Exception) {
                        logger.error("Error on singleInstallationChanged: {}", e.localizedMessage, e)
                    }
                }
            }
    }

    fun applyInstallations(allInstallations: List<Installation>?) {
        if (allInstallations == null) {
            return
        }
        logger.info("updateInstallations")
        val now = Date()
        val newInstallationsMap: MutableMap<String?, Installation> = HashMap()
        for (i in allInstallations.indices) {
            val installation: Installation = allInstallations[i]
            logger.debug(
                "updateInstallations - Installation: {} status: {}",
                installation.name,
                installation.keyDownloadStatus
            )
            // If two installations share an installationId, the later one replaces the earlier.
            newInstallationsMap[installation.installationId] = installation
        }
        val currentInstallationsMap: MutableMap<String?, Installation> = HashMap()
        for (installation in installations) {
            currentInstallationsMap[installation.installationId] = installation
        }

        // Entries equal under equivalenceWithVisited count as unchanged and produce no
        // notification.
        val difference = Maps.difference(currentInstallationsMap, newInstallationsMap, Installation.equivalenceWithVisited)
        val insertions = difference.entriesOnlyOnRight()
        val deletions = difference.entriesOnlyOnLeft()
        val diffs = difference.entriesDiffering()
        for (entry in insertions.entries) {
            val insertedInstallation = entry.value
            installations.add(insertedInstallation)
            logger.debug(
                "notifyItemInserted - Installation: {} status: {}",
                insertedInstallation.name,
                insertedInstallation.keyDownloadStatus
            )
            // The list is re-sorted after each insertion, so the captured index is the item's
            // sorted position at that moment.
            installations = InstallationSorter.withDate(installations, now).toMutableList()
            val index: Int = installations.indexOf(insertedInstallation)
            Handler(Looper.getMainLooper()).post { notifyItemInserted(index) }
        }
        // Keeps the list sorted even when nothing was inserted.
        if (insertions.isEmpty()) {
            installations = InstallationSorter.withDate(installations, now).toMutableList()
        }
        // Snapshot of the order as notified with the insertions, used later to find previous
        // positions for moved items.
        val prevInstallations = Lists.newArrayList(installations)

        for (entry in diffs.entries) {
            val installation = entry.value.rightValue()
            val oldInstallation = currentInstallationsMap[installation.installationId]
            val idx: Int = installations.indexOf(oldInstallation)
            installations[idx] = installation
        }

        // Replaced entries may now sort elsewhere, so the list is sorted again.
        if (installations.size > 1) {
            installations = InstallationSorter.withDate(installations, now).toMutableList()
        }

        for (i in installations.indices) {
            val installation: Installation = installations[i]
            logger.debug(
                "Installation: {} status: {} index: {}",
                installation.name, installation.keyDownloadStatus, i
            )
        }

        for (entry in diffs.entries) {
            val installation = entry.value.rightValue()
            val oldInstallation = currentInstallationsMap[installation.installationId]
            val newIndex: Int = installations.indexOf(installation)
            val prevIndex = prevInstallations.indexOf(oldInstallation)

            logger.debug(
                "for difference - Installation: {} status: {}",
                installation.name, installation.keyDownloadStatus
            )
            // Both indices are captured before posting; a move also refreshes the old and new
            // positions.
            Handler(Looper.getMainLooper()).post { if (newIndex != prevIndex) {
                logger.debug("notifyItemMoved({}, {})", prevIndex, newIndex)
                notifyItemMoved(prevIndex, newIndex)
                notifyItemChanged(prevIndex)
                notifyItemChanged(newIndex)
            } else {
                logger.debug("notifyItemChanged({})", newIndex)
                notifyItemChanged(newIndex)
            } }
        }

        for (entry in deletions.entries) {
            val oldInstallation = entry.value
            // Its index in the list as notified so far: insertions and moves included.
            val prevIndex = installations.indexOf(oldInstallation)
            installations.remove(oldInstallation)
            logger.debug(
                "notifyItemRemoved - Installation: {} status: {}",
                oldInstallation.name, oldInstallation.keyDownloadStatus
            )
            logger.debug("prevIndex: {}", prevIndex)
            Handler(Looper.getMainLooper()).post { notifyItemRemoved(prevIndex) }
        }
    }

    override fun getItemCount(): Int {
        return installations.size
    }

    override fun onBindViewHolder(viewHolder: VH, position: Int) {
        // Out-of-range positions are logged and skipped instead of throwing.
        if (position in 0..(itemCount - 1)) {
            bindInstallation(viewHolder, installations[position])
        } else {
            logger.warn("Trying to bind position {} with getItemCount {}", position, itemCount)
        }
    }

    abstract fun bindInstallation(viewHolder: VH, installation: Installation)

    fun getInstallationAt(position: Int): Installation? {
        // Returns null for any position at or past the end of the list.
        return if (installations.size > position) installations[position] else null
    }
}
