/*
 * Tests M2MChainVerifier.chainedVerify on M2M certificates built during the run, and checks that
 * M2MKeyConverter round trips keys. setUp runs once and makes a P-256 root key pair, a signer key
 * pair and a root certificate. certificate() issues every certificate with the issuer "CAT Root
 * CA", signed by the root's private key. verify() passes the chain as [certificate, root] together
 * with a StringBuilder that collects the verifier's messages. The failing cases search those
 * messages for the expected text.
 */
package com.calsator.catapp.nfc.signature.m2m;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Security;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.DERTaggedObject;
import org.spongycastle.asn1.DERUTF8String;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class M2MChainVerifierTest {

	/**
	 * Dotted OID of ecdsa-with-SHA256, passed as both algorithm arguments of the builder to match
	 * the SHA256withECDSA signer in certificate().
	 */
	private static final String ECDSA_WITH_SHA256 = "1.2.840.10045.4.3.2";
	private static final long DAY = 24 * 3600;

	/**
	 * Shared by all tests and set once in setUp; rootKeys signs every certificate, including the
	 * root itself.
	 */
	private static KeyPair rootKeys, signerKeys;
	/**
	 * The root's own certificate, signed by its own key and valid for 3650 days from setUp;
	 * verify() always puts it last in the chain.
	 */
	private static byte[] root;

	@BeforeClass
	public static void setUp() throws Exception {
		Security.addProvider(new BouncyCastleProvider());	// as NfcScanFragment does
		KeyPairGenerator gen = KeyPairGenerator.getInstance("EC", new BouncyCastleProvider());
		// prime256v1 is the P-256 curve, so private scalars have at most 256 bits, which
		// keysComeBackFromTheirRawForm relies on.
		gen.initialize(new ECGenParameterSpec("prime256v1"));
		rootKeys = gen.generateKeyPair();
		signerKeys = gen.generateKeyPair();
		root = certificate("CAT Root CA", rootKeys, new Date(), 3650 * DAY);
	}

	// Certificate for subjectKeys issued (signed) by the root.
	private static byte[] certificate(String subject, KeyPair subjectKeys, Date from, long seconds) throws Exception {
		// The serial number is the start time in milliseconds. The issuer name is fixed, so the
		// root certificate built with this helper is self-issued.
		M2MCertificateBuilder builder = new M2MCertificateBuilder(name("CAT Root CA"), BigInteger.valueOf(from.getTime()),
				from, seconds, name(subject), SubjectPublicKeyInfo.getInstance(subjectKeys.getPublic().getEncoded()),
				ECDSA_WITH_SHA256, ECDSA_WITH_SHA256);
		M2MTBSCertificate tbs = builder.getTBSECDSACertificate();
		PrivateKey caKey = rootKeys.getPrivate();
		ContentSigner signer = new JcaContentSignerBuilder("SHA256withECDSA").setProvider(new BouncyCastleProvider()).build(caKey);
		return M2MCertificateBuilder.generateStructureWithSig(tbs, M2MCertificateBuilder.generateSig(signer, tbs)).getEncoded();
	}

	private static M2MName name(String commonName) {
		return new M2MName(new DERSequence(new DERTaggedObject(false, 6, new DERUTF8String(commonName))));
	}

	private static boolean verify(byte[] signed, StringBuilder sb) throws Exception {
		// Chain order is leaf first, root last.
		return new M2MChainVerifier().chainedVerify(Arrays.asList(signed, root), sb);
	}

	@Test
	public void chainSignedByRootVerifies() throws Exception {
		StringBuilder sb = new StringBuilder();
		assertTrue(verify(certificate("Laboratorio CAT", signerKeys, new Date(), 365 * DAY), sb));
	}

	@Test
	public void alteredCertificateFails() throws Exception {
		byte[] signed = certificate("Laboratorio CAT", signerKeys, new Date(), 365 * DAY);
		// ISO-8859-1 maps each byte to exactly one char, so the index found in this string is also
		// the byte offset in the certificate. Overwriting the first 'L' changes the signed subject
		// name, so the root's signature no longer matches.
		String text = new String(signed, "ISO-8859-1");
		signed[text.indexOf("Laboratorio")] = 'X';

		StringBuilder sb = new StringBuilder();
		assertFalse(verify(signed, sb));
		// The verifier's log is used as the assertion message, so a failure shows what it
		// reported.
		assertTrue(sb.toString(), sb.toString().contains("Cert Failed Verification"));
	}

	@Test
	public void expiredCertificateFails() throws Exception {
		// Starts 2 * 86400 * 1000 = 172,800,000 ms ago and lasts one day, so the certificate
		// expired about a day ago.
		Date twoDaysAgo = new Date(System.currentTimeMillis() - 2 * DAY * 1000);
		StringBuilder sb = new StringBuilder();
		assertFalse(verify(certificate("Laboratorio CAT", signerKeys, twoDaysAgo, DAY), sb));
		assertTrue(sb.toString(), sb.toString().contains("Exception checking validity"));
	}

	@Test
	public void emptyChainFails() throws Exception {
		// With no certificates at all, there is no root to check against and the result must be
		// false.
		assertFalse(new M2MChainVerifier().chainedVerify(new ArrayList<byte[]>(), new StringBuilder()));
	}

	@Test
	public void keysComeBackFromTheirRawForm() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("EC", new BouncyCastleProvider());
		gen.initialize(new ECGenParameterSpec("prime256v1"));
		KeyPair keys;
		// The loop only exits on a 256-bit scalar, so the raw-form round trips below run on a
		// value that fills all 256 bits.
		do {	// a private scalar with its top bit set, as about half are
			keys = gen.generateKeyPair();
		} while (((ECPrivateKey) keys.getPrivate()).getS().bitLength() != 256);
		BigInteger d = ((ECPrivateKey) keys.getPrivate()).getS();

		assertEquals(d, ((ECPrivateKey) M2MKeyConverter.TPECCtoBCPriKey(d)).getS());
		assertEquals(d, ((ECPrivateKey) M2MKeyConverter.RawtoBCPriKey(M2MKeyConverter.BCtoTPECCPriKey(keys.getPrivate()))).getS());
		// Compares the whole public key objects, so this relies on the provider's key equality
		// after the round trip.
		assertEquals(keys.getPublic(), M2MKeyConverter.TPECCtoBCPubKey(M2MKeyConverter.BCtoTPECCPubKey(keys.getPublic())));
	}
}
