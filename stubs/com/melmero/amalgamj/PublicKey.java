// Small replacement of the maker's chain library (com.melmero.amalgamj), written from the app's callers.
package com.melmero.amalgamj;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

// Text form: "AML" + the raw 32-byte Ed25519 public key in base64url without padding (46 characters).
public class PublicKey {
    static final String PREFIX = "AML";
    // X.509 header of an Ed25519 public key; the raw 32 bytes follow it
    private static final byte[] X509_HEADER = {0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00};

    final java.security.PublicKey key;

    PublicKey(java.security.PublicKey key) {
        this.key = key;
    }

    static PublicKey fromString(String text) throws GeneralSecurityException {
        if (text == null || !text.startsWith(PREFIX)) {
            throw new GeneralSecurityException("Not a public key");
        }
        byte[] raw = Base64.getUrlDecoder().decode(text.substring(PREFIX.length()));
        if (raw.length != 32) {
            throw new GeneralSecurityException("Wrong public key length");
        }
        byte[] encoded = Arrays.copyOf(X509_HEADER, X509_HEADER.length + 32);
        System.arraycopy(raw, 0, encoded, X509_HEADER.length, 32);
        return new PublicKey(KeyFactory.getInstance("Ed25519", Amalgam.PROVIDER).generatePublic(new X509EncodedKeySpec(encoded)));
    }

    @Override
    public String toString() {
        byte[] encoded = key.getEncoded();
        byte[] raw = Arrays.copyOfRange(encoded, encoded.length - 32, encoded.length);
        return PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
    }
}
