package com.oblevex.justin.obscured

import com.oblevex.justin.models.Environment

/**
 * Provides the [Environment] to use.
 */
interface EnvironmentProvider {
    /**
     * Get the JustIN environment to use.
     *
     * @return the JustIN environment to use.
     */
    val environment: Environment
}
