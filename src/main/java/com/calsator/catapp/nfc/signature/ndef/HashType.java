package com.calsator.catapp.nfc.signature.ndef;

/**
 * Hash types of the NFC Forum Signature RTD 2.0 (Hash Type field).
 */
public enum HashType {
	SHA_256(0x02);

	private final byte value;

	HashType(int value) {
		this.value = (byte) value;
	}

	public byte getValue() {
		return value;
	}
}
