/*
 * Creates test key material at class load: two 2048-bit RSA key pairs, a self-signed CA
 * certificate and a host certificate signed with the CA key. Certificates are assembled by hand
 * from Bouncy Castle ASN.1 pieces and parsed back through the JDK CertificateFactory. The helpers
 * write PKCS12 files into a caller's directory and set or clear the javax.net.ssl trust store
 * properties, which are process-wide until cleared.
 */
package com.dorlera.security;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;

/**
 * Test key material: a test CA, a Hub client certificate it issued, and PKCS12 stores holding them.
 */
public final class TestPki {

    public static final String CA_DN = "CN=Example Corp Test Certificate Authority";
    public static final String HOST_DN = "CN=tstvuehubclient";
    public static final String PASSWORD = "secret";
    public static final String ALIAS = "vuehubclient";

    /**
     * Seeded with the clock so serials differ between runs, and each certificate takes the next
     * value; it is declared before the certificates because static fields initialize in textual
     * order and certificate() reads it.
     */
    private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());

    public static final KeyPair CA_KEYS = keyPair();
    public static final KeyPair HOST_KEYS = keyPair();
    /**
     * CA names the CA as both subject and issuer, which makes certificate() mark it as a CA; HOST
     * carries the host key but is signed with the CA key.
     */
    public static final X509Certificate CA = certificate(CA_DN, CA_DN, CA_KEYS.getPublic(), CA_KEYS.getPrivate());
    public static final X509Certificate HOST = certificate(HOST_DN, CA_DN, HOST_KEYS.getPublic(), CA_KEYS.getPrivate());

    private TestPki() {
    }

    public static KeyPair keyPair() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            return g.generateKeyPair();
        } catch (Exception ex) {
            // Checked exceptions are wrapped so the method can initialize static fields.
            throw new IllegalStateException(ex);
        }
    }

    /** A certificate of the subject's key, signed with the issuer's key; a CA certificate where subject and issuer are one. */
    public static X509Certificate certificate(String subject, String issuer, PublicKey key, PrivateKey signer) {
        try {
            // The same identifier goes into the signed body and into the outer certificate, and
            // the two must agree.
            AlgorithmIdentifier algorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
            V3TBSCertificateGenerator g = new V3TBSCertificateGenerator();
            g.setSerialNumber(new ASN1Integer(BigInteger.valueOf(SERIAL.incrementAndGet())));
            g.setSignature(algorithm);
            g.setIssuer(new X500Name(issuer));
            g.setSubject(new X500Name(subject));
            // Valid from 60000 ms (one minute) before now to 86400000 ms (one day) after.
            g.setStartDate(new Time(new Date(System.currentTimeMillis() - 60000L)));
            g.setEndDate(new Time(new Date(System.currentTimeMillis() + 86400000L)));
            g.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(key.getEncoded()));
            if (subject.equals(issuer)) {
                // Only a self-signed certificate gets the CA flag, in a critical basic constraints
                // extension.
                g.setExtensions(new Extensions(new Extension(Extension.basicConstraints, true, new BasicConstraints(true).getEncoded())));
            }
            TBSCertificate tbs = g.generateTBSCertificate();
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initSign(signer);
            // The signature covers the DER encoding of the body alone.
            s.update(tbs.getEncoded(ASN1Encoding.DER));
            ASN1EncodableVector v = new ASN1EncodableVector();
            v.add(tbs);
            v.add(algorithm);
            v.add(new DERBitString(s.sign()));
            // The outer sequence of body, algorithm and signature bits is the X.509 certificate
            // layout, which CertificateFactory then parses into a JDK certificate.
            byte[] der = new DERSequence(v).getEncoded(ASN1Encoding.DER);
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** A PKCS12 store holding the host's key under {@link #ALIAS}, protected by {@link #PASSWORD}. */
    public static File hostKeyStore(File dir) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // A key store must be loaded before entries can be added; null input creates an empty one.
        ks.load(null, null);
        // The chain runs from the host certificate to the CA; the key entry and the file share
        // PASSWORD.
        ks.setKeyEntry(ALIAS, HOST_KEYS.getPrivate(), PASSWORD.toCharArray(), new X509Certificate[] {HOST, CA});
        // Any host.p12 already in the directory is replaced.
        return store(ks, new File(dir, "host.p12"));
    }

    /** A PKCS12 store trusting the CA, protected by {@link #PASSWORD}. */
    public static File trustStore(File dir) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setCertificateEntry("ca", CA);
        return store(ks, new File(dir, "trust.p12"));
    }

    /** Names a trust store holding the CA by the javax.net.ssl.trustStore properties. */
    public static void trustByProperties(File dir) throws Exception {
        System.setProperty("javax.net.ssl.trustStore", trustStore(dir).getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        // The type is named because the file is PKCS12, which may differ from the default key
        // store type.
        System.setProperty("javax.net.ssl.trustStoreType", "pkcs12");
    }

    public static void clearTrustProperties() {
        // Undoes trustByProperties; until this runs the properties stay set for the whole process.
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        System.clearProperty("javax.net.ssl.trustStoreType");
    }

    private static File store(KeyStore ks, File f) throws Exception {
        try (OutputStream os = new FileOutputStream(f)) {
            ks.store(os, PASSWORD.toCharArray());
        }
        return f;
    }
}
