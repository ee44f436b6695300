package com.calsator.catapp.nfc.signature.m2m;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;

import org.spongycastle.asn1.ASN1ApplicationSpecific;
import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.ASN1Encoding;
import org.spongycastle.asn1.ASN1Object;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1OctetString;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.ASN1TaggedObject;
import org.spongycastle.asn1.BERTags;
import org.spongycastle.asn1.DERApplicationSpecific;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.DERTaggedObject;
import org.spongycastle.jce.interfaces.ECPublicKey;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.jce.spec.ECParameterSpec;
import org.spongycastle.jce.spec.ECPublicKeySpec;
import org.spongycastle.math.ec.ECPoint;

import static com.calsator.catapp.nfc.signature.m2m.M2MTBSCertificate.*;

/**
 * An M2M certificate:
 * <pre>
 * Certificate ::= [APPLICATION 20] IMPLICIT SEQUENCE {
 *   tbsCertificate      [0] TBSCertificate,   -- see M2MTBSCertificate
 *   cACalcValue         [1] OCTET STRING,     -- CA signature over the DER of tbsCertificate
 *   reconstructionData  [2] OCTET STRING OPTIONAL }  -- ECQV point P of an implicit certificate
 * </pre>
 * Fields left out of a minimal certificate (issuer, CA algorithm and parameters)
 * are set from the certificate above in the chain before verifying.
 */
public class M2MCertificate extends ASN1Object
{
	public static final int APPLICATION_TAG = 20;

	// Also loads the key converters that M2MKeyConverter relies on.
	private static final Provider PROVIDER = new BouncyCastleProvider();

	private final M2MTBSCertificate tbs;
	private final byte[] cACalcValue;
	private final byte[] reconstructionData;

	private M2MCertificate(M2MTBSCertificate tbs, byte[] cACalcValue, byte[] reconstructionData)
	{
		this.tbs = tbs;
		this.cACalcValue = cACalcValue;
		this.reconstructionData = reconstructionData;
	}

	/**
	 * @param seq SEQUENCE { [0] tbs, [1] cACalcValue [, [2] reconstructionData] }
	 * @param reconstructionData ECQV reconstruction point, or null to take it from seq
	 */
	public static M2MCertificate getInstance(ASN1Sequence seq, byte[] reconstructionData)
	{
		M2MTBSCertificate tbs = M2MTBSCertificate.getInstance(
				ASN1Sequence.getInstance(ASN1TaggedObject.getInstance(seq.getObjectAt(0)), false));
		byte[] value = ASN1OctetString.getInstance(ASN1TaggedObject.getInstance(seq.getObjectAt(1)), false).getOctets();
		if (reconstructionData == null && seq.size() > 2)
			reconstructionData = ASN1OctetString.getInstance(ASN1TaggedObject.getInstance(seq.getObjectAt(2)), false).getOctets();
		return new M2MCertificate(tbs, value, reconstructionData);
	}

	public static M2MCertificate parse(byte[] encoded) throws IOException
	{
		ASN1ApplicationSpecific app = ASN1ApplicationSpecific.getInstance(encoded);
		if (app.getApplicationTag() != APPLICATION_TAG)
			throw new IOException("Not an M2M certificate: [APPLICATION " + app.getApplicationTag() + "]");
		return getInstance(ASN1Sequence.getInstance(app.getObject(BERTags.SEQUENCE)), null);
	}

	@Override
	public ASN1Primitive toASN1Primitive()
	{
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new DERTaggedObject(false, 0, tbs));
		v.add(new DERTaggedObject(false, 1, new DEROctetString(cACalcValue)));
		if (reconstructionData != null)
			v.add(new DERTaggedObject(false, 2, new DEROctetString(reconstructionData)));
		return new DERApplicationSpecific(APPLICATION_TAG, v);
	}

	public M2MTBSCertificate getTBSCertificate()
	{
		return tbs;
	}

	public ASN1OctetString getSerialNumber()
	{
		return (ASN1OctetString) tbs.fields[SERIAL_NUMBER];
	}

	public ASN1ObjectIdentifier getCAAlgorithm()
	{
		return (ASN1ObjectIdentifier) tbs.fields[CA_ALGORITHM];
	}

	public void setCAAlgorithm(ASN1ObjectIdentifier oid)
	{
		tbs.fields[CA_ALGORITHM] = oid;
	}

	public ASN1OctetString getCAAlgParams()
	{
		return (ASN1OctetString) tbs.fields[CA_ALG_PARAMS];
	}

	public void setCAAlgParams(ASN1OctetString params)
	{
		tbs.fields[CA_ALG_PARAMS] = params;
	}

	public M2MName getIssuer()
	{
		return (M2MName) tbs.fields[ISSUER];
	}

	public void setIssuer(M2MName issuer)
	{
		tbs.fields[ISSUER] = issuer;
	}

	public M2MName getSubject()
	{
		return (M2MName) tbs.fields[SUBJECT];
	}

	public ASN1ObjectIdentifier getPubKeyAlgorithm()
	{
		return (ASN1ObjectIdentifier) tbs.fields[PK_ALGORITHM];
	}

	public ASN1OctetString getPKAlgParams()
	{
		return (ASN1OctetString) tbs.fields[PK_ALG_PARAMS];
	}

	/** @return the subject key, or null for an implicit certificate */
	public PublicKey getPublicKey() throws IOException
	{
		ASN1OctetString key = (ASN1OctetString) tbs.fields[PUBLIC_KEY];
		return key == null ? null : M2MKeyConverter.RawtoBCPubKey(key.getOctets());
	}

	public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException
	{
		long now = System.currentTimeMillis() / 1000;
		long from = seconds(VALID_FROM);
		if (now < from)
			throw new CertificateNotYetValidException("Certificate not valid until " + from);
		if (tbs.fields[VALID_DURATION] != null && now > from + seconds(VALID_DURATION))
			throw new CertificateExpiredException("Certificate expired at " + (from + seconds(VALID_DURATION)));
	}

	private long seconds(int field)
	{
		ASN1OctetString value = (ASN1OctetString) tbs.fields[field];
		return value == null ? 0 : new BigInteger(1, value.getOctets()).longValue();
	}

	/** Checks cACalcValue as the CA algorithm's signature over the DER of the TBS certificate. */
	public boolean verify(PublicKey caKey) throws GeneralSecurityException, IOException
	{
		if (getCAAlgorithm() == null)
			throw new GeneralSecurityException("No CA algorithm");
		Signature sig = Signature.getInstance(getCAAlgorithm().getId(), PROVIDER);
		sig.initVerify(caKey);
		sig.update(tbs.getEncoded(ASN1Encoding.DER));
		return sig.verify(cACalcValue);
	}

	/**
	 * ECQV (SEC 4): Q = e * P + Q_CA, with P the reconstruction point and
	 * e = SHA-256(DER of the TBS certificate || P) mod n.
	 *
	 * @return the subject key of this implicit certificate, or null without reconstruction data
	 */
	public PublicKey reconstructPublicKey(PublicKey caKey) throws GeneralSecurityException, IOException
	{
		if (reconstructionData == null)
			return null;
		ECPublicKey ca = (ECPublicKey) caKey;
		ECParameterSpec spec = ca.getParameters();
		ECPoint p = spec.getCurve().decodePoint(reconstructionData);

		MessageDigest md = MessageDigest.getInstance("SHA-256");
		md.update(tbs.getEncoded(ASN1Encoding.DER));
		md.update(reconstructionData);
		BigInteger e = new BigInteger(1, md.digest()).mod(spec.getN());

		ECPoint q = p.multiply(e).add(ca.getQ()).normalize();
		return KeyFactory.getInstance("EC", PROVIDER).generatePublic(new ECPublicKeySpec(q, spec));
	}
}
