/*
 * Models a keymaster public key backed by an X.509 certificate chain. The main constructor checks
 * that each certificate is signed by the next and that the last one is self-signed. It then stores
 * every certificate as Base64 DER text in the same order, and getPublicKey later decodes only the
 * first entry and returns its key as PEM. The name-only constructor and the shared Stub instance
 * instead hold a one-entry chain containing an empty string. The Gson adapter writes the base
 * fields, the certificate array and the algorithm code as one JSON object embedded as a string.
 */
package com.fennetix.uauth.model;

import app.auth.common.util.log.Logger;

import android.util.Base64;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import lombok.SneakyThrows;

@com.google.gson.annotations.JsonAdapter(Keymaster3PubKeyModel.JsonAdapter.class)
public class Keymaster3PubKeyModel extends AttestablePubKeyModel {
    public static final String TAG = "Keymaster3PubKeyModel";

    /**
     * Each entry is the Base64.DEFAULT text of one DER certificate, with index 0 the leaf; neither
     * constructor leaves this null.
     */
    public String[] certs;
    /**
     * The value is stored as given and not interpreted in this class; it stays 0 after the
     * name-only constructor.
     */
    public short keyAlgorithm;

    /**
     * For a chain [leaf, intermediate, root], this checks the leaf against the intermediate's key,
     * the intermediate against the root's key, and the root against its own key. The first failure
     * returns false, and only the pairwise checks log the failing index.
     */
    private boolean verifyCertificateChain(Certificate[] certChain) {
        for (int i = 0; i < certChain.length - 1; i++) {
            try {
                certChain[i].verify(certChain[i + 1].getPublicKey());
            } catch (Exception e) {
                Logger.e(TAG, "Cert " + i + " verify failed: " + e);
                return false;
            }
        }
        try {
            certChain[certChain.length - 1].verify(certChain[certChain.length - 1].getPublicKey());
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    @SneakyThrows
    public Keymaster3PubKeyModel(
            String keyName,
            Certificate[] certChain,
            short keyAlgorithm) throws InvalidKeyException {
        // A KM3 key with a null attestation name never trips the superclass check.
        super(keyName, KeyType.KM3, null);
        if (certChain == null || !verifyCertificateChain(certChain)) {
            Logger.e(TAG, "invalid cert chain");
            throw new CertificateException("cert chain not verifiable");
        }
        certs = new String[certChain.length];
        for (int i = 0; i < certs.length; i++) {
            try {
                // Encoding follows chain order, so certs[0] is the leaf that getPublicKey reads.
                certs[i] = Base64.encodeToString(certChain[i].getEncoded(), Base64.DEFAULT);
            } catch (CertificateEncodingException e) {
                Logger.e(TAG, "invalid encoding for certificate " + e.getMessage());
                throw e;
            }
        }
        this.keyAlgorithm = keyAlgorithm;
    }

    public Keymaster3PubKeyModel(String keyName) throws InvalidKeyException {
        // KM3 keys need no attestation key
        super(keyName, KeyType.KM3, null);
        // The single empty entry keeps the array non-empty, so getPublicKey passes its length
        // check and goes on to decode the empty string.
        certs = new String[]{""};
    }

    public String[] getCertificateChain() {
        return this.certs;
    }

    @Override
    public String getPublicKey() {
        if (certs == null || certs.length == 0) {
            return null;
        }

        try {
            CertificateFactory fact = CertificateFactory.getInstance("X.509");
            // The chain is leaf first (the last entry is the self-signed root), so the leaf is the
            // first entry.
            byte[] leafCertDer = Base64.decode(certs[0], Base64.DEFAULT);
            Certificate leafCert = fact.generateCertificate(new ByteArrayInputStream(leafCertDer));

            byte[] publicKeyDer = leafCert.getPublicKey().getEncoded();
            return "-----BEGIN PUBLIC KEY-----\n"
                    + Base64.encodeToString(publicKeyDer, Base64.DEFAULT)
                    + "-----END PUBLIC KEY-----";
        } catch (CertificateException e) {
            // A parse failure is logged and turned into null instead of propagating.
            Logger.e(TAG, "invalid certificate" + e.getMessage());
            return null;
        }
    }

    public short getKeyAlgorithm() {
        return keyAlgorithm;
    }

    /**
     * The certificates go out as a JSON array in chain order, and the whole object is then written
     * as a single string value.
     */
    public static class JsonAdapter extends TypeAdapter<Keymaster3PubKeyModel> {
        @Override
        public void write(JsonWriter writer, Keymaster3PubKeyModel model) throws IOException {
            JsonObject object = new JsonObject();
            object.addProperty("version", model.getVersion());
            object.addProperty("keyName", model.getKeyName());
            object.addProperty("keyType", model.getKeyType().value());
            if (model.getAttKeyName() != null) {
                object.addProperty("attKeyName", model.getAttKeyName());
            }
            JsonArray certChain = new JsonArray();
            for (String cert : model.getCertificateChain()) {
                certChain.add(cert);
            }
            object.add("certs", certChain);
            object.addProperty("keyAlgorithm", model.getKeyAlgorithm());
            writer.value(object.toString());
        }

        @Override
        public Keymaster3PubKeyModel read(JsonReader in) {
            return null;
        }
    }

    /**
     * One shared instance, built by the name-only constructor with the key name "stub"; its fields
     * are public, so a write to them is seen by every user.
     */
    public static final Keymaster3PubKeyModel Stub;
    static {
        Keymaster3PubKeyModel obj = null;
        try {
            obj = new Keymaster3PubKeyModel("stub");
        } catch (InvalidKeyException e) {
            // The superclass throws only for TELTENO_AUTHK, so this branch cannot run for a KM3
            // key.
            throw new RuntimeException("Invalid stub key");
        }
        Stub = obj;
    }
}
