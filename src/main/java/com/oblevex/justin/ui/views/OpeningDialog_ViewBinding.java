/*
 * Binds the nine views an OpeningDialog uses from a root view: the pre-connecting, connecting and
 * connection-result layouts, the video animation and its progress bar, the connecting text and
 * progress view, and the result text and icon. Each lookup is optional, so a root lacking any of
 * these ids yields null fields rather than an exception, and the dialog code must check before
 * use. unbind nulls all nine fields once; a repeat call throws.
 */
package com.oblevex.justin.ui.views;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import butterknife.Unbinder;

import com.rey.material.widget.ProgressView;
import com.oblevex.justin.R;
import butterknife.internal.Utils;

public final class OpeningDialog_ViewBinding implements Unbinder {
  public OpeningDialog target;

  public OpeningDialog_ViewBinding(OpeningDialog target, View source) {
    this.target = target;

    target.preConnectingLayout = Utils.findOptionalViewAsType(source, R.id.preConnectingLayout, "field 'preConnectingLayout'", LinearLayout.class);
    target.connectingLayout = Utils.findOptionalViewAsType(source, R.id.connectingLayout, "field 'connectingLayout'", LinearLayout.class);
    target.connectionResultLayout = Utils.findOptionalViewAsType(source, R.id.connectionResultLayout, "field 'connectionResultLayout'", LinearLayout.class);
    target.mVideoAnimationView = Utils.findOptionalViewAsType(source, R.id.video_animation, "field 'mVideoAnimationView'", VideoView.class);
    target.mVideoAnimationProgress = Utils.findOptionalViewAsType(source, R.id.video_animation_progress, "field 'mVideoAnimationProgress'", ProgressBar.class);
    target.mConnectingText = Utils.findOptionalViewAsType(source, R.id.connectingString, "field 'mConnectingText'", TextView.class);
    // ProgressView comes from the com.rey.material library, not the Android framework, so this id
    // must refer to that widget class or the cast inside the lookup fails.
    target.mConnectingProgressView = Utils.findOptionalViewAsType(source, R.id.connectingProgressView, "field 'mConnectingProgressView'", ProgressView.class);
    target.mConnectionResultDialogText = Utils.findOptionalViewAsType(source, R.id.connection_result_dialog_text, "field 'mConnectionResultDialogText'", TextView.class);
    target.mConnectionResultDialogIcon = Utils.findOptionalViewAsType(source, R.id.connection_result_dialog_icon, "field 'mConnectionResultDialogIcon'", ImageView.class);
  }

  @Override
  public void unbind() {
    OpeningDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before the fields means the binding holds no dialog reference afterwards.
    this.target = null;

    target.preConnectingLayout = null;
    target.connectingLayout = null;
    target.connectionResultLayout = null;
    target.mVideoAnimationView = null;
    target.mVideoAnimationProgress = null;
    target.mConnectingText = null;
    target.mConnectingProgressView = null;
    target.mConnectionResultDialogText = null;
    target.mConnectionResultDialogIcon = null;
  }
}
