package com.oblevex.justinmobile.obscured;

import com.oblevex.justin.obscured.Device2;
import com.oblevex.justin.obscured.IsoState;
import com.oblevex.justin.obscured.Response;

public class TransactionException extends Exception {

    public IsoState session;
    public Device2 device;
    public Response response;

    /**
     * Operation becomes the message and actual the cause.
     */
    public TransactionException(IsoState session, Device2 device, Exception actual, String operation, Response response) {
        super(operation, actual);
        this.session = session;
        this.device = device;
        this.response = response;
    }


    public Device2 getDevice() {
        return device;
    }

    public IsoState getSession() {
        return session;
    }

    @SuppressWarnings("unchecked")
    public <C extends Response> C getResponse() {
        return (C)response;
    }


}
