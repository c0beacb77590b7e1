/*
 * Picasso callback for installation logos: success needs no action, and failure cancels the view's
 * request and shows the placeholder drawable, using the adapter's context.
 */
package com.oblevex.justin.obscured

import androidx.core.content.ContextCompat
import com.oblevex.justin.R
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

class LogoLoadCallback(
    private val viewHolder: InstallationListAdapter.InstallationViewHolder,
    private val adapter: InstallationListAdapter
) : Callback {
    override fun onSuccess() {
    }

    override fun onError(e: Exception) {
        Picasso.get().cancelRequest(viewHolder.logoView)
        viewHolder.logoView.setImageDrawable(ContextCompat.getDrawable(adapter.context, R.drawable.ic_placeholder))
    }
}
