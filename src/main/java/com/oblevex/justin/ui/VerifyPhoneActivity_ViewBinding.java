/*
 * Binds the phone-entry, progress and legal-text views of a VerifyPhoneActivity into its fields
 * and nulls them in unbind. Each lookup needs its id under source with a matching widget class, so
 * the layout must define all eight ids, and unbind may run only once.
 */
package com.oblevex.justin.ui;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import butterknife.Unbinder;

import com.pnikosis.materialishprogress.ProgressWheel;
import com.oblevex.justin.R;
import butterknife.internal.Utils;

public final class VerifyPhoneActivity_ViewBinding implements Unbinder {
  public VerifyPhoneActivity target;

  public VerifyPhoneActivity_ViewBinding(VerifyPhoneActivity target, View source) {
    this.target = target;

    // Bound as AppCompatSpinner, so the view inflated for this id must be that class or a subclass
    // of it.
    target.spinner = Utils.findRequiredViewAsType(source, R.id.spinner_telephone_prefixes, "field 'spinner'", AppCompatSpinner.class);
    target.txtPhonePrefix = Utils.findRequiredViewAsType(source, R.id.txtPhone_number_prefix, "field 'txtPhonePrefix'", EditText.class);
    target.txtPhoneNumber = Utils.findRequiredViewAsType(source, R.id.txtPhone_number, "field 'txtPhoneNumber'", EditText.class);
    // ProgressWheel is the same progress widget class the activation screen binds.
    target.mProgressView = Utils.findRequiredViewAsType(source, R.id.verify_phone_requesting, "field 'mProgressView'", ProgressWheel.class);
    target.mIconView = Utils.findRequiredViewAsType(source, R.id.verify_phone_icon, "field 'mIconView'", ImageView.class);
    // Unlike the reset notice screens, this button is the platform android.widget.Button.
    target.mContinueButton = Utils.findRequiredViewAsType(source, R.id.btnProceed, "field 'mContinueButton'", Button.class);
    target.txtEula = Utils.findRequiredViewAsType(source, R.id.txtEula, "field 'txtEula'", TextView.class);
    target.txtPrivacyPolicy = Utils.findRequiredViewAsType(source, R.id.txtPrivacyPolicy, "field 'txtPrivacyPolicy'", TextView.class);
  }

  @Override
  public void unbind() {
    VerifyPhoneActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.spinner = null;
    target.txtPhonePrefix = null;
    target.txtPhoneNumber = null;
    target.mProgressView = null;
    target.mIconView = null;
    target.mContinueButton = null;
    target.txtEula = null;
    target.txtPrivacyPolicy = null;
  }
}
