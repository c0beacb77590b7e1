package com.oblevex.justin.obscured

/**
 * An event that moves one of the HCE stack's state machines ([StateMachineBuilder]).
 */
interface StateEvent
