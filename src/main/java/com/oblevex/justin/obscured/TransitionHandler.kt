package com.oblevex.justin.obscured

import au.com.ds.ef.EventEnum
import au.com.ds.ef.StateEnum
import au.com.ds.ef.StatefulContext
import au.com.ds.ef.call.EventHandler

/**
 * Logs each transition a state machine makes (an EasyFlow [EventHandler], see
 * [StateMachineBuilder]'s listener).
 */
class TransitionHandler<C : StatefulContext> : EventHandler<C> {

    private val logger = LogWriterFactory.getLogger(TransitionHandler::class.java)

    override fun call(event: EventEnum, from: StateEnum, to: StateEnum, context: C) {
        logger.debug("State machine: ${event.name()} moves ${from.name()} to ${to.name()}")
    }
}
