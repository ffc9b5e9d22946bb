package stubs.server;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the car maker's key server, which the app asks for certificates: a certificate
 * authority whose root signs a key-server (KSS) certificate, the trusted chain the SDK installs,
 * the DKD certificate each enrolment of a user credential gets, and the digital keys (DKs) issued
 * to a DKD. Certificates are X.509, DER, in Base64 as the SDK takes them; a DK is its 16-byte id
 * (hex in lists) followed by the key data, in Base64.
 */
public class KeyServer {
    static final long DAY = 24L * 3600 * 1000;
    final KeyPair root = keyPair();
    final KeyPair kss = keyPair();
    final Map<String, Map<String, String>> dks = new HashMap<>();
    long serial = 1;

    static KeyPair keyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    synchronized String certificate(String subject, PublicKey key, String issuer, PrivateKey signer, long notAfter) {
        try {
            X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name("CN=" + issuer),
                    BigInteger.valueOf(serial++), new Date(System.currentTimeMillis() - DAY), new Date(notAfter),
                    new X500Name("CN=" + subject), key);
            byte[] der = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)).getEncoded();
            return Base64.getEncoder().encodeToString(der);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The trusted chain, leaf first: the KSS certificate, then the self-signed root.
     */
    public String[] rootChain() {
        long notAfter = System.currentTimeMillis() + 3650 * DAY;
        return new String[]{certificate("KSS", kss.getPublic(), "Root CA", root.getPrivate(), notAfter),
                certificate("Root CA", root.getPublic(), "Root CA", root.getPrivate(), notAfter)};
    }

    /**
     * Enrols the credential a binding result names: a DKD certificate for a new device key,
     * its subject derived from the request, signed by the KSS.
     */
    public String enroll(String bindingResult) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(bindingResult.getBytes("UTF-8"));
            String subject = new BigInteger(1, digest).toString(16);
            return certificate(subject, keyPair().getPublic(), "KSS", kss.getPrivate(), System.currentTimeMillis() + 365 * DAY);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Issues a new DK to the DKD whose certificate has this serial number (upper-case hex).
     */
    public synchronized void issueDk(String dkdSerial) {
        byte[] dk = new byte[48];
        new SecureRandom().nextBytes(dk);
        String id = String.format("%032X", new BigInteger(1, Arrays.copyOf(dk, 16)));
        dks.computeIfAbsent(dkdSerial, s -> new LinkedHashMap<>()).put(id, Base64.getEncoder().encodeToString(dk));
    }

    public synchronized ArrayList<String> dkIds(String dkdSerial) {
        return new ArrayList<>(dks.getOrDefault(dkdSerial, Map.of()).keySet());
    }

    /**
     * The DKs with these ids that were issued to the DKD.
     */
    public synchronized ArrayList<String> dks(String dkdSerial, List<String> ids) {
        ArrayList<String> found = new ArrayList<>();
        for (String id : ids) {
            found.add(dks.get(dkdSerial).get(id.toUpperCase()));
        }
        return found;
    }
}
