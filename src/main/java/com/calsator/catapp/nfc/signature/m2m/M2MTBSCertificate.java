package com.calsator.catapp.nfc.signature.m2m;

import java.util.Enumeration;

import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.ASN1Object;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1OctetString;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.ASN1TaggedObject;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.DERTaggedObject;
import org.spongycastle.asn1.x509.Extensions;

/**
 * The signed part of an M2M certificate. Every field is IMPLICIT-tagged with its
 * index and written in index order, so a TBS rebuilt from its fields encodes the
 * same bytes:
 * <pre>
 * TBSCertificate ::= SEQUENCE {
 *   serialNumber   [0] OCTET STRING,
 *   cAAlgorithm    [1] OBJECT IDENTIFIER OPTIONAL,  -- signature algorithm of the CA
 *   cAAlgParams    [2] OCTET STRING OPTIONAL,
 *   issuer         [3] Name OPTIONAL,
 *   validFrom      [4] OCTET STRING OPTIONAL,       -- Unix time, seconds
 *   validDuration  [5] OCTET STRING OPTIONAL,       -- seconds
 *   subject        [6] Name,
 *   pKAlgorithm    [7] OBJECT IDENTIFIER OPTIONAL,  -- signature algorithm of the subject key
 *   pKAlgParams    [8] OCTET STRING OPTIONAL,       -- DER of the key's parameters (curve)
 *   pubKey         [9] OCTET STRING OPTIONAL,       -- EC point; absent in implicit certificates
 *   extensions    [10] Extensions OPTIONAL }
 * </pre>
 */
public class M2MTBSCertificate extends ASN1Object
{
	static final int SERIAL_NUMBER = 0;
	static final int CA_ALGORITHM = 1;
	static final int CA_ALG_PARAMS = 2;
	static final int ISSUER = 3;
	static final int VALID_FROM = 4;
	static final int VALID_DURATION = 5;
	static final int SUBJECT = 6;
	static final int PK_ALGORITHM = 7;
	static final int PK_ALG_PARAMS = 8;
	static final int PUBLIC_KEY = 9;
	static final int EXTENSIONS = 10;

	final ASN1Encodable[] fields;

	M2MTBSCertificate(ASN1Encodable[] fields)
	{
		this.fields = fields;
	}

	static M2MTBSCertificate getInstance(ASN1Sequence seq)
	{
		ASN1Encodable[] fields = new ASN1Encodable[EXTENSIONS + 1];
		for (Enumeration<?> e = seq.getObjects(); e.hasMoreElements();)
		{
			ASN1TaggedObject field = ASN1TaggedObject.getInstance(e.nextElement());
			int tag = field.getTagNo();
			if (tag > EXTENSIONS)
				throw new IllegalArgumentException("Unknown TBSCertificate field: " + tag);
			switch (tag) {
			case CA_ALGORITHM:
			case PK_ALGORITHM:
				fields[tag] = ASN1ObjectIdentifier.getInstance(field, false);
				break;
			case ISSUER:
			case SUBJECT:
				fields[tag] = new M2MName(ASN1Sequence.getInstance(field, false));
				break;
			case EXTENSIONS:
				fields[tag] = Extensions.getInstance(ASN1Sequence.getInstance(field, false));
				break;
			default:
				fields[tag] = ASN1OctetString.getInstance(field, false);
			}
		}
		return new M2MTBSCertificate(fields);
	}

	@Override
	public ASN1Primitive toASN1Primitive()
	{
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (int i = 0; i < fields.length; i++)
			if (fields[i] != null)
				v.add(new DERTaggedObject(false, i, fields[i]));
		return new DERSequence(v);
	}
}
