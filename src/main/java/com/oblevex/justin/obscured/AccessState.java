package com.oblevex.justin.obscured;

import au.com.ds.ef.StateEnum;

/**
 * The states of the legacy lock exchange ({@link BleAccessProcess}). Java, because the state
 * machine's StateEnum asks for the name() that a Java enum has and a Kotlin enum cannot declare.
 */
public enum AccessState implements StateEnum {
    IDLE,
    ENABLE_INDICATION,
    WRITE_IDD_AND_AT,
    READ_RANDOM_NONCE,
    WRITE_SIGNED_RANDOM,
    PROCESS_OK;

    public String label() {
        return name();
    }
}
