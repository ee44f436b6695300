package com.calsator.catapp.stubs.nfc;

import android.nfc.NdefMessage;
import java.util.Arrays;

/**
 * Stand-in for an NXP NTAG213/215/216 chip: 4-byte pages holding UID, CC and the NDEF message, plus the NFC counter
 * and the originality signature. Answers a command as the chip would; an empty or unknown command gets a NAK.
 */
public class Ntag21x {
    public final byte[] uid;                                  // 7 bytes, uid[0] = 0x04 (NXP)
    public final byte[] mem;                                  // all pages, 4 bytes each
    public final int sizeByte;                                // GET_VERSION storage size: 0x0F/0x11/0x13
    public final int ndefCapacity;                            // CC size * 8 minus NDEF TLV overhead
    public final NdefMessage ndef;
    public int counter;                                       // NFC counter (READ_CNT)
    public byte[] signature = new byte[32];                   // READ_SIG answer

    public static Ntag21x ntag213(byte[] uid, NdefMessage m) { return new Ntag21x(uid, m, 45, 0x0F, 0x12); }
    public static Ntag21x ntag216(byte[] uid, NdefMessage m) { return new Ntag21x(uid, m, 231, 0x13, 0x6D); }

    Ntag21x(byte[] uid, NdefMessage m, int pages, int sizeByte, int ccSize) {
        this.uid = uid.clone(); this.ndef = m; this.sizeByte = sizeByte; mem = new byte[pages * 4];
        ndefCapacity = ccSize * 8 - 5;
        byte[] head = {uid[0], uid[1], uid[2], (byte) (0x88 ^ uid[0] ^ uid[1] ^ uid[2]),
                uid[3], uid[4], uid[5], uid[6], (byte) (uid[3] ^ uid[4] ^ uid[5] ^ uid[6]), 0x48, 0, 0,
                (byte) 0xE1, 0x10, (byte) ccSize, 0};                      // pages 0-3: UID, lock, CC
        System.arraycopy(head, 0, mem, 0, 16);
        byte[] msg = m.toByteArray();                                      // pages 4..: NDEF TLV + terminator
        if (msg.length > ndefCapacity) throw new IllegalArgumentException("NDEF message too big for this NTAG");
        byte[] tlv = msg.length < 0xFF ? new byte[]{0x03, (byte) msg.length}
                : new byte[]{0x03, (byte) 0xFF, (byte) (msg.length >> 8), (byte) msg.length};
        System.arraycopy(tlv, 0, mem, 16, tlv.length);
        System.arraycopy(msg, 0, mem, 16 + tlv.length, msg.length);
        mem[16 + tlv.length + msg.length] = (byte) 0xFE;
        int cfg0 = (pages - 4) * 4;                                        // CFG0, CFG1, PWD, PACK
        mem[cfg0] = 0x04; mem[cfg0 + 3] = (byte) 0xFF;                     // AUTH0 = 0xFF: no password
        Arrays.fill(mem, cfg0 + 8, cfg0 + 12, (byte) 0xFF);                // PWD = FFFFFFFF
    }

    private byte[] read(int page, int pages) {                             // READ wraps round at the end
        byte[] r = new byte[pages * 4];
        for (int i = 0; i < r.length; i++) r[i] = mem[(page * 4 + i) % mem.length];
        return r;
    }

    /** Answers one NfcA.transceive command like an NTAG21x (NAK = one byte 0x00, ACK = 0x0A). */
    public synchronized byte[] answer(byte[] c) {
        try {
            switch (c[0] & 0xFF) {
                case 0x60: return new byte[]{0x00, 0x04, 0x04, 0x02, 0x01, 0x00, (byte) sizeByte, 0x03}; // GET_VERSION
                case 0x30: return read(c[1] & 0xFF, 4);                                                   // READ
                case 0x3A: return read(c[1] & 0xFF, (c[2] & 0xFF) - (c[1] & 0xFF) + 1);                   // FAST_READ
                case 0xA2: System.arraycopy(c, 2, mem, (c[1] & 0xFF) * 4, 4); return new byte[]{0x0A};   // WRITE
                case 0x39: return new byte[]{(byte) counter, (byte) (counter >> 8), (byte) (counter >> 16)}; // READ_CNT
                case 0x3C: return signature.clone();                                                      // READ_SIG
                default: return new byte[]{0x00};
            }
        } catch (RuntimeException invalidCommand) {                        // empty or short command
            return new byte[]{0x00};
        }
    }
}
