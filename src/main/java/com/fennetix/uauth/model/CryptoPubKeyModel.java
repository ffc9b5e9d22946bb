/*
 * Holds a public key as an opaque TLV blob and turns it into a PEM string on demand. getPublicKey
 * parses the outer TLV, takes its DATA entry as a nested TLV and reads FORMAT and RAW from it. It
 * then either wraps RAW directly as PEM, or parses RAW as a third TLV of EC coordinates and a
 * curve size and rebuilds the key through the platform EC KeyFactory. A missing DATA or RAW entry
 * gives null rather than an exception. The Gson adapter writes the base fields plus the Base64
 * blob as one JSON object embedded as a string.
 */
package com.fennetix.uauth.model;

import app.telteno.ByteUtils;
import sdk.support.security.ec.EcCurves;

import android.util.Base64;

import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.util.Map;

@com.google.gson.annotations.JsonAdapter(CryptoPubKeyModel.JsonAdapter.class)
public class CryptoPubKeyModel extends AttestablePubKeyModel {
    /**
     * The TLV blob is stored as given, with no copy, and getPublicKey parses it again on every
     * call.
     */
    public byte[] data;

    /**
     * These are the keys of the maps that parseTlv returns. Because they are shorts, get autoboxes
     * them to Short and matches the Map<Short, Object> keys; an int constant would box to Integer
     * and never match.
     */
    public static class TAG {
        public static final short ATTKEY_NAME = 0xA1;
        public static final short KEY_PURPOSE = 0xA5;
        public static final short FORMAT = (short) 0xC0;
        public static final short DEVICE_ID = (short) 0xC3;
        public static final short RAW = (short) 0xC4;
        public static final short ECC_X = (short) 0xAD;
        public static final short ECC_Y = (short) 0xAE;
        public static final short ECC_CURVE = (short) 0xAF;
        public static final short DATA = (short) 0xE0;
        public static final short SIGN = (short) 0xE1;
        public static final short AUTHEN_TYPE = (short) 0xF1;
    }

    public static class KEY_ALGORITHM {
        public static final short RSA = 0;
        public static final short ECC = 1;
    }

    /**
     * Only a FORMAT value of 0 selects the ASN.1 branch; any other value, for example 1, is
     * treated as the coordinate TLV.
     */
    public static final int FORMAT_ASN1 = 0;

    /**
     * The superclass enforces the attestation-name rule before data is stored; the blob itself is
     * not checked here, so a malformed one shows up only when getPublicKey runs.
     */
    public CryptoPubKeyModel(String keyName, KeyType keyType, String attKeyName, byte[] data) throws InvalidKeyException {
        super(keyName, keyType, attKeyName);
        this.data = data;
    }

    @Override
    public String getPublicKey() {

        byte[] dataValue = data;
        if(dataValue == null) {
            return null;
        }

        // Only the DATA entry of the outer level is used; other tags in the blob are ignored.
        Map<Short, Object> dataVal = ByteUtils.parseTlv(dataValue);
        byte[] keyVal = (byte[])dataVal.get(TAG.DATA);
        if(keyVal == null) {
            return null;
        }

        Map<Short, Object> cryptoPubKey = ByteUtils.parseTlv(keyVal);
        // FORMAT is unboxed to int and RAW is cast to byte[], so these entries must hold those
        // types.
        int format = (int)cryptoPubKey.get(TAG.FORMAT);
        byte[] publicKey = (byte[])cryptoPubKey.get(TAG.RAW);
        if(publicKey == null) {
            return null;
        }

        if(format == FORMAT_ASN1) {
            return parseASN1PubKey(publicKey);
        } else {
            return parseTLVPubKey(publicKey);
        }

    }

    public byte[] getData() {
        return data;
    }

    /**
     * The bytes are wrapped unchanged in PEM markers. Base64.DEFAULT breaks lines and ends with a
     * newline, which is why no newline is added before the END marker.
     */
    private String parseASN1PubKey(byte[] keyVal) {
        return "-----BEGIN PUBLIC KEY-----\n"
                + Base64.encodeToString(keyVal, Base64.DEFAULT)
                + "-----END PUBLIC KEY-----";
    }

    /**
     * RAW must be a TLV holding ECC_X, ECC_Y and ECC_CURVE; ECC_CURVE is unboxed before the
     * coordinates are checked. The result is null when either coordinate is missing or the curve
     * size is unsupported.
     */
    private String parseTLVPubKey(byte[] keyVal) {
        String publicKey = null;
        Map<Short, Object> keyModel = ByteUtils.parseTlv(keyVal);
        byte[] xKeyVal = (byte[])keyModel.get(TAG.ECC_X);
        byte[] yKeyVal = (byte[])keyModel.get(TAG.ECC_Y);
        int curve = (int)keyModel.get(TAG.ECC_CURVE);
        if (xKeyVal != null && yKeyVal != null) {
            // Coordinate bytes are unsigned big-endian, so a leading byte of 0x80 or more stays
            // positive.
            BigInteger x = new BigInteger(1, xKeyVal);
            BigInteger y = new BigInteger(1, yKeyVal);
            ECPoint ecPoint = new ECPoint(x, y);
            KeyFactory generator;
            try {
                generator = KeyFactory.getInstance("EC");
                // For example, curve 256 maps to EcCurves.P256, while 255 gives null and the
                // method returns null.
                ECParameterSpec ecParameterSpec = getECParameterSpec(curve);
                if (ecParameterSpec == null) {
                    return publicKey;
                }
                ECPublicKeySpec ecPublicKeySpec = new ECPublicKeySpec(ecPoint, ecParameterSpec);
                // Returns PEM of the key's X.509 encoding, as the ASN.1 branch does.
                publicKey = parseASN1PubKey(generator.generatePublic(ecPublicKeySpec).getEncoded());
            } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
                // Exceptions from the EC key factory are swallowed, so publicKey stays null.
                ;
            }
        }
        return publicKey;
    }

    /**
     * Maps a curve size in bits to an EcCurves parameter set; any size other than the five listed
     * gives null.
     */
    private ECParameterSpec getECParameterSpec(int curve) {
        switch (curve) {
            case 384:
                return EcCurves.P384;
            case 521:
                return EcCurves.P521;
            case 192:
                return EcCurves.P192;
            case 224:
                return EcCurves.P224;
            case 256:
                return EcCurves.P256;
            default:
                return null;
        }
    }

    public static class JsonAdapter extends TypeAdapter<CryptoPubKeyModel> {
        /**
         * Builds a JsonObject with keyType as its numeric value and data as Base64, then writes
         * the object's text as one JSON string value, so the enclosing JSON holds an escaped
         * string, not a nested object. attKeyName is left out when null, and data must be non-null
         * here.
         */
        @Override
        public void write(JsonWriter writer, CryptoPubKeyModel model) throws IOException {
            JsonObject object = new JsonObject();
            object.addProperty("version", model.getVersion());
            object.addProperty("keyName", model.getKeyName());
            object.addProperty("keyType", model.getKeyType().value());
            if (model.getAttKeyName() != null) {
                object.addProperty("attKeyName", model.getAttKeyName());
            }
            object.addProperty("data", Base64.encodeToString(model.getData(), Base64.DEFAULT));
            writer.value(object.toString());
        }

        @Override
        public CryptoPubKeyModel read(JsonReader in) {
            return null;
        }
    }
}
