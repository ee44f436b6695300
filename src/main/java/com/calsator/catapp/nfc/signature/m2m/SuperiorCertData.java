/*
 * Mutable holder for a public key, a subject name, a key algorithm OID and its parameters, which
 * are the kinds of values M2MCertificate takes for its issuer, CA algorithm, CA parameters and
 * verifying key. Every field starts null and changes only through its setter.
 */
package com.calsator.catapp.nfc.signature.m2m;

import java.security.PublicKey;

import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1OctetString;

/**
 * What a verified certificate of the chain hands down to the one it signed.
 */
public class SuperiorCertData {

	private PublicKey publicKey;
	private M2MName subject;
	private ASN1ObjectIdentifier pubKeyAlgorithm;
	private ASN1OctetString pkAlgParams;

	public PublicKey getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(PublicKey publicKey) {
		this.publicKey = publicKey;
	}

	public M2MName getSubject() {
		return subject;
	}

	public void setSubject(M2MName subject) {
		this.subject = subject;
	}

	public ASN1ObjectIdentifier getPubKeyAlgorithm() {
		return pubKeyAlgorithm;
	}

	public void setPubKeyAlgorithm(ASN1ObjectIdentifier pubKeyAlgorithm) {
		this.pubKeyAlgorithm = pubKeyAlgorithm;
	}

	public ASN1OctetString getPKAlgParams() {
		return pkAlgParams;
	}

	public void setPKAlgParams(ASN1OctetString pkAlgParams) {
		this.pkAlgParams = pkAlgParams;
	}
}
