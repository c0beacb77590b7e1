package com.oblevex.justin.obscured

/**
 * The [StateCoordinator] of an opening whose key the reader names in its OPEN command.
 */
class LocalStateCoordinator : StateCoordinator
