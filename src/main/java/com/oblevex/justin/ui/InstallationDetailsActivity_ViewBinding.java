/*
 * Binds fifteen views of an InstallationDetailsActivity into the activity's fields, then nulls
 * those same fields in unbind. Each lookup fails at once if its id is missing under source or its
 * view is not of the declared class, so layout edits must keep ids and widget classes in step with
 * these calls. The binding holds the activity until unbind, which may be called only once.
 */
package com.oblevex.justin.ui;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;

import com.oblevex.justin.R;
import butterknife.internal.Utils;

public final class InstallationDetailsActivity_ViewBinding implements Unbinder {
  public InstallationDetailsActivity target;

  public InstallationDetailsActivity_ViewBinding(InstallationDetailsActivity target, View source) {
    this.target = target;

    target.mMapIcon = Utils.findRequiredViewAsType(source, R.id.locationIcon, "field 'mMapIcon'", ImageView.class);
    target.mCallIcon = Utils.findRequiredViewAsType(source, R.id.phoneIcon, "field 'mCallIcon'", ImageView.class);
    target.mMessageIcon = Utils.findRequiredViewAsType(source, R.id.messageIcon, "field 'mMessageIcon'", ImageView.class);
    target.mInstallationButtons = Utils.findRequiredViewAsType(source, R.id.installationButtons, "field 'mInstallationButtons'", ConstraintLayout.class);
    target.mSeparator1 = Utils.findRequiredViewAsType(source, R.id.separator1, "field 'mSeparator1'", LinearLayout.class);
    // This id's view must be an ImageButton, while the neighbouring icons only need to be
    // ImageViews; replacing it in the layout with a plain ImageView would fail this cast.
    target.mInstallationLogoImageButton = Utils.findRequiredViewAsType(source, R.id.installationLogo, "field 'mInstallationLogoImageButton'", ImageButton.class);
    target.mInstallationCloudErrorImage = Utils.findRequiredViewAsType(source, R.id.installationCloudError, "field 'mInstallationCloudErrorImage'", ImageView.class);
    target.mInstallationName = Utils.findRequiredViewAsType(source, R.id.installationNameLabel, "field 'mInstallationName'", TextView.class);
    target.mRoomNumberValue = Utils.findRequiredViewAsType(source, R.id.roomNumberValue, "field 'mRoomNumberValue'", TextView.class);
    target.mRoomNumberLayout = Utils.findRequiredViewAsType(source, R.id.roomNumberLayout, "field 'mRoomNumberLayout'", ConstraintLayout.class);
    target.mRoomValidDateLayout = Utils.findRequiredViewAsType(source, R.id.roomValidDateLayout, "field 'mRoomValidDateLayout'", ConstraintLayout.class);
    target.mValidDateTitle = Utils.findRequiredViewAsType(source, R.id.validUntilTitle, "field 'mValidDateTitle'", TextView.class);
    target.mValidDateValue = Utils.findRequiredViewAsType(source, R.id.validUntilValue, "field 'mValidDateValue'", TextView.class);
    // Typed as an ImageView, so any ImageView subclass in the layout satisfies the cast.
    target.mOpenButton = Utils.findRequiredViewAsType(source, R.id.buttonImage, "field 'mOpenButton'", ImageView.class);
    // InstallationListActivity binds swipe_container too; the lookup searches only under source,
    // so the shared id does not mix up the two screens.
    target.mSwipeRefreshWidget = Utils.findRequiredViewAsType(source, R.id.swipe_container, "field 'mSwipeRefreshWidget'", SwipeRefreshLayout.class);
  }

  @Override
  public void unbind() {
    InstallationDetailsActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields so a repeat call fails at the check above.
    this.target = null;

    target.mMapIcon = null;
    target.mCallIcon = null;
    target.mMessageIcon = null;
    target.mInstallationButtons = null;
    target.mSeparator1 = null;
    target.mInstallationLogoImageButton = null;
    target.mInstallationCloudErrorImage = null;
    target.mInstallationName = null;
    target.mRoomNumberValue = null;
    target.mRoomNumberLayout = null;
    target.mRoomValidDateLayout = null;
    target.mValidDateTitle = null;
    target.mValidDateValue = null;
    target.mOpenButton = null;
    target.mSwipeRefreshWidget = null;
  }
}
