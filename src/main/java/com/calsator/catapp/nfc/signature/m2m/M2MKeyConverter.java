/*
 * Converts elliptic-curve keys between JCA key objects and raw byte arrays. A public key is held
 * as the point bytes without its leading format byte, and a private key as a scalar padded to the
 * curve's field size. The raw-to-key direction rebuilds DER key structures and chooses the named
 * curve only from the key's byte length. Failures are caught and yield null.
 */
package com.calsator.catapp.nfc.signature.m2m;

import java.io.IOException;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Arrays;

import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.DERInteger;
import org.spongycastle.asn1.pkcs.PrivateKeyInfo;
import org.spongycastle.asn1.sec.SECObjectIdentifiers;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.asn1.x9.X962Parameters;
import org.spongycastle.asn1.x9.X9ObjectIdentifiers;
import org.spongycastle.crypto.params.ECPrivateKeyParameters;
import org.spongycastle.crypto.util.PrivateKeyFactory;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.util.BigIntegers;

public class M2MKeyConverter {

	
	public static byte[] BCtoTPECCPubKey(PublicKey bcKey)
	{
		// return the public key data without its leading point-format byte
		
		SubjectPublicKeyInfo info = new SubjectPublicKeyInfo(ASN1Sequence.getInstance(bcKey.getEncoded()));		
		
		byte[] keydata = info.getPublicKeyData().getBytes();
		// This drops the first byte of the encoded point. A 65-byte uncompressed P-256 point
		// becomes 64 bytes.
		keydata = Arrays.copyOfRange(keydata,1,keydata.length);
		
		return keydata;
	}

	
	public static byte[] BCtoTPECCPriKey(PrivateKey bcPriKey)
	{
		byte[] keyBytes = null;
		
		ECPrivateKeyParameters privKeyParams;
		try {
	
			privKeyParams = (ECPrivateKeyParameters)  PrivateKeyFactory.createKey(bcPriKey.getEncoded());
			BigInteger privateV = privKeyParams.getD();
			// The scalar is left-padded to the field size in bytes. A 256-bit field gives
			// (256+7)/8 = 32 bytes, and a 521-bit field gives 66. Any exception is swallowed, so
			// the method returns null.
			keyBytes = BigIntegers.asUnsignedByteArray((privKeyParams.getParameters().getCurve().getFieldSize() + 7) / 8, privateV);

		
		} catch (Exception e) {
			
		}	
		
		return keyBytes;
	}

	public static PublicKey TPECCtoBCPubKey(byte[] bcPubKeyData) throws IOException
	{
		// Putting back the byte 4 turns the raw point into uncompressed form, so `getParams` can
		// size it.
		return RawtoBCPubKey(org.spongycastle.util.Arrays.prepend(bcPubKeyData, (byte) 4));
	}
	
	public static PrivateKey TPECCtoBCPriKey(BigInteger theBigIntegerD) throws IOException
	{
		return RawtoBCPriKey(BigIntegers.asUnsignedByteArray(theBigIntegerD));
	}
	
	// Since we have only the keyData, use the X962 objects to create the
	// ASN1 encoded curve parameters from the key length.
	
	private enum KeyType {PRV_KEY, PUB_KEY};
	
	private static X962Parameters getParams(byte[] rawKeyData, KeyType theType) throws IOException {
		
		X962Parameters algorithmParam = null;
		int keyData_calculated_length = 0;
		
		if (theType == KeyType.PUB_KEY) {
				switch (rawKeyData[0]) 
				{
				// Every form is reduced to the length of a compressed point. A 65-byte
				// uncompressed point gives (65-1)/2+1 = 33, and a 33-byte compressed one stays 33.
				case 4: keyData_calculated_length = (rawKeyData.length-1)/2+1;
						break;
				case 3:
				case 2: keyData_calculated_length = rawKeyData.length;
						break;
				default: System.out.println("Unrecognized Public Key Type: (" + rawKeyData[0] + ")");
						 return null;
				}
		} else if (theType == KeyType.PRV_KEY) {
			// The private key has no point-format prefix byte.
			keyData_calculated_length = rawKeyData.length + 1;
		}
		
		// A 32-byte private scalar plus one also gives 33. That maps to prime256v1, and a 133-byte
		// P-521 point or a 66-byte scalar maps to 67. Other lengths leave the result null.
		switch  (keyData_calculated_length) {
			case 25: algorithmParam = new X962Parameters(X9ObjectIdentifiers.prime192v1);
				break;
			case 29: algorithmParam = new X962Parameters(SECObjectIdentifiers.secp224r1);				
				break;
			case 31: algorithmParam = new X962Parameters(SECObjectIdentifiers.sect233r1);
				break;
			case 33: algorithmParam = new X962Parameters(X9ObjectIdentifiers.prime256v1);
				break;
			case 49: algorithmParam = new X962Parameters(SECObjectIdentifiers.secp384r1);
				break;
			case 67: algorithmParam = new X962Parameters(SECObjectIdentifiers.secp521r1);
				break;
			default: System.out.println("Unrecognized Public Key Length: (" + keyData_calculated_length + ")");
				
		}
		
		return algorithmParam;
	}
				
	public static PublicKey RawtoBCPubKey(byte[] rawKeyData) throws IOException {
		
		try {
			// If the length is not recognised, `getParams` returns null and `toASN1Primitive`
			// throws. The catch then returns null.
			return  BouncyCastleProvider.getPublicKey(new SubjectPublicKeyInfo(
					new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey,getParams(rawKeyData,KeyType.PUB_KEY).toASN1Primitive()),rawKeyData));
		}
		catch (Exception e) {
	        e.printStackTrace();
	        return null;
		}		
	}

	
	public static PrivateKey RawtoBCPriKey(byte[] rawKeyData) throws IOException {
		
		try {
			AlgorithmIdentifier algorithmParam;
			algorithmParam = new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey,getParams(rawKeyData,KeyType.PRV_KEY));
			
			// The bytes are read as a positive big-endian integer and stored as the private value
			// inside a `PrivateKeyInfo`.
			return  BouncyCastleProvider.getPrivateKey(new PrivateKeyInfo(algorithmParam,new DERInteger(new BigInteger(1, rawKeyData))));
			
		}
		catch (Exception e) {
	        e.printStackTrace();
	        return null;
		}		
		
	}
	
}
