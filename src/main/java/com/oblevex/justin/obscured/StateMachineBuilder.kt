package com.oblevex.justin.obscured

import au.com.ds.ef.EasyFlow
import au.com.ds.ef.EventEnum
import au.com.ds.ef.FlowBuilder
import au.com.ds.ef.StateEnum
import au.com.ds.ef.StatefulContext
import au.com.ds.ef.SyncExecutor
import au.com.ds.ef.Transition
import au.com.ds.ef.call.EventHandler
import au.com.ds.ef.call.StateHandler
import au.com.ds.ef.err.LogicViolationError
import java.util.concurrent.ConcurrentHashMap

/**
 * Builds the HCE stack's state machines with EasyFlow, under the names its callers use:
 * `from(state).transitions(on(event).to(state).withSubTransitions(...), ...)`, then a
 * [listener] and `start(context)` with a [FlowContext].
 *
 * The machines run on the caller's thread: an event raised through [FlowContext.dispatch] or
 * `trigger` has moved the machine on when the call returns, as the ISO layer and the protocol
 * read the new state at once. [IsoState]s and [StateEvent]s reach EasyFlow as its StateEnum and
 * EventEnum (a Kotlin enum can't implement their `name()`).
 */
object StateMachineBuilder {

    /**
     * Starts a machine definition whose initial state is [state].
     */
    fun from(state: IsoState): FlowBuilder<StatefulContext> = FlowBuilder.from(FlowState.of(state))

    /**
     * Starts a transition on [event]; `to(state)` completes it.
     */
    fun on(event: StateEvent): To = To(event)

    class To internal constructor(private val event: StateEvent) {

        fun to(state: IsoState): Transition = FlowBuilder.on(FlowEvent.of(event)).to(FlowState.of(state))
    }
}

/**
 * The machine with [transitions] leaving the initial state, running on the caller's thread.
 */
fun FlowBuilder<*>.transitions(vararg transitions: Transition): EasyFlow<StatefulContext> =
    transit<StatefulContext>(*transitions).executor(SyncExecutor())

/**
 * This transition, with [transitions] leaving the state it leads to.
 */
fun Transition.withSubTransitions(vararg transitions: Transition): Transition = transit(*transitions)

/**
 * This transition, with no transitions of its own: those of the state it leads to are defined
 * where that state is the source.
 */
fun Transition.build(): Transition = this

/**
 * Calls [handler] whenever the machine enters a state.
 */
fun <C : StatefulContext> EasyFlow<*>.listener(handler: StateHandler<C>): EasyFlow<C> = whenEnter(handler)

/**
 * Calls [handler] on every transition.
 */
fun <C : StatefulContext> EasyFlow<*>.listener(handler: EventHandler<C>): EasyFlow<C> = whenEvent(handler)

/**
 * Raises [event] on the machine that runs on [context].
 *
 * @throws LogicViolationError when the current state has no transition for [event]
 */
@Throws(LogicViolationError::class)
fun <C : StatefulContext> EasyFlow<C>.trigger(event: StateEvent, context: C) = trigger(FlowEvent.of(event), context)

/**
 * An [IsoState] as EasyFlow holds it: one instance per state ([of]).
 */
internal class FlowState private constructor(val state: IsoState) : StateEnum {
    override fun name(): String = state.toString()

    override fun toString(): String = name()

    companion object {
        private val instances = ConcurrentHashMap<IsoState, FlowState>()

        fun of(state: IsoState): FlowState = instances.getOrPut(state) { FlowState(state) }
    }
}

/**
 * A [StateEvent] as EasyFlow raises it: one instance per event ([of]), as EasyFlow tells events
 * apart by identity.
 */
internal class FlowEvent private constructor(val event: StateEvent) : EventEnum {
    override fun name(): String = event.toString()

    override fun toString(): String = name()

    companion object {
        private val instances = ConcurrentHashMap<StateEvent, FlowEvent>()

        fun of(event: StateEvent): FlowEvent = instances.getOrPut(event) { FlowEvent(event) }
    }
}
