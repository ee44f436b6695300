package com.calsator.catapp.stubs.nfc;

import android.content.Intent;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Stand-in for the NFC service's tag side (hidden android.nfc.INfcTag) holding a tapped NTAG21x. The real Tag, NfcA
 * and Ndef classes run unchanged and call it for connect / isConnected / transceive / close.
 */
public class FakeNfcTag extends INfcTag.Default {
    public final Ntag21x chip;
    public volatile boolean present = true;                  // false = tag left the field
    private final Binder binder = new Binder();              // lets the Tag survive a Parcel round trip

    public FakeNfcTag(Ntag21x chip) {
        this.chip = chip;
        binder.attachInterface(this, INfcTag.Stub.DESCRIPTOR);
    }

    @Override public IBinder asBinder() { return binder; }
    @Override public boolean isTagUpToDate(long cookie) { return true; } // else Tag.getTagService() throws SecurityException
    @Override public boolean isPresent(int handle) { return present; }  // NfcA.isConnected() asks this after connect()
    @Override public int connect(int handle, int tech) { return present ? 0 : -1; } // 0 = SUCCESS, else IOException
    @Override public boolean isNdef(int handle) { return true; }
    @Override public NdefMessage ndefRead(int handle) { return chip.ndef; }           // Ndef.getNdefMessage()
    @Override public int getMaxTransceiveLength(int tech) { return 253; }
    @Override public TransceiveResult transceive(int handle, byte[] cmd, boolean raw) {
        return present ? new TransceiveResult(TransceiveResult.RESULT_SUCCESS, chip.answer(cmd))
                : new TransceiveResult(TransceiveResult.RESULT_TAGLOST, null);    // -> TagLostException
    }

    /** The Tag as the NFC service builds it for an NTAG21x: techs NfcA + Ndef with their extras. */
    public Tag tag() {
        Bundle a = new Bundle();
        a.putShort(NfcA.EXTRA_SAK, (short) 0x00);
        a.putByteArray(NfcA.EXTRA_ATQA, new byte[]{0x44, 0x00});
        Bundle n = new Bundle();
        n.putParcelable(Ndef.EXTRA_NDEF_MSG, chip.ndef);
        n.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, chip.ndefCapacity);
        n.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
        n.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        return new Tag(chip.uid, new int[]{TagTechnology.NFC_A, TagTechnology.NDEF},
                new Bundle[]{a, n}, /* serviceHandle */ 1, /* cookie */ 1L, this);
    }

    /** The intent Android hands to onNewIntent when this tag is tapped. */
    public Intent ndefDiscoveredIntent() {
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, tag())
                .putExtra(NfcAdapter.EXTRA_ID, chip.uid)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{chip.ndef});
    }
}
