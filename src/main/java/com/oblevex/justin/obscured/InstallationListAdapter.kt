/*
 * Keeps an ordered list of installations behind a RecyclerView and turns each storage update into
 * item-level notifications. The constructor registers a listener on the storage manager. Each
 * callback posts applyInstallations to the main looper. That method diffs the new list against the
 * current one by installation id, re-sorts it with InstallationSorter, and posts insert, then
 * move/change, then remove notifications. getItemCount and onBindViewHolder read the same list,
 * and bindInstallation styles each row from its key download status, key dates and visited flag.
 * LogoLoadCallback receives the view holder so that a failed logo load falls back to the
 * placeholder.
 */
package com.oblevex.justin.obscured

import android.content.Context
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.common.collect.Lists
import com.google.common.collect.Maps
import com.oblevex.justin.R
import com.oblevex.justin.SaltoBaseApplication
import com.oblevex.justin.models.installations.Installation
import com.oblevex.justin.ui.views.AutoResizeTextView
import com.squareup.picasso.Picasso
import java.util.Date
import java.util.HashMap
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class InstallationListAdapter(val context: Context) :
    RecyclerView.Adapter<InstallationListAdapter.InstallationViewHolder>() {
    /**
     * Each sort in applyInstallations assigns a new list here, so a reference held elsewhere goes
     * stale after an update; this list alone drives getItemCount and binding.
     */
    var installations: MutableList<Installation> = arrayListOf()
    val logger: Logger = LoggerFactory.getLogger(javaClass)

    /**
     * Reaches the storage manager through the application component, so the context's application
     * must be a SaltoBaseApplication or the cast throws.
     */
    init {
        (context.applicationContext as SaltoBaseApplication).component.environment
            .storageManager().listener = object : InstallationsListener {
                override fun onInstallationsChanged(allInstallations: List<Installation>) {
                    try {
                        // Whichever thread storage calls from, the update is posted to the main
                        // looper, where the list is read, to run after the current message.
                        Handler(Looper.getMainLooper()).post { this@InstallationListAdapter.applyInstallations(allInstallations) }
                    } catch (e: Exception) {
                        logger.error("Error on installationsChanged: {}", e.localizedMessage, e)
                    }
                }

                // The changed installation itself is not used: the whole list is diffed again
                // exactly as for a bulk change, so only entries the equivalence sees as different
                // are notified.
                override fun onInstallationChanged(allInstallations: List<Installation>, installation: Installation) {
                    try {
                        Handler(Looper.getMainLooper()).post { this@InstallationListAdapter.applyInstallations(allInstallations) }
                    } catch (e: Exception) {
                        logger.error("Error on singleInstallationChanged: {}", e.localizedMessage, e)
                    }
                }
            }
    }

    /**
     * Null input is ignored. Entries are keyed by installationId, so if the new list repeats an
     * id, the later entry wins. Every sort uses the one timestamp taken at the start, keeping
     * date-based ordering consistent across the several sorts in one call. Notifications are
     * posted rather than sent, so they reach the RecyclerView after the list already holds its
     * final state, in the order they were posted.
     */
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
            newInstallationsMap[installation.installationId] = installation
        }
        val currentInstallationsMap: MutableMap<String?, Installation> = HashMap()
        for (installation in installations) {
            currentInstallationsMap[installation.installationId] = installation
        }

        // Ids only in the new map are insertions and ids only in the current map are deletions.
        // Ids in both whose values are not equivalent under Installation.equivalenceWithVisited
        // are differing; equivalent ones produce no notification.
        val difference = Maps.difference(currentInstallationsMap, newInstallationsMap, Installation.equivalenceWithVisited)
        val insertions = difference.entriesOnlyOnRight()
        val deletions = difference.entriesOnlyOnLeft()
        val diffs = difference.entriesDiffering()
        // Each insertion is added and the list re-sorted before its index is read, so every posted
        // index is correct relative to the inserts posted before it. Example: current [A, B] with
        // new C and D; if C sorts first, insert 0 is posted for [C, A, B], and D's index is then
        // read from a list that already contains C.
        for (entry in insertions.entries) {
            val insertedInstallation = entry.value
            installations.add(insertedInstallation)
            logger.debug(
                "notifyItemInserted - Installation: {} status: {}",
                insertedInstallation.name,
                insertedInstallation.keyDownloadStatus
            )
            installations = InstallationSorter.withDate(installations, now).toMutableList()
            val index: Int = installations.indexOf(insertedInstallation)
            Handler(Looper.getMainLooper()).post { notifyItemInserted(index) }
        }
        // Without insertions the list is still sorted once, so the snapshot below and the later
        // indices all use sorted order.
        if (insertions.isEmpty()) {
            installations = InstallationSorter.withDate(installations, now).toMutableList()
        }
        // Snapshot of the order as notified with the insertions, used later to find previous
        // positions for moved items.
        val prevInstallations = Lists.newArrayList(installations)

        // Puts each changed installation into the slot of its old object, found by indexOf, so
        // positions stay those of the snapshot until the re-sort below.
        for (entry in diffs.entries) {
            val installation = entry.value.rightValue()
            val oldInstallation = currentInstallationsMap[installation.installationId]
            val idx: Int = installations.indexOf(oldInstallation)
            installations[idx] = installation
        }

        // A single element needs no sort; otherwise the replaced entries may now belong elsewhere.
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

        // Compares each changed entry's position after the re-sort with its position in the
        // snapshot. Example: snapshot [C, A, B], A changes and sorts last, giving [C, B, A];
        // newIndex is 2 and prevIndex is 1, so a move from 1 to 2 is posted and both positions are
        // marked changed so that their contents rebind.
        for (entry in diffs.entries) {
            val installation = entry.value.rightValue()
            val oldInstallation = currentInstallationsMap[installation.installationId]
            val newIndex: Int = installations.indexOf(installation)
            val prevIndex = prevInstallations.indexOf(oldInstallation)

            logger.debug(
                "for difference - Installation: {} status: {}",
                installation.name, installation.keyDownloadStatus
            )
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

        // Removing one entry shifts the later ones up, so each following deletion reads its index
        // after the earlier removals, matching the sequence of posted remove notices.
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

    /**
     * A position outside the list is only logged, and the holder keeps whatever it showed before
     * instead of throwing.
     */
    override fun onBindViewHolder(viewHolder: InstallationViewHolder, position: Int) {
        if (position in 0..(itemCount - 1)) {
            bindInstallation(viewHolder, installations[position])
        } else {
            logger.warn("Trying to bind position {} with getItemCount {}", position, itemCount)
        }
    }

    /**
     * Returns null when position is at or past the end of the list.
     */
    fun getInstallationAt(position: Int): Installation? {
        return if (installations.size > position) installations[position] else null
    }

    /**
     * Sets each styled property in every branch where it can, because holders are recycled and
     * would otherwise keep the previous row's icon, animation, fonts or colours. The five
     * typefaces are created from assets again on every bind.
     */
    fun bindInstallation(viewHolder: InstallationViewHolder, installation: Installation) {
        logger.debug("onBindViewHolder")

        val fontRegular = Typeface.createFromAsset(context.assets, context.getString(R.string.font_roboto_regular))
        val fontLight = Typeface.createFromAsset(context.assets, context.getString(R.string.font_roboto_light))
        val fontLightItalic =
            Typeface.createFromAsset(context.assets, context.getString(R.string.font_roboto_italic_light))
        val fontBold = Typeface.createFromAsset(context.assets, context.getString(R.string.font_roboto_bold))
        val fontMedium = Typeface.createFromAsset(context.assets, context.getString(R.string.font_roboto_medium))

        // --- STATUS ICON & TEXT --- //

        // Reset the auto-resized text before rebinding
        viewHolder.nameView.resetTextSize()
        // Sets the text back to 24sp and 14sp on two lines each, since the auto-resizing views may
        // have shrunk the text for a longer previous row.
        viewHolder.nameView.maxLines = 2
        viewHolder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
        viewHolder.statusTextView.resetTextSize()
        viewHolder.statusTextView.maxLines = 2
        viewHolder.statusTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)

        // Stops a rotation left over from a recycled row that was downloading.
        viewHolder.statusIconView.clearAnimation()
        if (installation.keyDownloadStatus == Installation.KEY_DOWNLOAD_STATUS_DOWNLOADING) {
            // Key download status icons and messages
            viewHolder.statusIconView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_synchronize))
            viewHolder.statusIconView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rotation))
            viewHolder.statusTextView.text = context.getString(R.string.installation_list_activity_getting_key)
            viewHolder.statusTextView.typeface = fontLightItalic
            viewHolder.statusTextView.setTextColor(ContextCompat.getColor(context, R.color.installation_detail_text_disabled))

        } else if (installation.keyDownloadStatus == Installation.KEY_DOWNLOAD_STATUS_DOWNLOADED) {
            viewHolder.statusIconView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_calendar))
            viewHolder.statusTextView.text = ""
            viewHolder.statusTextView.typeface = fontLight

        } else {
            // Key download status icons and messages
            viewHolder.statusIconView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_get_key_error))
            viewHolder.statusTextView.text = context.getString(R.string.installation_list_activity_could_not_get_key)
            viewHolder.statusTextView.typeface = fontLightItalic
            viewHolder.statusTextView.setTextColor(ContextCompat.getColor(context, R.color.installation_detail_text_disabled))
        }

        logger.debug("DRAWING Installation: {} status: {} key exp: {}", installation.name, installation.keyDownloadStatus, if (installation.key != null) installation.key!!.expirationDate else "key null")

        val key = installation.key

        // A row is disabled when there is no key, the key is not valid, or the key has an
        // expiration date that is already past. A valid key without an expiration date never
        // disables the row.
        val disabled = if (key != null && key.isValid) {
            val isUnlimitedKey = key.expirationDate == null
            val expirationDateLong = key.expirationDate?.time
            val validStartDateLong = key.activationDate?.time
            val nowTimeLong = Date().time
            val validStartDate = if (validStartDateLong != null) Date(validStartDateLong) else null
            val expirationDate = if (!isUnlimitedKey) Date(expirationDateLong!!) else null
            if (installation.keyDownloadStatus == Installation.KEY_DOWNLOAD_STATUS_DOWNLOADED) {
                // Date text for each case: start and end give "start - end", start only gives
                // "start - -", end only gives the end date alone, and neither gives "-". Each date
                // passes through DateConverter and then DateFormatter with this context.
                viewHolder.statusTextView.text = if (validStartDate != null) {
                    String.format(
                        "%s - %s",
                        DateFormatter.formatDate(
                            context,
                            DateConverter.convert(validStartDate)
                        ),
                        if (expirationDate != null) DateFormatter.formatDate(
                            context,
                            DateConverter.convert(expirationDate)
                        ) else "-"
                    )
                } else {
                    if (expirationDate != null) String.format(
                        "%s",
                        DateFormatter.formatDate(
                            context,
                            DateConverter.convert(expirationDate)
                        )
                    ) else "-"
                }
                viewHolder.statusTextView.setTextColor(ContextCompat.getColor(context, R.color.installation_detail_text_enabled))
            } else {
                viewHolder.statusTextView.setTextColor(ContextCompat.getColor(context, R.color.installation_detail_text_disabled))
            }
            // Example: an expiration one hour ago makes nowTimeLong greater than
            // expirationDateLong, so disabled is true even though the status text above shows the
            // range in the enabled colour.
            !isUnlimitedKey && nowTimeLong > expirationDateLong!!
        } else {
            true
        }

        // --- NEW FLAG --- //

        // Flag is actually a margin
        if (!installation.isVisited) {
            viewHolder.cardMarginLayout.setBackgroundColor(
                ContextCompat.getColor(
                    context,
                    R.color.key_list_card_flag_color
                )
            )
        } else {
            viewHolder.cardMarginLayout.setBackgroundColor(Color.WHITE)
        }

        // Name
        val name = installation.name
        viewHolder.nameView.text = name

        // Unvisited installations are emphasised three ways: a flag-coloured margin, a bold name
        // and a medium-weight address. Visited ones get a white margin, a regular name and a light
        // address.
        if (!installation.isVisited) {
            viewHolder.nameView.typeface = fontBold
        } else {
            viewHolder.nameView.typeface = fontRegular
        }

        // Name and address share this disabled/enabled colour, while the status text colour
        // follows the download status instead.
        if (disabled) {
            viewHolder.nameView.setTextColor(ContextCompat.getColor(context, R.color.installation_detail_text_disabled))
        } else {
            viewHolder.nameView.setTextColor(ContextCompat.getColor(context, R.color.installation_detail_text_enabled))
        }

        // Address
        viewHolder.addressView.text = installation.address

        if (!installation.isVisited) {
            viewHolder.addressView.typeface = fontMedium
        } else {
            viewHolder.addressView.typeface = fontLight
        }

        if (disabled) {
            viewHolder.addressView.setTextColor(ContextCompat.getColor(context, R.color.installation_detail_text_disabled))
        } else {
            viewHolder.addressView.setTextColor(ContextCompat.getColor(context, R.color.installation_detail_text_enabled))
        }

        // Picasso: Logo
        val logo = installation.logo
        // A missing logo or an empty link skips Picasso and shows the placeholder directly.
        if (logo != null && !TextUtils.isEmpty(logo.link)) {
            // The placeholder shows while loading and on failure; the callback also swaps it in on
            // error.
            Picasso.get().load(logo.link).fit().centerCrop()
                .placeholder(R.drawable.ic_placeholder)
                .error(R.drawable.ic_placeholder)
                .into(viewHolder.logoView, LogoLoadCallback(viewHolder, this))

            if (disabled) {
                // Make logo black and white
                val matrix = ColorMatrix()
                matrix.setSaturation(0f)

                val filter = ColorMatrixColorFilter(matrix)
                // The filter belongs to the view, not the loaded image, so it also greys the
                // placeholder and stays until a later enabled bind clears it.
                viewHolder.logoView.colorFilter = filter
            } else {
                // Normal behaviour
                viewHolder.logoView.clearColorFilter()
            }
        } else {
            viewHolder.logoView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_placeholder))
        }
    }

    /**
     * Inflates without attaching to parent, since RecyclerView adds the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InstallationListAdapter.InstallationViewHolder {
        val rowView =
            LayoutInflater.from(parent.context).inflate(R.layout.activity_6_installation_list_item, parent, false)
        return InstallationViewHolder(rowView)
    }

    /**
     * Looks up each row view once, when the row is inflated, so that binding does no view
     * searches.
     */
    class InstallationViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nameView: AutoResizeTextView = view.findViewById(R.id.installationName)
        val addressView: TextView = view.findViewById(R.id.installationAddress)
        val statusIconView: ImageView = view.findViewById(R.id.installationStatusIcon)
        val statusTextView: AutoResizeTextView = view.findViewById(R.id.installationStatusText)
        val logoView: ImageView = view.findViewById(R.id.installationLogo)
        val cardView: CardView = view.findViewById(R.id.installationCardView)
        val cardMarginLayout: LinearLayout = view.findViewById(R.id.installationCardMargin)
    }
}
