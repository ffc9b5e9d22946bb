/*
 * Models a public key delivered as Base64 text that wraps a TLV blob. The blob's DATA entry is a
 * nested TLV whose RAW entry is a DER X.509 certificate. getPublicKey unwraps these layers using
 * the tag numbers from CryptoPubKeyModel and returns the certificate's public key as PEM. It
 * returns null when a layer is missing or the certificate does not parse. The Gson adapter writes
 * the text as stored.
 */
package com.fennetix.uauth.model;

import app.auth.common.util.log.Logger;
import app.telteno.ByteUtils;

import android.util.Base64;

import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Map;

@com.google.gson.annotations.JsonAdapter(KeymasterLegacyPubKeyModel.JsonAdapter.class)
public class KeymasterLegacyPubKeyModel extends AttestablePubKeyModel {
    public static final String TAG = "KeymasterLegacyPubKeyModel";

    /**
     * The Base64 text is decoded again on every getPublicKey call and is never checked by the
     * object itself.
     */
    public String data;
    public short keyAlgorithm;

    /**
     * keyType and attKeyName are chosen by the caller, so a TELTENO_AUTHK type needs a non-null
     * attKeyName or the superclass throws.
     */
    public KeymasterLegacyPubKeyModel(String keyName,
                               KeyType keyType,
                               String attKeyName,
                               String data,
                               short keyAlgorithm) throws InvalidKeyException {
        super(keyName, keyType, attKeyName);
        this.data = data;
        this.keyAlgorithm = keyAlgorithm;
    }

    @Override
    public String getPublicKey() {
        if (data == null) {
            return null;
        }

        byte[] resp = Base64.decode(data, Base64.DEFAULT);
        if (resp == null) {
            return null;
        }

        // The tag layout matches CryptoPubKeyModel, but no FORMAT entry is read: RAW is always
        // parsed as a certificate, never as EC coordinates.
        Map<Short, Object> keyModelMap = ByteUtils.parseTlv( resp );
        byte[] keyModel = (byte[])keyModelMap.get( CryptoPubKeyModel.TAG.DATA );
        if (keyModel == null) {
            return null;
        }

        byte[] cert = (byte[])ByteUtils.parseTlv( keyModel ).get( CryptoPubKeyModel.TAG.RAW );
        if (cert == null) {
            return null;
        }
        CertificateFactory fact;
        try {
            fact = CertificateFactory.getInstance( "X.509" );
            Certificate leafCert = fact.generateCertificate(new ByteArrayInputStream( cert ) );
            byte[] publicKeyDer = leafCert.getPublicKey().getEncoded();
            // Same PEM shape as the other models, since Base64.DEFAULT output already ends in a
            // newline before the END marker.
            return "-----BEGIN PUBLIC KEY-----\n"
                    + Base64.encodeToString(publicKeyDer, Base64.DEFAULT)
                    + "-----END PUBLIC KEY-----";
        } catch (CertificateException e) {
            Logger.e(TAG, "invalid certificate" + e.getMessage());
        }
        // Reached when certificate parsing fails; the exception is logged.
        return null;
    }

    public String getData() {
        return data;
    }

    public short getKeyAlgorithm() {
        return keyAlgorithm;
    }

    public static class JsonAdapter extends TypeAdapter<KeymasterLegacyPubKeyModel> {
        @Override
        public void write(JsonWriter writer, KeymasterLegacyPubKeyModel model) throws IOException {
            JsonObject object = new JsonObject();
            object.addProperty("version", model.getVersion());
            object.addProperty("keyName", model.getKeyName());
            object.addProperty("keyType", model.getKeyType().value());
            if (model.getAttKeyName() != null) {
                object.addProperty("attKeyName", model.getAttKeyName());
            }
            // data is already Base64 text, so it is written unchanged; CryptoPubKeyModel instead
            // encodes its bytes at this step.
            object.addProperty("data", model.getData());
            object.addProperty("keyAlgorithm", model.getKeyAlgorithm());
            writer.value(object.toString());
        }

        @Override
        public KeymasterLegacyPubKeyModel read(JsonReader in) {
            return null;
        }
    }
}
