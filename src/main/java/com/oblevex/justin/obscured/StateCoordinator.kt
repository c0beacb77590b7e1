package com.oblevex.justin.obscured

/**
 * Decides where [JustinProtocolManager] takes its key from: with a [LocalStateCoordinator] the
 * reader names the key in its OPEN command; with any other, the key is fetched when the
 * protocol starts.
 */
interface StateCoordinator
