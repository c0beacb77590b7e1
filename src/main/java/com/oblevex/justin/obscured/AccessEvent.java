package com.oblevex.justin.obscured;

import au.com.ds.ef.EventEnum;

/**
 * The events that move the legacy lock exchange ({@link BleAccessProcess}) on. Java for the same
 * reason as {@link AccessState}.
 */
public enum AccessEvent implements EventEnum {
    enableIndication,
    writeIddAndAt,
    writeIddAndAtAck,
    writeRandomSigned,
    writeRandomSignedAck,
    unexpectedResponse,
    disconnect
}
