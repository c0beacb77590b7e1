/*
 * Binds the policy rows and the analytics row and switch of a LegalActivity from its layout, and
 * clears them in unbind; a second unbind throws.
 */
package com.oblevex.justin.ui;

import android.view.View;
import android.widget.Switch;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;

import com.oblevex.justin.R;
import butterknife.internal.Utils;

public final class LegalActivity_ViewBinding implements Unbinder {
  public LegalActivity target;

  public LegalActivity_ViewBinding(LegalActivity target, View source) {
    this.target = target;

    // The links are bound as whole ConstraintLayout rows, so the element carrying each row id must
    // itself be a ConstraintLayout or the cast fails.
    target.termsLink = Utils.findRequiredViewAsType(source, R.id.policy_row1, "field 'termsLink'", ConstraintLayout.class);
    target.privacyPoliciesLink = Utils.findRequiredViewAsType(source, R.id.policy_row2, "field 'privacyPoliciesLink'", ConstraintLayout.class);
    target.cookiesLink = Utils.findRequiredViewAsType(source, R.id.policy_row3, "field 'cookiesLink'", ConstraintLayout.class);
    target.analyticsRow = Utils.findRequiredViewAsType(source, R.id.analytics_row1, "field 'analyticsRow'", ConstraintLayout.class);
    // Typed as the platform android.widget.Switch, so the view inflated for this id must be that
    // class or a subclass of it.
    target.analyticsSwitch = Utils.findRequiredViewAsType(source, R.id.analytics_row1_switch, "field 'analyticsSwitch'", Switch.class);
  }

  @Override
  public void unbind() {
    LegalActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.termsLink = null;
    target.privacyPoliciesLink = null;
    target.cookiesLink = null;
    target.analyticsRow = null;
    target.analyticsSwitch = null;
  }
}
