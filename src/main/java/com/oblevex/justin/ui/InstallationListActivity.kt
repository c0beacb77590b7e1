/*
 * Shows the user's installations in a refreshable list and leads into the details screen. onCreate
 * checks stored credentials, wires row clicks, loads installations from local storage on a
 * background task, and may auto-open an installation once GDPR and cookie consent are both
 * recorded. onStart runs the consent checks and starts an automatic network refresh through
 * InstallationListRefreshTask, while pull-to-refresh starts a manual one that also shows the
 * spinner and any error text. Three local broadcast receivers are registered in onResume and
 * removed in onPause; they toggle the empty-list message or force a logout on authentication
 * errors. The resultReturned flag is set by onActivityResult, cleared by onPause and read by
 * onStart to decide whether the automatic refresh runs.
 */
package com.oblevex.justin.ui

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.os.AsyncTask
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import butterknife.BindView
import butterknife.ButterKnife

import com.oblevex.justin.R
import com.oblevex.justin.api.hce.HCEService
import com.oblevex.justin.models.installations.Installation
import androidx.core.app.ActivityOptionsCompat
import com.oblevex.justin.obscured.Analytics
import com.oblevex.justin.obscured.AppStartupHelper
import com.oblevex.justin.obscured.CrashReporter
import com.oblevex.justin.obscured.HceServiceController
import com.oblevex.justin.obscured.HelpLauncher
import com.oblevex.justin.obscured.InstallationListAdapter
import com.oblevex.justin.obscured.KeyManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.oblevex.justin.obscured.LogSender
import com.oblevex.justin.obscured.LoggingInitializer
import kotlin.Pair
import com.oblevex.justin.obscured.RecyclerClickListener
import com.oblevex.justin.recyclerview.WrapContentLinearLayoutManager
import com.oblevex.justin.ui.tutorials.legal.GdprUpdateActivity
import com.oblevex.justin.ui.views.CookiesDialog

/**
 * Passes false, false to BaseActivity and acts as its own pull-to-refresh listener and cookie
 * dialog listener, so onRefresh and onResult are called by those widgets rather than by this
 * class.
 */
class InstallationListActivity :
    BaseActivity(false, false),
    SwipeRefreshLayout.OnRefreshListener,
    CookiesDialog.ResultListener {

    /**
     * The four views below are injected by ButterKnife.bind in onCreate; reading any of them
     * before that call throws, because they are lateinit.
     */
    @BindView(R.id.emptyListLayout)
    lateinit var mEmptyListLayout: LinearLayout

    @BindView(R.id.emptyKeysLabel)
    lateinit var mEmptyKeysLabel: TextView

    @BindView(R.id.keyListView)
    lateinit var mRecyclerListView: RecyclerView

    @BindView(R.id.refreshWidget)
    lateinit var mSwipeRefreshWidget: SwipeRefreshLayout
    /**
     * Set to true in onActivityResult for the details request and back to false in onPause;
     * onStart runs its automatic refresh only while it is false.
     */
    private var resultReturned = false
    /**
     * Both keys must match the ones used by launch intents and by InstallationDetailsActivity,
     * since installationIdKey is read from the launching intent and written into the details
     * intent.
     */
    private val fromNotificationKey = "fromNotification"
    private val installationIdKey = "installationId"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Binding has to come before every use of the injected view fields further down.
        ButterKnife.bind(this)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        // Hide the default activity title
        val actionBar = supportActionBar
        actionBar?.setDisplayShowTitleEnabled(false)

        // Set the user on the crash reporter
        CrashReporter.getInstance().setUser(prefUtils.getUniqueIdentifier(this) ?: "unknown")
        // Fixed size means adapter changes do not resize the RecyclerView, and up to 10 off-screen
        // rows are kept so they come back into view without rebinding.
        mRecyclerListView.setHasFixedSize(true)
        mRecyclerListView.setItemViewCacheSize(10)
        mRecyclerListView.isDrawingCacheEnabled = true
        mRecyclerListView.drawingCacheQuality = View.DRAWING_CACHE_QUALITY_HIGH
        val layoutManager = WrapContentLinearLayoutManager(this)
        mRecyclerListView.layoutManager = layoutManager
        // The font path comes from a string resource and is resolved against the app's assets.
        mEmptyKeysLabel.typeface = Typeface.createFromAsset(assets, getString(R.string.font_roboto_light))
        mSwipeRefreshWidget.isVerticalScrollBarEnabled = false
        mSwipeRefreshWidget.setOnRefreshListener(this)
        // A null credentials load ends onCreate early, so no click listener, list load, auto-open
        // or HCE step is set up; the dialog cannot be cancelled, and its only button logs out.
        if (storageManager.loadCredentials() == null) {
            // If the database could not be opened, show an error and log out
            AlertDialog.Builder(this)
                .setTitle(R.string.installation_list_activity_key_load_error_title)
                .setMessage(R.string.installation_list_activity_database_load_error_message)
                .setIcon(R.drawable.ic_dialog_alert_holo_light)
                .setCancelable(false).setPositiveButton(R.string.generic_ok) { _, _ -> logOut() }
                .create().show()
            return
        }

        // React to clicks on items stored on the RecyclerView
        mRecyclerListView.addOnItemTouchListener(
            RecyclerClickListener(
                this,
                object : RecyclerClickListener.ItemClickListener {
                    // Looks the row up through the adapter installed by loadInstallations; rows
                    // whose installation or key is null are ignored.
                    override fun onItemClick(view: View, position: Int) {
                        val installation = (mRecyclerListView.adapter as InstallationListAdapter).getInstallationAt(position)

                        // Check that a correct position has been pressed
                        if (null != installation && null != installation.key) {
                            openInstallation(installation, position)
                        }
                    }
                }
            )
        )
        // Starts hidden; loadInstallations makes it visible only when storage returns null or an
        // empty list.
        mEmptyListLayout.visibility = View.INVISIBLE
        loadInstallations()
        // Only open an installation if the GDPR and the cookies policy have been accepted already.
        if (prefUtils.isGdprAccepted(this, true) && prefUtils.isCookiesPolicyAccepted(this)) {
            openInstallationFromIntent()
        }
        // The last step of onCreate, reached only when credentials loaded; whether the service is
        // turned on is decided inside HceServiceController.
        HceServiceController.turnOnServiceIfConfigured(this, HCEService::class.java)
    }

    /**
     * Overrides BaseActivity's layoutId to supply this screen's layout resource.
     */
    override val layoutId: Int get() {
        return R.layout.activity_6_installation_list
    }

    /**
     * Loads installations to be shown in the main activity.
     */
    private fun loadInstallations() {
        // Reads from local storage off the main thread, then on the main thread installs a new
        // adapter built from the activity alone; the list itself is handed only to
        // storageManager.listener, when one is set.
        object : AsyncTask<Void?, Void?, List<Installation>?>() {
            override fun doInBackground(vararg voids: Void?): List<Installation>? {
                return storageManager.getInstallationsAndKeys()
            }

            override fun onPostExecute(installationList: List<Installation>?) {
                super.onPostExecute(installationList)
                val adapter = InstallationListAdapter(this@InstallationListActivity)

                // The adapter will contain a list of installations
                mRecyclerListView.adapter = adapter
                // Null and empty are handled the same way, so a read that returns null shows the
                // same message as zero installations.
                if (null == installationList || installationList.isEmpty()) {
                    // Show a message to know that there are no keys active
                    mEmptyListLayout.visibility = View.VISIBLE
                } else {
                    // Without a listener the loaded list is not passed anywhere, and only the
                    // empty message is hidden.
                    if (this@InstallationListActivity.storageManager.listener != null) {
                        this@InstallationListActivity.storageManager.listener!!.onInstallationsChanged(installationList)
                    }

                    // Always hide the no keys message
                    mEmptyListLayout.visibility = View.INVISIBLE
                }
            }
        }.execute()
    }

    /**
     * Opens an installation and takes care of running its animations.
     *
     * @param installation the installation to be opened.
     * @param position the position of the installation on the list, required for animation
     * purposes.
     */
    @SuppressLint("RestrictedApi")
    private fun openInstallation(installation: Installation?, position: Int) {
        // The details screen receives only the installation id under installationIdKey, not the
        // object itself.
        if (null != installation && null != installation.key) {
            val installationIntent = Intent(this, InstallationDetailsActivity::class.java)
            val args = Bundle()
            args.putSerializable(installationIdKey, installation.installationId)
            installationIntent.putExtras(args)
            // Shared-element transitions run only once the tutorial is completed;
            // findViewHolderForAdapterPosition returns null for a row that is not laid out, and
            // that case falls back to a plain start.
            if (prefUtils.isTutorialCompleted(this)) {
                val viewHolder = mRecyclerListView.findViewHolderForAdapterPosition(position)
                if (viewHolder != null) {
                    // Pairs the row's logo and card with transition names that the details layout
                    // has to declare for the scene transition to match them.
                    val togetherOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(
                        this,
                        androidx.core.util.Pair<View, String>(
                            viewHolder.itemView.findViewById<ImageView>(R.id.installationLogo),
                            "installationLogoTransition"
                        ),
                        androidx.core.util.Pair<View, String>(
                            viewHolder.itemView.findViewById<CardView>(R.id.installationCardView),
                            "installationCardTransition"
                        )
                    )
                    startActivityForResult(
                        installationIntent,
                        INSTALLATION_DETAILS_REQUEST_CODE,
                        togetherOptions.toBundle()
                    )
                } else {
                    startActivityForResult(installationIntent, INSTALLATION_DETAILS_REQUEST_CODE)
                }
                // Do a fancy animation
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
            } else {
                // Skip all fancy transitions
                startActivityForResult(installationIntent, INSTALLATION_DETAILS_REQUEST_CODE)
            }
        }
    }

    /**
     * Removes the three receivers registered in onResume; it is called from onPause and again from
     * onDestroy.
     */
    fun unregisterReceivers() {
        unregisterLocalReceiver(singleInstallationChangedReceiver)
        unregisterLocalReceiver(installationsChangedReceiver)
        unregisterLocalReceiver(authenticationErrorReceiver)
    }

    /**
     * Handles KeyManager.NETWORK_AUTH_ERROR_ACTION by tracking an analytics event with the unique
     * identifier and showing a dialog that cannot be cancelled and whose only button logs out.
     */
    private val authenticationErrorReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            logger.debug("Received an unauthorized error broadcast, clearing registration")
            Analytics.track(
                Analytics.AnalyticsCategory.REGISTRATION,
                Analytics.Action.AUTH_ERROR_REGISTER_AGAIN,
                prefUtils.getUniqueIdentifier(this@InstallationListActivity))
            val authenticationErrorMessage = resources.getString(R.string.generic_dialog_authentication_register)
            AlertDialog.Builder(
                this@InstallationListActivity
            )
                .setMessage(
                    authenticationErrorMessage
                )
                .setCancelable(false).setPositiveButton(
                    R.string.generic_ok
                ) { _, _ -> logOut() }.show()
        }
    }

    /**
     * Whenever a single installation changes, hide the empty list message.
     */
    private val singleInstallationChangedReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // A success broadcast for one installation means at least one exists, so the message is
        // hidden without reading the intent.
        override fun onReceive(context: Context, intent: Intent?) {
            logger.debug("Single installation changed broadcast received")
            runOnUiThread { mEmptyListLayout.visibility = View.INVISIBLE }
        }
    }

    /**
     * Whenever multiple installations change, take care of showing the empty layout if the total
     * installation count is zero.
     */
    private val installationsChangedReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            logger.debug("Multiple installations changed broadcast received")
            // Needs at least two extras, or the visibility is left as it is; getInt returns 0 for
            // a missing key, so a count of 3 hides the message and a count of 0 or an absent count
            // shows it.
            if (intent?.extras != null && intent.extras!!.size() >= 2) {
                if (intent.extras!!.getInt("EXTRA_TOTAL_INSTALLATIONS_COUNT") == 0) {
                    runOnUiThread { mEmptyListLayout.visibility = View.VISIBLE }
                } else {
                    runOnUiThread { mEmptyListLayout.visibility = View.INVISIBLE }
                }
            }
        }
    }

    /**
     * Startup checks run on every start; missing GDPR consent opens GdprUpdateActivity and
     * returns, which skips the cookie dialog and the refresh.
     */
    override fun onStart() {
        super.onStart()
        AppStartupHelper.performStartupChecks(this, prefUtils)
        if (!prefUtils.isGdprAccepted(this, true)) {
            startActivity(Intent(this, GdprUpdateActivity::class.java))
            return
        }
        // GDPR is already accepted here because of the return above; the cookie dialog reports
        // back through onResult, which then tries the auto-open that onCreate skipped.
        if (prefUtils.isGdprAccepted(this, true) && !prefUtils.isCookiesPolicyAccepted(this)) {
            val cookiesDialog = CookiesDialog()
            cookiesDialog.setListener(this)
            cookiesDialog.show(supportFragmentManager, "CookiesDialog")
        }

        // Refresh the key list if needed
        if (!resultReturned) {
            // An automatic refresh shows no spinner and no error message; only analytics record
            // its outcome.
            refreshInstallations(true, mSwipeRefreshWidget)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.home, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * No choice is passed in, so the auto-open is tried on every result from the cookie dialog.
     */
    override fun onResult() {
        openInstallationFromIntent()
    }

    /**
     * Opens the installation given in the intent or, failing that, the one saved on the
     * preferences, if existing there.
     */
    private fun openInstallationFromIntent(): Boolean {
        // With a fromNotification extra, only the installationId extra is used and the saved id is
        // not consulted. With other extras or none, the last selected id from preferences is used.
        // For example, extras fromNotification plus installationId "42" open 42, and
        // fromNotification alone opens nothing.
        var installationId: String? = null
        if (intent?.extras != null) {
            if (intent.extras!!.containsKey(fromNotificationKey)) {
                if (intent.extras!!.containsKey(installationIdKey)) {
                    installationId = intent.extras!!.getString(installationIdKey, null)
                }
            } else {
                installationId = prefUtils.getLastSelectedInstallationId(this)
            }
        } else {
            // If no intent, try to open last opened installation id stored on the preferences
            installationId = prefUtils.getLastSelectedInstallationId(this)
        }
        // A null or empty id opens nothing and returns false.
        if (null != installationId && installationId.isNotEmpty()) {
            val installationIntent = Intent(this, InstallationDetailsActivity::class.java)
            val bundle = Bundle()
            bundle.putSerializable(installationIdKey, installationId)
            installationIntent.putExtras(bundle)
            // Starts without transition options and uses the same request code as a tapped row, so
            // onActivityResult handles both in the same way.
            startActivityForResult(installationIntent, INSTALLATION_DETAILS_REQUEST_CODE)
            return true
        }
        return false
    }

    /**
     * Menu option item selection handler
     *
     * Handle selected menu options
     *
     * @param item is the menu item clicked
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Each listed item returns true to mark the selection handled; any other id goes to the
        // superclass.
        return when (item.itemId) {
            R.id.menu_option_help -> {
                val url = getString(R.string.help_link)
                HelpLauncher.openUrl(this, url)
                true
            }
            R.id.menu_option_setttings -> {
                val settingsIntent = Intent(this, SettingsActivity::class.java)
                startActivity(settingsIntent)
                true
            }
            R.id.menu_option_about -> {
                val aboutIntent = Intent(this, AboutActivity::class.java)
                startActivity(aboutIntent)
                true
            }
            R.id.menu_option_send_log -> {
                LogSender.sendLog(this)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Pull-to-refresh passes automatic as false, so the task shows the spinner and, on failure, a
     * message.
     */
    override fun onRefresh() {
        logger.debug("manually refreshing key list")
        refreshInstallations(false, mSwipeRefreshWidget)
    }

    /**
     * Clears resultReturned and drops the receivers, so broadcasts sent while paused are not
     * received here; onResume registers them again.
     */
    override fun onPause() {
        super.onPause()
        resultReturned = false
        unregisterReceivers()
    }

    override fun onResume() {
        super.onResume()
        // Each receiver listens for exactly one action string, and the registrations here are
        // paired with the unregister calls in onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            singleInstallationChangedReceiver,
            IntentFilter("com.oblevex.justin.managers.ACTION_SINGLE_INSTALLATION_UPDATED_SUCCESS")
        )
        LocalBroadcastManager.getInstance(this).registerReceiver(
            installationsChangedReceiver,
            IntentFilter("com.oblevex.justin.managers.ACTION_INSTALLATIONS_UPDATED_SUCCESS")
        )
        LocalBroadcastManager.getInstance(this).registerReceiver(
            authenticationErrorReceiver,
            IntentFilter(
                KeyManager.NETWORK_AUTH_ERROR_ACTION
            )
        )
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceivers()
    }

    /**
     * Runs for any result code from the details screen, including a cancel. It re-reads storage on
     * the calling thread rather than through loadInstallations, and only when a listener is set; a
     * null read changes nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == INSTALLATION_DETAILS_REQUEST_CODE) {
            resultReturned = true
            if (storageManager.listener != null) {
                val installations = storageManager.getInstallationsAndKeys()
                if (null != installations) {
                    storageManager.listener!!.onInstallationsChanged(installations)
                    if (installations.isEmpty()) {
                        runOnUiThread { showEmptyList(this@InstallationListActivity) }
                    } else {
                        runOnUiThread { hideEmptyList(this@InstallationListActivity) }
                    }
                }
            }
        }
    }

    /**
     * Refreshes the installation list in the background.
     */
    private fun refreshInstallations(
        automatic: Boolean,
        swipeRefreshLayout: SwipeRefreshLayout
    ) {
        // The task gets the application context for analytics identifiers and messages, and the
        // activity for prefUtils, networkManager and strings.
        val appContext = applicationContext
        val installationDownloadTask = InstallationListRefreshTask(
            automatic,
            swipeRefreshLayout,
            this,
            appContext
        )
        installationDownloadTask.execute()
    }

    /**
     * Downloads installations and keys through networkManager off the main thread; the first value
     * of the result pair is the sync result, and the second is never read here. Analytics run for
     * both kinds of refresh, but only manual ones post the spinner on and off and show error text.
     */
    class InstallationListRefreshTask(
        private val automatic: Boolean,
        private val swipeRefreshLayout: SwipeRefreshLayout?,
        private val activity: InstallationListActivity,
        private val appContext: Context
    ) : AsyncTask<Void?, Void?, Pair<KeyManager.SyncResult, Int?>>() {
        override fun onPreExecute() {
            super.onPreExecute()

            // If no automatic task, show an indication to the user that we are downloading keys
            if (!automatic) {
                val layout = swipeRefreshLayout
                if (layout != null) {
                    // startRefreshing is posted to the layout's message queue instead of being
                    // called directly, so it runs on that view's thread after its pending work.
                    layout.post { startRefreshing(layout) }
                }
            }
        }

        /**
         * Any exception, from tracking or from the download, becomes REQUEST_PROBLEM with -1, so
         * onPostExecute always receives a pair.
         */
        protected override fun doInBackground(vararg params: Void?): Pair<KeyManager.SyncResult, Int?> {
            return try {
                // Log whether the refresh was started automatically or manually
                if (automatic) {
                    Analytics.track(
                        Analytics.AnalyticsCategory.DOWNLOAD_INSTALLATION,
                        Analytics.Action.AUTOMATIC_INSTALLATION_LIST_REFRESH,
                        activity.prefUtils.getUniqueIdentifier(appContext)
                    )
                } else {
                    Analytics.track(
                        Analytics.AnalyticsCategory.DOWNLOAD_INSTALLATION,
                        Analytics.Action.MANUAL_INSTALLATION_LIST_REFRESH,
                        activity.prefUtils.getUniqueIdentifier(appContext)
                    )
                }
                activity.networkManager.getInstallationsAndKeys()
            } catch (e: Exception) {
                Analytics.track(
                    Analytics.AnalyticsCategory.DOWNLOAD_INSTALLATION,
                    Analytics.Action.INSTALLATION_DOWNLOAD_FAILURE,
                    activity.prefUtils.getUniqueIdentifier(appContext)
                )
                Pair(KeyManager.SyncResult.REQUEST_PROBLEM, -1)
            }
        }

        override fun onPostExecute(result: Pair<KeyManager.SyncResult, Int?>) {
            super.onPostExecute(result)

            // Remove key download indicator when operation finalizes
            if (!automatic) {
                val layout = swipeRefreshLayout
                if (layout != null) {
                    layout.post { stopRefreshing(layout) }
                }
            }
            // Only KEY_SUCCESSFULLY_DOWNLOADED and NO_KEY_UPDATES count as success.
            // REQUEST_PROBLEM and CONNECTION_PROBLEM each get their own message and analytics
            // action, and every other result gets the generic download failure. For example, an
            // exception in doInBackground leads to the request problem text on a manual refresh.
            if (result.first !== KeyManager.SyncResult.KEY_SUCCESSFULLY_DOWNLOADED && result.first !== KeyManager.SyncResult.NO_KEY_UPDATES) {
                val errorMessage: String
                if (result.first === KeyManager.SyncResult.REQUEST_PROBLEM) {
                    Analytics.track(
                        Analytics.AnalyticsCategory.DOWNLOAD_INSTALLATION,
                        Analytics.Action.INSTALLATION_DOWNLOAD_REQ_FAILURE,
                        activity.prefUtils.getUniqueIdentifier(appContext)
                    )
                    errorMessage = activity.getString(R.string.generic_request_problem)
                } else if (result.first === KeyManager.SyncResult.CONNECTION_PROBLEM) {
                    Analytics.track(
                        Analytics.AnalyticsCategory.DOWNLOAD_INSTALLATION,
                        Analytics.Action.INSTALLATION_DOWNLOAD_CONN_FAILURE,
                        activity.prefUtils.getUniqueIdentifier(appContext)
                    )
                    errorMessage = activity.getString(R.string.generic_connection_problem)
                } else {
                    Analytics.track(
                        Analytics.AnalyticsCategory.DOWNLOAD_INSTALLATION,
                        Analytics.Action.INSTALLATION_DOWNLOAD_FAILURE,
                        activity.prefUtils.getUniqueIdentifier(appContext)
                    )
                    errorMessage = activity.getString(
                        R.string.generic_an_error_occurred_downloading_key
                    )
                }
                // Only manual refreshes show the message, and only when the loaded string is not
                // empty.
                if (!automatic && errorMessage.isNotEmpty()) {
                    LoggingInitializer.showMessage(appContext, errorMessage, -1)
                }
            }
        }

        companion object {
            /**
             * Indicates that a download has started.
             *
             * @param layout layout showing the refresh indication
             */
            private fun startRefreshing(layout: SwipeRefreshLayout) {
                layout.isRefreshing = true
            }

            /**
             * Indicates that a refresh has finished.
             *
             * @param layout layout to be stopped the indication on
             */
            private fun stopRefreshing(layout: SwipeRefreshLayout?) {
                // Accepts a null layout and then does nothing.
                layout?.isRefreshing = false
            }
        }
    }

    companion object {
        /**
         * Used by both places that start InstallationDetailsActivity; onActivityResult recognises
         * the details screen only by this value.
         */
        private const val INSTALLATION_DETAILS_REQUEST_CODE = 500

        /**
         * Stop showing the empty list message.
         *
         * @param activity to apply visibility changes to.
         */
        private fun hideEmptyList(activity: InstallationListActivity) {
            // INVISIBLE keeps the layout's space in the hierarchy, unlike GONE, and matches the
            // value used elsewhere in this class.
            activity.mEmptyListLayout.visibility = View.INVISIBLE
        }

        /**
         * Show the empty list message.
         *
         * @param activity to apply visibility changes to.
         */
        private fun showEmptyList(activity: InstallationListActivity) {
            activity.mEmptyListLayout.visibility = View.VISIBLE
        }
    }
}
