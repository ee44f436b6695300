package com.calsator.catapp.stubs.nfc;

import org.robolectric.annotation.Implements;

/**
 * Stand-in for the NFC tag technology on the host: takes the place of Robolectric's ShadowBasicTagTechnology, whose
 * connect()/isConnected()/close() only flip a private flag (never Tag.setConnectedTechnology), so the real
 * NfcA.transceive() would throw "Call connect() first!". Having no @Implementation methods, it lets the real
 * android.nfc.tech code run, which talks to FakeNfcTag. Registered in src/test/resources/robolectric.properties (shadows=).
 */
@Implements(className = "android.nfc.tech.BasicTagTechnology")
public class RealBasicTagTechnology {}
