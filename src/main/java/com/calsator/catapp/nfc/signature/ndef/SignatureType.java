package com.calsator.catapp.nfc.signature.ndef;

/**
 * Signature types of the NFC Forum Signature RTD 2.0 (7-bit Signature Type field).
 */
public enum SignatureType {
	NOT_PRESENT(0x00),
	RSASSA_PSS_1024(0x01),
	RSASSA_PKCS1_V1_5_1024(0x02),
	DSA_1024(0x03),
	ECDSA_P192(0x04),
	RSASSA_PSS_2048(0x05),
	RSASSA_PKCS1_V1_5_2048(0x06),
	DSA_2048(0x07),
	ECDSA_P224(0x08),
	ECDSA_K233(0x09),
	ECDSA_B233(0x0A),
	ECDSA_P256(0x0B);

	private final byte value;

	SignatureType(int value) {
		this.value = (byte) value;
	}

	public byte getValue() {
		return value;
	}
}
