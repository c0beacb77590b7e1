/*
 * Finds the tutorial_text view in the given root and assigns it to an InitialTutorialFragment2;
 * unbind releases it once and rejects later calls.
 */
package com.oblevex.justin.ui.tutorials.startup;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import butterknife.Unbinder;

import com.oblevex.justin.R;
import butterknife.internal.Utils;

public final class InitialTutorialFragment2_ViewBinding implements Unbinder {
  public InitialTutorialFragment2 target;

  public InitialTutorialFragment2_ViewBinding(InitialTutorialFragment2 target, View source) {
    this.target = target;

    // The lookup is required, so a layout without tutorial_text fails here in the constructor
    // rather than leaving the field null.
    target.tutorial_text = Utils.findRequiredViewAsType(source, R.id.tutorial_text, "field 'tutorial_text'", AppCompatTextView.class);
  }

  @Override
  public void unbind() {
    InitialTutorialFragment2 target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tutorial_text = null;
  }
}
