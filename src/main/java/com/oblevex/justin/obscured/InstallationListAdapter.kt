package com.oblevex.justin.obscured

import android.content.Context
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Typeface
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
import com.oblevex.justin.R
import com.oblevex.justin.models.installations.Installation
import com.oblevex.justin.ui.views.AutoResizeTextView
import com.squareup.picasso.Picasso
import java.util.Date

class InstallationListAdapter(val context: Context) :
    InstallationListAdapter2<InstallationListAdapter.InstallationViewHolder>(context, arrayListOf()) {
    override fun bindInstallation(viewHolder: InstallationViewHolder, installation: Installation) {
        logger.debug("onBindViewHolder")

        // Fonts are created from assets on every bind, and each file name comes from a string
        // resource.
        val fontRegular = Typeface.createFromAsset(context.assets, context.getString(R.string.font_roboto_regular))
        val fontLight = Typeface.createFromAsset(context.assets, context.getString(R.string.font_roboto_light))
        val fontLightItalic =
            Typeface.createFromAsset(context.assets, context.getString(R.string.font_roboto_italic_light))
        val fontBold = Typeface.createFromAsset(context.assets, context.getString(R.string.font_roboto_bold))
        val fontMedium = Typeface.createFromAsset(context.assets, context.getString(R.string.font_roboto_medium))

        // --- STATUS ICON & TEXT --- //

        // Reset the auto-resized text before rebinding
        viewHolder.nameView.resetTextSize()
        // Line limits and sizes are set explicitly because a recycled row may still carry values
        // left by a previous bind.
        viewHolder.nameView.maxLines = 2
        viewHolder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
        viewHolder.statusTextView.resetTextSize()
        viewHolder.statusTextView.maxLines = 2
        viewHolder.statusTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)

        // Rows are recycled, so a rotation started for a downloading row must be stopped before
        // this row is rebound.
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
            // The text stays empty here and is replaced by the date range below only when the key
            // is valid.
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

        // A row is disabled when there is no key or the key is not valid. A valid key is disabled
        // only once its expiration time has passed.
        val disabled = if (key != null && key.isValid) {
            val isUnlimitedKey = key.expirationDate == null
            val expirationDateLong = key.expirationDate?.time
            val validStartDateLong = key.activationDate?.time
            val nowTimeLong = Date().time
            val validStartDate = if (validStartDateLong != null) Date(validStartDateLong) else null
            // expirationDateLong is non-null whenever isUnlimitedKey is false, because both come
            // from key.expirationDate.
            val expirationDate = if (!isUnlimitedKey) Date(expirationDateLong!!) else null
            if (installation.keyDownloadStatus == Installation.KEY_DOWNLOAD_STATUS_DOWNLOADED) {
                // With a start date the text reads "start - end", using "-" for a missing end.
                // Without a start date it shows the end date alone, or "-".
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
                // Only downloaded valid keys get the enabled color. Valid keys in any other
                // download state get the disabled color.
                viewHolder.statusTextView.setTextColor(ContextCompat.getColor(context, R.color.installation_detail_text_enabled))
            } else {
                viewHolder.statusTextView.setTextColor(ContextCompat.getColor(context, R.color.installation_detail_text_disabled))
            }
            // For an unlimited key the && stops before expirationDateLong!! is read, so only
            // limited keys can expire. Example: expiration at 1000 ms and now at 2000 ms gives
            // disabled = true.
            !isUnlimitedKey && nowTimeLong > expirationDateLong!!
        } else {
            true
        }

        // --- NEW FLAG --- //

        // Flag is actually a margin
        if (!installation.isVisited) {
            // Both branches set a color, so a recycled row never keeps the flag of a previously
            // unvisited installation.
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

        // Unvisited installations use heavier fonts for both name and address.
        if (!installation.isVisited) {
            viewHolder.nameView.typeface = fontBold
        } else {
            viewHolder.nameView.typeface = fontRegular
        }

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
        // A load starts only when the link is non-empty. On failure the callback shows the
        // placeholder instead.
        if (logo != null && !TextUtils.isEmpty(logo.link)) {
            Picasso.get().load(logo.link).fit().centerCrop()
                .placeholder(R.drawable.ic_placeholder)
                .error(R.drawable.ic_placeholder)
                .into(viewHolder.logoView, LogoLoadCallback(viewHolder, this))

            // Graying only applies once a logo load is started. clearColorFilter is needed because
            // a recycled row may still hold the gray filter.
            if (disabled) {
                // Make logo black and white
                val matrix = ColorMatrix()
                matrix.setSaturation(0f)

                val filter = ColorMatrixColorFilter(matrix)
                viewHolder.logoView.colorFilter = filter
            } else {
                // Normal behaviour
                viewHolder.logoView.clearColorFilter()
            }
        } else {
            viewHolder.logoView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_placeholder))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InstallationListAdapter.InstallationViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself, while the parent
        // still supplies the layout params.
        val rowResources =
            LayoutInflater.from(parent.context).inflate(R.layout.activity_6_installation_list_item, parent, false)
        return InstallationViewHolder(rowResources)
    }

    /**
     * Views are looked up once per holder. Every id must exist in the inflated layout, or
     * construction fails on the null.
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
