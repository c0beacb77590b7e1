/*
 * A non-cancelable dialog fragment that moves through three stages: a looping intro video over a
 * progress bar, a connecting spinner, and a result message with an icon. onCreateView binds the
 * views, shows only the pre-connecting layout, and starts the video and the bar animation together
 * once the video is prepared. showConnecting stops the video and swaps to the connecting layout.
 * setupConnectingView and showResult both call it first, then turn the window white. The bar's
 * maximum and animation length are read only in onCreateView, so setDuration must be called before
 * the view is created.
 */
package com.oblevex.justin.ui.views

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.VideoView

import androidx.fragment.app.DialogFragment

import butterknife.BindView
import butterknife.ButterKnife

import com.rey.material.widget.ProgressView
import com.oblevex.justin.R
import androidx.core.content.ContextCompat
import com.oblevex.justin.obscured.ProgressBarAnimation

class OpeningDialog : DialogFragment() {
    @BindView(R.id.preConnectingLayout) lateinit var preConnectingLayout: LinearLayout
    @BindView(R.id.connectingLayout) lateinit var connectingLayout: LinearLayout
    @BindView(R.id.connectionResultLayout) lateinit var connectionResultLayout: LinearLayout
    @BindView(R.id.mVideoAnimationView) lateinit var mVideoAnimationView: VideoView
    @BindView(R.id.mVideoAnimationProgress) lateinit var mVideoAnimationProgress: ProgressBar
    @BindView(R.id.mConnectingProgressView) lateinit var mConnectingProgressView: ProgressView
    @BindView(R.id.mConnectingText) lateinit var mConnectingText: TextView
    @BindView(R.id.mConnectionResultDialogText) lateinit var mConnectionResultDialogText: TextView
    @BindView(R.id.mConnectionResultDialogIcon) lateinit var mConnectionResultDialogIcon: ImageView

    /**
     * The same value becomes both the bar maximum and the animation's end value and length, so the
     * bar goes from empty to full over the animation.
     */
    @JvmField val defaultDuration = 10000
    @JvmField var duration = defaultDuration

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A retained instance keeps the fragment, and its duration, across configuration changes.
        // onDestroyView depends on this flag.
        setRetainInstance(true)
        // STYLE_NO_INPUT keeps the dialog window from receiving touch or key input.
        setStyle(STYLE_NO_INPUT, android.R.style.Theme_Holo_Light_Dialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val dialogView = View.inflate(context, R.layout.opening_dialog, null)
        ButterKnife.bind(this, dialogView)

        // Back presses and outside touches cannot dismiss the dialog, so it closes only through
        // code.
        isCancelable = false

        // The bar stays hidden until the video is prepared, so it never shows progress before
        // playback starts.
        mVideoAnimationProgress.visibility = View.INVISIBLE
        preConnectingLayout.visibility = View.VISIBLE
        connectingLayout.visibility = View.GONE
        connectionResultLayout.visibility = View.GONE
        mVideoAnimationProgress.max = duration
        mVideoAnimationProgress.progressDrawable.setColorFilter(ContextCompat.getColor(context!!,
            R.color.theme_primary), PorterDuff.Mode.SRC_IN)
        // Stretches the bar four times taller; the white background shows behind the unfilled
        // part.
        mVideoAnimationProgress.scaleY = 4f
        mVideoAnimationProgress.background = ColorDrawable(Color.WHITE)
        val anim = ProgressBarAnimation(mVideoAnimationProgress, 0f, duration.toFloat())
        anim.duration = duration.toLong()

        // Points the VideoView at the app's raw resource through an android.resource URI built
        // from the package name and resource id.
        val videoPath = Uri.parse("android.resource://" + context!!.packageName + "/" + R.raw.opening_animation_30s)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and later, playback asks for no audio focus, so other audio keeps playing.
            mVideoAnimationView.setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE)
        }

        mVideoAnimationView.setVideoURI(videoPath)

        // Places the video surface above the window, so it draws over the dialog's other views.
        mVideoAnimationView.setZOrderOnTop(true)

        // Looping, starting playback and starting the bar animation all happen in one callback, so
        // the bar starts with the first frame.
        mVideoAnimationView.setOnPreparedListener { mp ->
            mVideoAnimationProgress.visibility = View.VISIBLE
            mp.isLooping = true
            mVideoAnimationView.start()
            mVideoAnimationProgress.startAnimation(anim)
        }

        // A transparent window leaves only the layout visible while the video plays.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        return dialogView
    }

    override fun onDestroyView() {
        dialog?.let {
            // With a retained instance, clearing the dismiss message stops the old dialog from
            // dismissing the fragment when its view is torn down on a configuration change.
            if (retainInstance) it.setDismissMessage(null)
        }
        super.onDestroyView()
    }

    fun showConnecting() {
        // The video is only touched when a dialog exists. The layout switches below use lateinit
        // views, so onCreateView must have run.
        dialog?.apply {
            mVideoAnimationProgress.visibility = View.GONE
            mVideoAnimationView.let {
                // Playback is stopped and its resources released only if the video is still
                // playing.
                if (it.isPlaying) {
                    it.stopPlayback()
                    it.suspend()
                }
            }
            mVideoAnimationView.visibility = View.GONE
        }

        preConnectingLayout.visibility = View.GONE
        connectingLayout.visibility = View.VISIBLE
        connectionResultLayout.visibility = View.GONE
    }

    fun showResult(result: String?, type: ResultType?) {
        // Going through showConnecting stops the video first, so a result can be shown straight
        // from the video stage.
        showConnecting()
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.WHITE))
        preConnectingLayout.visibility = View.GONE
        connectingLayout.visibility = View.GONE
        connectionResultLayout.visibility = View.VISIBLE
        // A null result leaves the previous text, and a null type leaves the previous icon.
        result?.let { mConnectionResultDialogText.text = it }
        type?.let {
            when (it) {
                ResultType.INFO -> mConnectionResultDialogIcon.setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.ic_hud_info_icon))
                ResultType.ERROR -> mConnectionResultDialogIcon.setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.ic_hud_error))
                ResultType.SUCCESS -> mConnectionResultDialogIcon.setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.ic_hud_success))
                else -> mConnectionResultDialogIcon.visibility = View.GONE
            }
        }
    }

    /**
     * Has no effect on a view that already exists.
     */
    fun setDuration(duration: Int) {
        this.duration = duration
    }

    fun setupConnectingView() {
        showConnecting()
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.WHITE))

        // The font is loaded from the asset path named in a string resource on every call.
        val tf = Typeface.createFromAsset(context!!.assets, context!!.getString(R.string.font_roboto_medium))
        mConnectingText.typeface = tf
        mConnectingProgressView.background
            .setColorFilter(ContextCompat.getColor(context!!, R.color.theme_primary), PorterDuff.Mode.SRC_IN)
        // The spinner is tinted with the theme color before it starts animating.
        mConnectingProgressView.start()
    }


    enum class ResultType {
        INFO,
        ERROR,
        SUCCESS
    }
}
