// Stand-in for Facebook Conceal's Entity (Conceal's native library cannot load on a desktop JVM): the name cipher text is bound to.
package com.facebook.crypto;

import java.nio.charset.StandardCharsets;

/**
 * Names what is encrypted. Its bytes are authenticated together with the cipher text, so data
 * only decrypts under the entity it was encrypted with.
 */
public class Entity {

    private final String name;

    public Entity(String name) {
        this.name = name;
    }

    /**
     * The name in UTF-16 (big endian with a byte order mark).
     */
    public byte[] getBytes() {
        return name.getBytes(StandardCharsets.UTF_16);
    }
}
