// Small replacement of the maker's chain library (com.melmero.amalgamj), written from the app's callers.
package com.melmero.amalgamj;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;

public final class Amalgam {
    static final String PROVIDER = "SunEC";

    private Amalgam() {
    }

    /**
     * Derives the key of a role ("auth", "access", "owner", "active", "posting", "memo") from a name and a
     * password: the same three inputs always give the same Ed25519 key pair, seeded with SHA-256(name + role + password).
     * The JDK's own provider is named, since others (Conscrypt under Robolectric) draw the key from their own randomness.
     */
    public static PrivateKey generateKey(String name, String password, String role) {
        try {
            byte[] seed = MessageDigest.getInstance("SHA-256")
                    .digest((name + role + password).getBytes(StandardCharsets.UTF_8));
            KeyPairGenerator generator = KeyPairGenerator.getInstance("Ed25519", PROVIDER);
            generator.initialize(255, new SeededRandom(seed));
            return new PrivateKey(generator.generateKeyPair());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // Hands out the seed, then SHA-256 of the previous block, so the key generator draws the same bytes each time.
    private static class SeededRandom extends SecureRandom {
        private byte[] mBlock;
        private int mPos;

        SeededRandom(byte[] seed) {
            mBlock = seed;
        }

        @Override
        public synchronized void nextBytes(byte[] bytes) {
            for (int i = 0; i < bytes.length; i++) {
                if (mPos == mBlock.length) {
                    try {
                        mBlock = MessageDigest.getInstance("SHA-256").digest(mBlock);
                    } catch (GeneralSecurityException e) {
                        throw new IllegalStateException(e);
                    }
                    mPos = 0;
                }
                bytes[i] = mBlock[mPos++];
            }
        }
    }
}
