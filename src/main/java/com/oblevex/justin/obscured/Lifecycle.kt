/*
 * Declares Lifecycle as a Startable with no members of its own.
 */
package com.oblevex.justin.obscured

interface Lifecycle: Startable
