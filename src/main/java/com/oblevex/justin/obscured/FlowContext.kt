package com.oblevex.justin.obscured

import au.com.ds.ef.StatefulContext
import au.com.ds.ef.err.LogicViolationError

/**
 * What a state machine built with [StateMachineBuilder] runs on (EasyFlow's [StatefulContext]):
 * it holds the current state, and events are raised through it.
 */
open class FlowContext : StatefulContext() {

    /**
     * The current state; null until the machine is started on this context.
     */
    fun currentState(): IsoState? = (state as? FlowState)?.state

    /**
     * Puts the machine in [state] without a transition.
     */
    fun setState(state: IsoState) = setState(FlowState.of(state))

    /**
     * Raises [event]: the machine has moved on when this returns.
     *
     * @throws LogicViolationError when the current state has no transition for [event]
     */
    @Throws(LogicViolationError::class)
    fun dispatch(event: StateEvent) = trigger(FlowEvent.of(event))
}
