/*
 * An exception that carries an IsoState, a StateEvent and a FlowContext, with the operation string
 * as its message and the wrapped exception as its cause.
 */
package com.oblevex.justinmobile.obscured;

import com.oblevex.justin.obscured.StateEvent;
import com.oblevex.justin.obscured.IsoState;
import com.oblevex.justin.obscured.FlowContext;

public class TransactionException extends Exception {

    public IsoState session;
    public StateEvent device;
    public FlowContext response;

    public TransactionException(IsoState session, StateEvent device, Exception actual, String operation, FlowContext response) {
        super(operation, actual);
        this.session = session;
        this.device = device;
        this.response = response;
    }


    public StateEvent getDevice() {
        return device;
    }

    public IsoState getSession() {
        return session;
    }

    /**
     * The cast is unchecked: the caller picks C, and a mismatch surfaces as a ClassCastException
     * where the result is assigned, not here.
     */
    @SuppressWarnings("unchecked")
    public <C extends FlowContext> C getResponse() {
        return (C)response;
    }


}
