/*
 * Binds the tutorial_text view from the given root onto an InitialTutorialFragment1 and nulls it
 * again on unbind, so the fragment holds the view only while the binding is live.
 */
package com.oblevex.justin.ui.tutorials.startup;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import butterknife.Unbinder;

import com.oblevex.justin.R;
import butterknife.internal.Utils;

public final class InitialTutorialFragment1_ViewBinding implements Unbinder {
  public InitialTutorialFragment1 target;

  public InitialTutorialFragment1_ViewBinding(InitialTutorialFragment1 target, View source) {
    this.target = target;

    target.tutorial_text = Utils.findRequiredViewAsType(source, R.id.tutorial_text, "field 'tutorial_text'", AppCompatTextView.class);
  }

  @Override
  public void unbind() {
    InitialTutorialFragment1 target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes any later unbind call throw instead of silently repeating.
    this.target = null;

    target.tutorial_text = null;
  }
}
