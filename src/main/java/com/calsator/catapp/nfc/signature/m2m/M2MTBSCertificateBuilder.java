/*
 * Holds the TBS fields in an array indexed by the tag constants of M2MTBSCertificate, with a null
 * slot meaning the field is absent. Setters write single slots, and setSubjectPublicKeyInfo fills
 * both the key and its parameters from one SubjectPublicKeyInfo. generateTBSCertificate requires
 * the serial number and the subject, and it hands out a copy of the array, so the builder can go
 * on being changed or reused without altering certificates already built.
 */
package com.calsator.catapp.nfc.signature.m2m;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Date;

import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1Encoding;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1OctetString;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.x509.Extensions;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;

import static com.calsator.catapp.nfc.signature.m2m.M2MTBSCertificate.*;

/**
 * Collects the fields of an M2M TBS certificate (see {@link M2MTBSCertificate}).
 */
public class M2MTBSCertificateBuilder
{
	/**
	 * Length EXTENSIONS + 1 = 11, one slot per tag 0 to 10; null slots are left out when
	 * M2MTBSCertificate encodes.
	 */
	private final ASN1Encodable[] fields;

	public M2MTBSCertificateBuilder()
	{
		fields = new ASN1Encodable[EXTENSIONS + 1];
	}

	public M2MTBSCertificateBuilder(M2MTBSCertificate tbs)
	{
		// Cloning the array means setters here never write into the given TBS; the ASN.1 objects
		// themselves are shared, but setters only replace them.
		fields = tbs.fields.clone();
	}

	public void setSerialNumber(ASN1OctetString serialNumber)
	{
		fields[SERIAL_NUMBER] = serialNumber;
	}

	public void setCAAlgorithm(String oid)
	{
		setCAAlgorithm(new ASN1ObjectIdentifier(oid));
	}

	public void setCAAlgorithm(ASN1ObjectIdentifier oid)
	{
		fields[CA_ALGORITHM] = oid;
	}

	public ASN1ObjectIdentifier getCAAlgorithmOID()
	{
		return (ASN1ObjectIdentifier) fields[CA_ALGORITHM];
	}

	public void setCAAlgParams(ASN1OctetString params)
	{
		fields[CA_ALG_PARAMS] = params;
	}

	public ASN1OctetString getCAAlgParams()
	{
		return (ASN1OctetString) fields[CA_ALG_PARAMS];
	}

	public void setIssuer(M2MName issuer)
	{
		fields[ISSUER] = issuer;
	}

	public M2MName getIssuer()
	{
		return (M2MName) fields[ISSUER];
	}

	public void setValidFrom(Date validFrom)
	{
		// Milliseconds become Unix seconds in minimal big-endian two's complement, which
		// M2MCertificate.seconds reads back as unsigned: 1,000,000 ms gives 1000 s, stored as
		// bytes 03 E8, and 200 s gets a leading zero byte, 00 C8.
		fields[VALID_FROM] = new DEROctetString(BigInteger.valueOf(validFrom.getTime() / 1000).toByteArray());
	}

	/** @param seconds how long the certificate stays valid after validFrom */
	public void setValidDuration(long seconds)
	{
		// Same encoding as validFrom; M2MCertificate.checkValidity treats this as seconds added to
		// validFrom.
		fields[VALID_DURATION] = new DEROctetString(BigInteger.valueOf(seconds).toByteArray());
	}

	public void setSubject(M2MName subject)
	{
		fields[SUBJECT] = subject;
	}

	public void setPubKeyAlgorithm(String oid)
	{
		fields[PK_ALGORITHM] = new ASN1ObjectIdentifier(oid);
	}

	/** Sets the subject key and the parameters (curve) of its algorithm. */
	public void setSubjectPublicKeyInfo(SubjectPublicKeyInfo keyInfo)
	{
		// The algorithm parameters, for an EC key usually the curve, are stored as their DER
		// bytes; without parameters the slot is cleared, so an earlier value does not survive.
		ASN1Encodable params = keyInfo.getAlgorithm().getParameters();
		try {
			fields[PK_ALG_PARAMS] = params == null ? null : new DEROctetString(params.toASN1Primitive().getEncoded(ASN1Encoding.DER));
		} catch (IOException e) {
			// Rethrown unchecked because this setter declares no IOException.
			throw new IllegalArgumentException("Cannot encode key parameters", e);
		}
		setSubjectPublicKey(keyInfo);
	}

	/** Sets the subject key only. */
	public void setSubjectPublicKey(SubjectPublicKeyInfo keyInfo)
	{
		// Keeps only the raw bytes of the key's BIT STRING, without its algorithm identifier.
		fields[PUBLIC_KEY] = new DEROctetString(keyInfo.getPublicKeyData().getBytes());
	}

	public void setPublicKey(ASN1OctetString publicKey)
	{
		fields[PUBLIC_KEY] = publicKey;
	}

	public ASN1OctetString getPublicKey()
	{
		return (ASN1OctetString) fields[PUBLIC_KEY];
	}

	public void clearSubjectPublicKey()
	{
		// Without a key the certificate is implicit: M2MCertificate.getPublicKey then returns
		// null, and the key has to be rebuilt from the reconstruction data.
		fields[PUBLIC_KEY] = null;
	}

	public void setExtensions(Extensions extensions)
	{
		fields[EXTENSIONS] = extensions;
	}

	/**
	 * Keeps only the serial number, the validity and the subject: what a verifier
	 * can't take from the certificate above in the chain.
	 */
	public void setMinimumFields()
	{
		// After this, only slots 0, 4, 5 and 6 can be non-null; slots 1 to 3 and 7 to 10 are
		// cleared.
		for (int i = 0; i < fields.length; i++)
			if (i != SERIAL_NUMBER && i != VALID_FROM && i != VALID_DURATION && i != SUBJECT)
				fields[i] = null;
	}

	public M2MTBSCertificate generateTBSCertificate()
	{
		// The only fields the builder insists on; everything else may stay absent.
		if (fields[SERIAL_NUMBER] == null || fields[SUBJECT] == null)
			throw new IllegalStateException("Serial number and subject must be present.");
		// A copy, so later setter calls on this builder leave the returned TBS unchanged.
		return new M2MTBSCertificate(fields.clone());
	}
}
