/*
 * Looks up the header and body text views in the given root view, stores them on an
 * HceTutorialFragment1, and later nulls them through unbind, which may run only once.
 */
package com.oblevex.justin.ui.tutorials.hce;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import butterknife.Unbinder;

import com.oblevex.justin.R;
import butterknife.internal.Utils;

public final class HceTutorialFragment1_ViewBinding implements Unbinder {
  public HceTutorialFragment1 target;

  public HceTutorialFragment1_ViewBinding(HceTutorialFragment1 target, View source) {
    this.target = target;

    // These lookups are required: a missing id, or a view that is not an AppCompatTextView, throws
    // with the quoted field name in the message.
    target.txtTutorialHeaderText = Utils.findRequiredViewAsType(source, R.id.tutorial_header_text, "field 'txtTutorialHeaderText'", AppCompatTextView.class);
    target.txtTutorialBodyText = Utils.findRequiredViewAsType(source, R.id.tutorial_body_text, "field 'txtTutorialBodyText'", AppCompatTextView.class);
  }

  @Override
  public void unbind() {
    HceTutorialFragment1 target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.txtTutorialHeaderText = null;
    target.txtTutorialBodyText = null;
  }
}
