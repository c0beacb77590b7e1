package com.oblevex.justin.models

import com.oblevex.justin.models.user.Credential

/**
 * Outcome of an activation code check; credentialOptional defaults to null when omitted.
 */
data class ActivationCode(
    /**
     * isValid: True if the activation code is a valid one
     */
    val isValid: Boolean,
    /**
     * The recognized credential, if the code was valid
     */
    val credentialOptional: Credential? = null
)
