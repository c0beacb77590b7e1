package com.oblevex.justin.obscured

import au.com.ds.ef.StateEnum
import au.com.ds.ef.StatefulContext
import au.com.ds.ef.call.StateHandler

/**
 * Logs each state a state machine enters (an EasyFlow [StateHandler], see
 * [StateMachineBuilder]'s listener).
 */
class IsoStateListener : StateHandler<StatefulContext> {

    private val logger = LogWriterFactory.getLogger(IsoStateListener::class.java)

    override fun call(state: StateEnum, context: StatefulContext) {
        logger.debug("State machine entered ${state.name()}")
    }
}
