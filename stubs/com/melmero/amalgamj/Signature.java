// Small replacement of the maker's chain library (com.melmero.amalgamj), written from the app's callers.
package com.melmero.amalgamj;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

// An Ed25519 signature of a message's UTF-8 bytes; text form: base64url without padding (86 characters).
public class Signature {
    private final byte[] mBytes;

    private Signature(byte[] bytes) {
        mBytes = bytes;
    }

    public static Signature sign(String message, PrivateKey key) throws GeneralSecurityException {
        java.security.Signature signer = java.security.Signature.getInstance("Ed25519", Amalgam.PROVIDER);
        signer.initSign(key.keyPair.getPrivate());
        signer.update(message.getBytes(StandardCharsets.UTF_8));
        return new Signature(signer.sign());
    }

    // True when signatureText is a signature of message by the key whose text form is publicKeyText; false on any bad input.
    public static boolean verify(String message, String signatureText, String publicKeyText) {
        try {
            java.security.Signature verifier = java.security.Signature.getInstance("Ed25519", Amalgam.PROVIDER);
            verifier.initVerify(PublicKey.fromString(publicKeyText).key);
            verifier.update(message.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getUrlDecoder().decode(signatureText));
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public String toString() {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(mBytes);
    }
}
