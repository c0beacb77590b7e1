/*
 * Attaches the title, description and two button views of a CookiesDialog from a root view and
 * detaches them in unbind. Every lookup here is optional, so the dialog must cope with any of
 * these fields being null.
 */
package com.oblevex.justin.ui.views;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;

import com.oblevex.justin.R;
import butterknife.internal.Utils;

public final class CookiesDialog_ViewBinding implements Unbinder {
  public CookiesDialog target;

  public CookiesDialog_ViewBinding(CookiesDialog target, View source) {
    this.target = target;

    // With an optional lookup, an absent id leaves the field null instead of throwing, but a view
    // of the wrong type still fails.
    target.titleTextView = Utils.findOptionalViewAsType(source, R.id.cookies_dialog_title, "field 'titleTextView'", TextView.class);
    target.descriptionTextView = Utils.findOptionalViewAsType(source, R.id.cookies_dialog_description, "field 'descriptionTextView'", TextView.class);
    target.positiveButtonTextView = Utils.findOptionalViewAsType(source, R.id.cookies_dialog_positive, "field 'positiveButtonTextView'", Button.class);
    target.negativeButtonTextView = Utils.findOptionalViewAsType(source, R.id.cookies_dialog_negative, "field 'negativeButtonTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    CookiesDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleTextView = null;
    target.descriptionTextView = null;
    target.positiveButtonTextView = null;
    target.negativeButtonTextView = null;
  }
}
