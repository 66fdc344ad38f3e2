/*
 * Builds the complete list of packet lengths once, in the constructor; getEncodedData then returns
 * it and getRandomChar exposes the random byte placed in the data. The constructor joins the data
 * bytes, derives the magic and prefix fields, and repeats the whole frame set three times through
 * append and appendSequence, which only add to mLengths. Each round holds 20 leading blocks, 10
 * magic blocks, then 10 passes of prefix plus every data sequence.
 */
package com.fenridor.uniplugin.speakerboxlink;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * AirKiss encoding of a Wi-Fi name and password as a sequence of UDP packet lengths.
 * One round is the leading code (1, 2, 3, 4), the magic code (total data length and the SSID's
 * CRC-8), then the prefix code (password length and its CRC-8) with the data sequences. The data is
 * password + random char + SSID, sent in sequences of 4 bytes, each led by its CRC-8 and index.
 */
public class AirKissEncoder {

    private static final int ROUNDS = 3;
    private static final int LEADING_TIMES = 20;
    private static final int MAGIC_TIMES = 10;
    private static final int SEQUENCE_TIMES = 10;

    private final char mRandomChar;
    private final List<Integer> mLengths = new ArrayList<>();

    public AirKissEncoder(String ssid, String password) {
        byte[] ssidBytes = ssid.getBytes(StandardCharsets.UTF_8);
        byte[] pwdBytes = password.getBytes(StandardCharsets.UTF_8);
        // printable ASCII, never 0: the reply is matched byte by byte
        mRandomChar = (char) (0x21 + new Random().nextInt(0x5E));
        // For example an 8-byte password and a 5-byte SSID give 14 data bytes, with the random
        // byte at index 8 and the SSID from index 9.
        byte[] data = new byte[pwdBytes.length + 1 + ssidBytes.length];
        System.arraycopy(pwdBytes, 0, data, 0, pwdBytes.length);
        data[pwdBytes.length] = (byte) mRandomChar;
        System.arraycopy(ssidBytes, 0, data, pwdBytes.length + 1, ssidBytes.length);

        int ssidCrc = crc8(ssidBytes);
        // Each entry keeps a 4-bit field in its low nibble and its position 0 to 3 in the high
        // nibble; 14 data bytes give 0x00 and 0x1E. Only the low 8 bits of the length are sent.
        int[] magic = {0x00 | (data.length >>> 4 & 0xF), 0x10 | (data.length & 0xF),
                0x20 | (ssidCrc >>> 4), 0x30 | (ssidCrc & 0xF)};
        if (magic[0] == 0) {
            // a zero high nibble is sent as 8
            magic[0] = 0x08;
        }
        // This CRC covers one byte holding the password length, not the password bytes.
        int pwdCrc = crc8(new byte[]{(byte) pwdBytes.length});
        int[] prefix = {0x40 | (pwdBytes.length >>> 4 & 0xF), 0x50 | (pwdBytes.length & 0xF),
                0x60 | (pwdCrc >>> 4), 0x70 | (pwdCrc & 0xF)};

        for (int round = 0; round < ROUNDS; round++) {
            for (int i = 0; i < LEADING_TIMES; i++) {
                append(new int[]{1, 2, 3, 4});
            }
            for (int i = 0; i < MAGIC_TIMES; i++) {
                append(magic);
            }
            for (int i = 0; i < SEQUENCE_TIMES; i++) {
                append(prefix);
                // The loop runs while index*4 is below the length, so 14 bytes give indexes 0 to
                // 3, the last one carrying 2 bytes.
                for (int index = 0; index * 4 < data.length; index++) {
                    appendSequence(index, data);
                }
            }
        }
    }

    private void appendSequence(int index, byte[] data) {
        // Every sequence carries 4 data bytes except possibly the last, which takes what remains.
        int count = Math.min(4, data.length - index * 4);
        byte[] crcInput = new byte[count + 1];
        crcInput[0] = (byte) index;
        System.arraycopy(data, index * 4, crcInput, 1, count);
        int[] sequence = new int[count + 2];
        // The header is the CRC-8 of the index followed by the chunk, cut to 7 bits, then the
        // index itself, both with bit 7 set; data bytes get bit 8 set, so they fall between 0x100
        // and 0x1FF.
        sequence[0] = 0x80 | (crc8(crcInput) & 0x7F);
        sequence[1] = 0x80 | index;
        for (int i = 0; i < count; i++) {
            sequence[i + 2] = 0x100 | (data[index * 4 + i] & 0xFF);
        }
        append(sequence);
    }

    private void append(int[] lengths) {
        for (int length : lengths) {
            mLengths.add(length);
        }
    }

    /** CRC-8 of AirKiss (Dallas/Maxim: polynomial x^8 + x^5 + x^4 + 1, reflected, initial 0). */
    static int crc8(byte[] bytes) {
        // Bytes are processed least significant bit first; empty input returns 0.
        int crc = 0;
        for (byte b : bytes) {
            crc ^= b & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8C : crc >>> 1;
            }
        }
        return crc;
    }

    public char getRandomChar() {
        return mRandomChar;
    }

    /** The packet lengths to send, in order. */
    public int[] getEncodedData() {
        // Every call builds a new array from the list, so callers cannot change the stored
        // lengths.
        int[] data = new int[mLengths.size()];
        for (int i = 0; i < data.length; i++) {
            data[i] = mLengths.get(i);
        }
        return data;
    }
}
