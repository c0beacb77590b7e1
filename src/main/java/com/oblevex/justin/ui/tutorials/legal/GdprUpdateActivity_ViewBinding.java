/*
 * Binds the title, content and accept button views from the given root onto a GdprUpdateActivity
 * and clears them again through unbind. The activity's fields stay valid only between construction
 * and that single unbind call.
 */
package com.oblevex.justin.ui.tutorials.legal;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;

import com.oblevex.justin.R;
import butterknife.internal.Utils;

public final class GdprUpdateActivity_ViewBinding implements Unbinder {
  public GdprUpdateActivity target;

  public GdprUpdateActivity_ViewBinding(GdprUpdateActivity target, View source) {
    this.target = target;

    target.gdprTitle = Utils.findRequiredViewAsType(source, R.id.gdpr_title, "field 'gdprTitle'", TextView.class);
    target.gdprContent = Utils.findRequiredViewAsType(source, R.id.gdpr_content, "field 'gdprContent'", TextView.class);
    target.acceptButton = Utils.findRequiredViewAsType(source, R.id.acceptButton, "field 'acceptButton'", Button.class);
  }

  @Override
  public void unbind() {
    GdprUpdateActivity target = this.target;
    // A second unbind finds target already null and throws, so each binding is released exactly
    // once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.gdprTitle = null;
    target.gdprContent = null;
    target.acceptButton = null;
  }
}
