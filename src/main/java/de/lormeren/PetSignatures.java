/*
 * Builds newline-joined payloads that start with a domain tag, checks Base64 Ed25519 signatures
 * over them against one embedded public key, and hashes bytes to hex. Callers build the payload
 * with one of the payload methods and pass it with the signature to verifySignature. The class has
 * no state that changes, so its methods can be called in any order.
 */
package de.lormeren;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;

/**
 * Ed25519 signature checks and the payloads they cover. Each payload is a domain tag
 * followed by its fields, joined with newlines.
 */
final class PetSignatures {
    /**
     * Base64 of an X.509 encoded Ed25519 public key, parsed again on every verifySignature call.
     */
    private static final String PUBLIC_KEY = "MCowBQYDK2VwAyEA6w8jzykMNL5R4gzWPewzwI8MVU6/W6mGJ3cgbWSRiOs=";
    private static final String PET_DOMAIN = "lormeren-pet-v1";
    private static final String LEGACY_PET_DOMAIN = "petmod-pet-v1";
    private static final String UPDATE_DOMAIN = "lormeren-update-v1";
    static final String WILDCARD = "*";

    private PetSignatures() {
    }

    static String petPayload(String petId, String owner, String name, String modelHash, String settingsHash) {
        // The domain tag comes first, so a pet payload and an update payload built from the same
        // fields still differ in their bytes.
        return String.join("\n", PET_DOMAIN, petId, owner, name, modelHash, settingsHash);
    }

    static String legacyPetPayload(String petId, String owner, String name, String modelHash, String settingsHash) {
        return String.join("\n", LEGACY_PET_DOMAIN, petId, owner, name, modelHash, settingsHash);
    }

    static String updatePayload(String uuid, String tag, String metaJson) {
        return String.join("\n", UPDATE_DOMAIN, uuid, tag, metaJson);
    }

    static boolean verifySignature(String payload, String signatureB64) {
        try {
            PublicKey key = KeyFactory.getInstance("Ed25519")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY)));
            Signature signature = Signature.getInstance("Ed25519");
            signature.initVerify(key);
            signature.update(payload.getBytes(StandardCharsets.UTF_8));
            // The payload is signed as UTF-8 bytes, so the signer must encode it the same way.
            return signature.verify(Base64.getDecoder().decode(signatureB64));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false; // an invalid signature or bad Base64 counts as unverified
        }
    }

    static String sha256Hex(byte[] data) {
        try {
            // HexFormat.of() writes lowercase hex, for example 64 characters for a 32-byte SHA-256
            // digest.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (GeneralSecurityException e) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
