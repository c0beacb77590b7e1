/*
 * Fills the view fields of an AboutActivity from its inflated layout when constructed, and clears
 * them again on unbind. The constructor needs the layout holding these ids to exist under source
 * already, and unbind may run only once.
 */
package com.oblevex.justin.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

import com.oblevex.justin.R;
import butterknife.internal.Utils;

public final class AboutActivity_ViewBinding implements Unbinder {
  public AboutActivity target;

  public AboutActivity_ViewBinding(AboutActivity target, View source) {
    this.target = target;

    target.aboutName = Utils.findRequiredViewAsType(source, R.id.aboutName, "field 'aboutName'", TextView.class);
    target.aboutVersion = Utils.findRequiredViewAsType(source, R.id.aboutVersion, "field 'aboutVersion'", TextView.class);
    // The field name and the layout id differ; the description string names the field in the error
    // raised if the id is absent or its view is not an ImageView.
    target.aboutPicture = Utils.findRequiredViewAsType(source, R.id.aboutIcon, "field 'aboutPicture'", ImageView.class);
    target.legalLinkText = Utils.findRequiredViewAsType(source, R.id.legal_link_text, "field 'legalLinkText'", TextView.class);
  }

  @Override
  public void unbind() {
    AboutActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.aboutName = null;
    target.aboutVersion = null;
    target.aboutPicture = null;
    target.legalLinkText = null;
  }
}
