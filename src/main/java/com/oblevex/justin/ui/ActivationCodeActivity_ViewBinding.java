/*
 * Binds the views of an ActivationCodeActivity and wires both code fields so each text change is
 * forwarded to the activity's handler for that field. Each watcher and the view it was attached to
 * are kept in fields of the binding, because unbind needs that same pair to detach the watcher
 * after the activity's own fields are nulled. A second unbind throws, since the first one clears
 * target.
 */
package com.oblevex.justin.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

import com.pnikosis.materialishprogress.ProgressWheel;
import com.oblevex.justin.R;
import butterknife.internal.Utils;

public final class ActivationCodeActivity_ViewBinding implements Unbinder {
  public ActivationCodeActivity target;

  /**
   * Kept apart from target.mTxtActivationFieldOne so the listener can still be removed after that
   * field is nulled in unbind.
   */
  public View activationCodeOneView;

  public TextWatcher activationCodeOneWatcher;

  public View activationCodeTwoView;

  public TextWatcher activationCodeTwoWatcher;

  public ActivationCodeActivity_ViewBinding(final ActivationCodeActivity target, View source) {
    this.target = target;

    View view;
    // Looked up as a plain View first so the one reference serves both the EditText field and the
    // watcher registration below.
    view = Utils.findRequiredView(source, R.id.txtActivationCodeOne, "field 'mTxtActivationFieldOne' and method 'handleActCodeOneChanged$justinmobile_prodRelease'");
    target.mTxtActivationFieldOne = Utils.castView(view, R.id.txtActivationCodeOne, "field 'mTxtActivationFieldOne'", EditText.class);
    activationCodeOneView = view;
    // The anonymous watcher captures the final target, so it holds the activity until it is
    // removed from the view in unbind.
    activationCodeOneWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        // p0 is the field's whole current text, so the handler sees the full entry after each
        // change, not only the inserted characters.
        target.handleActCodeOneChanged$justinmobile_prodRelease(p0);
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(activationCodeOneWatcher);
    view = Utils.findRequiredView(source, R.id.txtActivationCodeTwo, "field 'mTxtActivationFieldTwo' and method 'handleActCodeTwoChanged$justinmobile_prodRelease'");
    target.mTxtActivationFieldTwo = Utils.castView(view, R.id.txtActivationCodeTwo, "field 'mTxtActivationFieldTwo'", EditText.class);
    activationCodeTwoView = view;
    activationCodeTwoWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.handleActCodeTwoChanged$justinmobile_prodRelease(p0);
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(activationCodeTwoWatcher);
    target.mBtnRetry = Utils.findRequiredViewAsType(source, R.id.activation_retry_button, "field 'mBtnRetry'", Button.class);
    target.mProgressView = Utils.findRequiredViewAsType(source, R.id.activation_phone_requesting, "field 'mProgressView'", ProgressWheel.class);
    target.mIconView = Utils.findRequiredViewAsType(source, R.id.activation_phone_icon, "field 'mIconView'", ImageView.class);
  }

  @Override
  public void unbind() {
    ActivationCodeActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulled before the fields so a repeat unbind hits the check above and throws instead of
    // removing the watchers twice.
    this.target = null;

    target.mTxtActivationFieldOne = null;
    target.mTxtActivationFieldTwo = null;
    target.mBtnRetry = null;
    target.mProgressView = null;
    target.mIconView = null;

    ((TextView) activationCodeOneView).removeTextChangedListener(activationCodeOneWatcher);
    activationCodeOneWatcher = null;
    activationCodeOneView = null;

    ((TextView) activationCodeTwoView).removeTextChangedListener(activationCodeTwoWatcher);
    activationCodeTwoWatcher = null;
    activationCodeTwoView = null;
  }
}
