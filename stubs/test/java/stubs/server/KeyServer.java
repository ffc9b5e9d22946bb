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
import java.util.Base64;
import java.util.Date;

/**
 * Stand-in for the car maker's key server, which the app asks for certificates: a certificate
 * authority whose root signs a key-server (KSS) certificate, the trusted chain the SDK installs,
 * and the DKD certificate each enrolment of a user credential gets. Certificates are X.509, DER,
 * in Base64 as the SDK takes them.
 */
public class KeyServer {
    static final long DAY = 24L * 3600 * 1000;
    final KeyPair root = keyPair();
    final KeyPair kss = keyPair();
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
}
