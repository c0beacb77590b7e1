package com.oblevex.justin.obscured

import android.content.Context
import org.slf4j.LoggerFactory

/**
 * Usage analytics: events are a category, an action and the user's unique identifier. The
 * analytics service itself is not part of this build: while the user's opt-in is on, events are
 * written to the log.
 */
object Analytics {

    enum class AnalyticsCategory {
        REGISTRATION,
        VALIDATION,
        DOWNLOAD_INSTALLATION,
        MANUAL_REFRESH_KEY,
        KEY_OPENING_BLE,
        KEY_OPENING_HCE,
        FEATURE_HCE
    }

    enum class Action {
        REGISTER_PHONE,
        FIRST_SMS,
        SECOND_SMS,
        VALIDATION_SUCCESS,
        VALIDATION_FAILURE,
        VALIDATION_ERROR_INVALID_CREDENTIAL,
        AUTH_ERROR_REGISTER_AGAIN,
        AUTOMATIC_INSTALLATION_LIST_REFRESH,
        MANUAL_INSTALLATION_LIST_REFRESH,
        INSTALLATION_DOWNLOAD_FAILURE,
        INSTALLATION_DOWNLOAD_CONN_FAILURE,
        INSTALLATION_DOWNLOAD_REQ_FAILURE,
        INSTALLATION_NOT_FOUND,
        KEY_DOWNLOAD_FAILURE_NO_CREDS,
        ACCESS_GRANTED,
        ACCESS_REJECTED,
        PIN_REQUIRED,
        KEY_CANCELLED,
        WAIT_SECOND_CARD,
        FINGERPRINT_REQUIRED,
        END_OFFICE,
        DOOR_IN_OFFICE,
        OPENING_ROLLER,
        CLOSING_ROLLER,
        STOP_ROLLER,
        GROUP_ACCEPTED,
        GROUP_REJECTED,
        GROUP_FAILURE,
        GROUP_UNKNOWN_RESULT,
        OPENING_FAILURE,
        NOT_AVAILABLE,
        INITIALIZATION_ERROR
    }

    private val logger = LoggerFactory.getLogger(Analytics::class.java)

    @Volatile
    var isEnabled = false
        private set

    /**
     * Starts analytics with the user's stored opt-in; without one the current choice stays.
     */
    fun init(context: Context, enabled: Boolean = isEnabled) {
        setEnabled(context, enabled)
    }

    fun setEnabled(context: Context, enabled: Boolean) {
        isEnabled = enabled
        logger.debug("Analytics for ${context.packageName} " + if (enabled) "enabled" else "disabled")
    }

    fun track(category: AnalyticsCategory, action: Action, userId: String?) {
        if (isEnabled) {
            logger.info("Analytics event $category/$action for $userId")
        }
    }
}
