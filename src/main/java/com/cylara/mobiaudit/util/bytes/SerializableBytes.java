/*
 * Wraps a byte array in a Serializable holder; the constructor stores the given array in the
 * public data field without copying it.
 */
package com.cylara.mobiaudit.util.bytes;

import java.io.Serializable;

public class SerializableBytes implements Serializable {
    private static final long serialVersionUID = -8483859843874771619L;
    public byte[] data;

    public SerializableBytes() {

    }

    public SerializableBytes(final byte[] data) {
        super();
        this.data = data;
    }
}
