/*
 * Binds the title, body, image and button of a PreResetNoticeActivity and nulls them in unbind,
 * which throws once the bindings are already cleared.
 */
package com.oblevex.justin.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

import com.rey.material.widget.Button;
import com.oblevex.justin.R;
import butterknife.internal.Utils;

public final class PreResetNoticeActivity_ViewBinding implements Unbinder {
  public PreResetNoticeActivity target;

  public PreResetNoticeActivity_ViewBinding(PreResetNoticeActivity target, View source) {
    this.target = target;

    target.mTitle = Utils.findRequiredViewAsType(source, R.id.resetNoticeTitle, "field 'mTitle'", TextView.class);
    target.mBody = Utils.findRequiredViewAsType(source, R.id.resetNoticeText, "field 'mBody'", TextView.class);
    target.mImage = Utils.findRequiredViewAsType(source, R.id.resetNoticeImage, "field 'mImage'", ImageView.class);
    // The cast targets the material Button imported above rather than the platform one, so the
    // layout must use that widget class.
    target.mButton = Utils.findRequiredViewAsType(source, R.id.resetNextButton, "field 'mButton'", Button.class);
  }

  @Override
  public void unbind() {
    PreResetNoticeActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulled first so any later unbind call reaches the check above and throws.
    this.target = null;

    target.mTitle = null;
    target.mBody = null;
    target.mImage = null;
    target.mButton = null;
  }
}
