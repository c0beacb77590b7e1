/*
 * Runs the base application start-up unchanged, because onCreate only delegates to super.
 */
package com.oblevex.justin

class SaltoProductionApplication : SaltoBaseApplication() {
    override fun onCreate() {
        super.onCreate()
    }
}
