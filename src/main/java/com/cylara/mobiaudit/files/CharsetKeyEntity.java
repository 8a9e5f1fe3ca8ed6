/*
 * Supplies an Entity whose getBytes returns its name encoded as UTF-16LE or UTF-16BE instead of
 * the base class's bytes; the constructor rejects null or any other charset with a
 * RuntimeException.
 */
package com.cylara.mobiaudit.files;

import com.facebook.crypto.Entity;
import com.google.common.primitives.Bytes;

import java.nio.charset.Charset;

/**
 * Entity whose bytes are its name encoded in the given UTF-16 charset.
 */
public class CharsetKeyEntity extends Entity {
    private final byte[] keyBytes;

    public CharsetKeyEntity(final String value, final String charset) {
        super(value);
        if (charset == null || (!"UTF-16LE".equals(charset) && !"UTF-16BE".equals(charset))) {
            throw new RuntimeException("Only UTF-16LE and UTF-16BE are supported");
        }
        // These explicit-endian charsets add no byte-order mark, so "MobiAudit Data" (14
        // characters) gives 28 bytes in either order.
        final byte[] charsetValue = value.getBytes(Charset.forName(charset));
        byte[] prefix;
        byte[] suffix;
        if ("UTF-16BE".equals(charset)) {
            prefix = new byte[] {};
            suffix = charsetValue;
            this.keyBytes = Bytes.concat(prefix, suffix);
        } else if ("UTF-16LE".equals(charset)) {
            prefix = new byte[] {};
            suffix = charsetValue;
            this.keyBytes = Bytes.concat(prefix, suffix);
        } else {
            this.keyBytes = null;
        }
    }

    @Override
    public byte[] getBytes() {
        return this.keyBytes;
    }

}
