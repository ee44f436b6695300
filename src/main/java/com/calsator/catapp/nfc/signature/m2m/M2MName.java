package com.calsator.catapp.nfc.signature.m2m;

import org.spongycastle.asn1.ASN1Object;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.ASN1Sequence;

/**
 * M2M Name: SEQUENCE SIZE (1..4) OF AttributeValue, each attribute an implicitly
 * tagged string (e.g. [0] country PrintableString, [1] organization UTF8String,
 * [6] commonName UTF8String).
 */
public class M2MName extends ASN1Object
{
	private final ASN1Sequence attributes;

	public M2MName(ASN1Sequence attributes)
	{
		this.attributes = attributes;
	}

	@Override
	public ASN1Primitive toASN1Primitive()
	{
		return attributes;
	}
}
