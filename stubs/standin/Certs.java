// Stand-in for the sip-chat server's certificate authority: issues TLS client certificates
// (EC P-256, PEM) for the `tls` request of standin.ChatServer, built with BouncyCastle.
package standin;

import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

final class Certs {
    static final SecureRandom RANDOM = new SecureRandom();
    static final long DAY = 24 * 3600 * 1000L;

    final X500Name caName = new X500Name("CN=Stand-in SIP CA");
    final KeyPair caKeys;
    final String caPem;

    Certs() throws Exception {
        caKeys = keys();
        JcaX509v3CertificateBuilder b = builder(caName, caKeys, 3650);
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        caPem = pem("CERTIFICATE", sign(b, caKeys.getPrivate()).getEncoded());
    }

    /** {certificate PEM, PKCS#8 private key PEM} for the SIP number, signed by this CA. */
    synchronized String[] issue(String number) throws Exception {
        KeyPair pair = keys();
        JcaX509v3CertificateBuilder b = builder(new X500Name("CN=" + number), pair, 365);
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
        b.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_clientAuth));
        return new String[]{pem("CERTIFICATE", sign(b, caKeys.getPrivate()).getEncoded()),
                pem("PRIVATE KEY", pair.getPrivate().getEncoded())};
    }

    JcaX509v3CertificateBuilder builder(X500Name subject, KeyPair pair, int days) {
        long now = System.currentTimeMillis();
        return new JcaX509v3CertificateBuilder(caName, new BigInteger(64, RANDOM).add(BigInteger.ONE),
                new Date(now - DAY), new Date(now + days * DAY), subject, pair.getPublic());
    }

    static X509CertificateHolder sign(JcaX509v3CertificateBuilder b, PrivateKey key) throws Exception {
        return b.build(new JcaContentSignerBuilder("SHA256withECDSA").build(key));
    }

    static KeyPair keys() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(256, RANDOM);
        return g.generateKeyPair();
    }

    static String pem(String type, byte[] der) throws Exception {
        StringWriter out = new StringWriter();
        try (PemWriter w = new PemWriter(out)) { w.writeObject(new PemObject(type, der)); }
        return out.toString();
    }
}
