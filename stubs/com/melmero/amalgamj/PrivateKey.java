// Small replacement of the maker's chain library (com.melmero.amalgamj), written from the app's callers.
package com.melmero.amalgamj;

import java.security.KeyPair;

// A role key made by Amalgam.generateKey; Signature.sign signs with it.
public class PrivateKey {
    final KeyPair keyPair;

    PrivateKey(KeyPair keyPair) {
        this.keyPair = keyPair;
    }

    public PublicKey toPublicKey() {
        return new PublicKey(keyPair.getPublic());
    }
}
