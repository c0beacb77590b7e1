/*
 * Binds the list, its empty-state views and the pull-to-refresh container of an
 * InstallationListActivity, and nulls them in unbind, which throws if the bindings were already
 * cleared.
 */
package com.oblevex.justin.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;

import com.oblevex.justin.R;
import butterknife.internal.Utils;

public final class InstallationListActivity_ViewBinding implements Unbinder {
  public InstallationListActivity target;

  public InstallationListActivity_ViewBinding(InstallationListActivity target, View source) {
    this.target = target;

    target.mRecyclerListView = Utils.findRequiredViewAsType(source, R.id.multikeyList, "field 'mRecyclerListView'", RecyclerView.class);
    // The empty-state layout and label are bound alongside the list whether or not it has items,
    // so both ids must exist in the layout.
    target.mEmptyListLayout = Utils.findRequiredViewAsType(source, R.id.emptyListView, "field 'mEmptyListLayout'", LinearLayout.class);
    target.mEmptyKeysLabel = Utils.findRequiredViewAsType(source, R.id.emptyKeysLabel, "field 'mEmptyKeysLabel'", TextView.class);
    target.mSwipeRefreshWidget = Utils.findRequiredViewAsType(source, R.id.swipe_container, "field 'mSwipeRefreshWidget'", SwipeRefreshLayout.class);
  }

  @Override
  public void unbind() {
    InstallationListActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling target first makes a second unbind throw.
    this.target = null;

    target.mRecyclerListView = null;
    target.mEmptyListLayout = null;
    target.mEmptyKeysLabel = null;
    target.mSwipeRefreshWidget = null;
  }
}
