/*
 * Stand-in for a speaker box waiting for AirKiss provisioning (a device, not to be had here). It
 * listens on the loopback, reads the AirKiss codes from the lengths of the packets it receives,
 * checks each against its CRC-8, and once password, random char and SSID are whole, answers the
 * random char to port 10000 of the sender, as a real box does.
 */
package com.fenridor.uniplugin.speakerboxlink;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SpeakerBoxStandIn implements Runnable {

    private static final int REPLY_PORT = 10000;
    private final DatagramSocket socket;
    private final List<Integer> lengths = new ArrayList<>();
    private int total = -1;
    private int ssidCrc;
    private int pwdLength = -1;
    private byte[][] chunks;
    /** What the box received, once whole. */
    public volatile String ssid;
    public volatile String password;

    public SpeakerBoxStandIn() throws SocketException {
        socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        new Thread(this).start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public void close() {
        socket.close();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[2048];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        try {
            while (true) {
                packet.setLength(buffer.length);
                socket.receive(packet);
                byte[] data = accept(packet.getLength());
                if (data != null) {
                    byte[] reply = new byte[20];
                    Arrays.fill(reply, data[pwdLength]);
                    socket.send(new DatagramPacket(reply, reply.length, packet.getAddress(), REPLY_PORT));
                    return;
                }
            }
        } catch (IOException e) {
            // closed
        }
    }

    private int at(int fromEnd) {
        int i = lengths.size() - fromEnd;
        return i < 0 ? -1 : lengths.get(i);
    }

    /** Takes one packet length; answers the whole data once every part is in and checked. */
    private byte[] accept(int length) {
        lengths.add(length);
        // a high nibble of 8 in the magic code stands for 0
        int high = (at(4) & 0xF) == 8 && code(0x00) ? 0 : at(4) & 0xF;
        int value = high << 4 | (at(3) & 0xF);
        int crc = (at(2) & 0xF) << 4 | (at(1) & 0xF);
        if (code(0x00)) {
            if (value != total) {
                total = value;
                ssidCrc = crc;
                chunks = new byte[(total + 3) / 4][];
            }
        } else if (code(0x40)) {
            if (AirKissEncoder.crc8(new byte[]{(byte) value}) == crc) {
                pwdLength = value;
            }
        } else if (length >= 0x100 && chunks != null) {
            int count = 0;
            while (count < 4 && at(count + 1) >= 0x100) {
                count++;
            }
            int index = at(count + 1) & 0x7F;
            if (isHeader(at(count + 1)) && isHeader(at(count + 2)) && index < chunks.length
                    && count == Math.min(4, total - index * 4)) {
                byte[] crcInput = new byte[count + 1];
                crcInput[0] = (byte) index;
                for (int i = 0; i < count; i++) {
                    crcInput[i + 1] = (byte) at(count - i);
                }
                if ((AirKissEncoder.crc8(crcInput) & 0x7F) == (at(count + 2) & 0x7F)) {
                    chunks[index] = Arrays.copyOfRange(crcInput, 1, crcInput.length);
                }
            }
        }
        if (chunks == null || pwdLength < 0 || pwdLength >= total || Arrays.asList(chunks).contains(null)) {
            return null;
        }
        byte[] data = new byte[total];
        for (int i = 0; i < chunks.length; i++) {
            System.arraycopy(chunks[i], 0, data, i * 4, chunks[i].length);
        }
        byte[] ssidBytes = Arrays.copyOfRange(data, pwdLength + 1, total);
        if (AirKissEncoder.crc8(ssidBytes) != ssidCrc) {
            return null;
        }
        password = new String(data, 0, pwdLength, StandardCharsets.UTF_8);
        ssid = new String(ssidBytes, StandardCharsets.UTF_8);
        return data;
    }

    /** The last four lengths are a 4-part code starting at base (0x00 magic, 0x40 prefix). */
    private boolean code(int base) {
        for (int i = 0; i < 4; i++) {
            if (at(4 - i) < 0 || at(4 - i) >> 4 != (base >> 4) + i) {
                return false;
            }
        }
        return true;
    }

    private static boolean isHeader(int length) {
        return length >= 0x80 && length < 0x100;
    }
}
