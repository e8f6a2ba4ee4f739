/*
 * Answers every frame at once from templates kept in memory and queues the reply for
 * sdkFingerRecv, so no sensor, device node or wait is involved; sdkFingerClose empties the queue
 * but keeps the templates. A frame with a wrong header, length or checksum gets a bad-frame ack
 * and cancels any announced data frame. After 0x64, 0x65, 0x7b or 0x7c, the next frame's content
 * is taken as the template.
 */
package com.zcs.base;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * Stand-in for the terminal's fingerprint sensor, which the device reaches through JNI (a device that
 * can't be had here). It keeps templates in memory by slot and answers each frame that it is sent,
 * in the sensor's layout: header ef01ffffffff, packet type, length (content and checksum), status,
 * values of two bytes each or data, and the sum checksum.
 */
public class SmartPosJni {
    private static final int OK = 0x00;
    private static final int BAD_FRAME = 0x01;
    private static final int NO_IMAGE = 0x02;
    private static final int NOT_FOUND = 0x09;
    private static final int FULL = 0x1f;

    private static final int ACK = 0x07;
    private static final int DATA = 0x02;
    private static final int CHUNKS = 40;
    private static final int CHUNK_SIZE = 2304;
    private static final int FEATURE_SIZE = 32;
    /** A template takes five pages, as the driver addresses them (index * 5). */
    private static final int PAGES_PER_TEMPLATE = 5;
    /** The slots that the index table reports: 8 bytes of bits. */
    private static final int SLOTS = 64;

    private final Map<Integer, byte[]> templates = new TreeMap<>();
    private final Deque<byte[]> replies = new ArrayDeque<>();
    private boolean open;
    private int pendingCommand = -1;
    private byte[] image;

    public synchronized int sdkFingerOpen() {
        open = true;
        return 0;
    }

    public int sdkFingerOpenNew(String deviceNode) {
        return sdkFingerOpen();
    }

    public synchronized int sdkFingerClose() {
        open = false;
        replies.clear();
        return 0;
    }

    public synchronized int sdkFingerSend(byte[] frame, int length) {
        if (!open) {
            return -1;
        }
        replies.add(answer(Arrays.copyOf(frame, length)));
        return length;
    }

    /** Gives the oldest reply, or -1 when there is none (the wait times out at once). */
    public synchronized int sdkFingerRecv(byte[] buffer, int length, int timeoutMs) {
        byte[] reply = replies.poll();
        if (!open || reply == null) {
            return -1;
        }
        int n = Math.min(length, reply.length);
        System.arraycopy(reply, 0, buffer, 0, n);
        return n;
    }

    private byte[] answer(byte[] frame) {
        int end = frame.length - 2;
        if (frame.length < 12 || (frame[0] & 0xff) != 0xef || frame[1] != 0x01
                || u16(frame, 7) != frame.length - 9 || sum(frame, 6, end) != u16(frame, end)) {
            pendingCommand = -1;
            return ack(BAD_FRAME);
        }
        byte[] content = Arrays.copyOfRange(frame, 9, end);
        if (pendingCommand >= 0) {
            int command = pendingCommand;
            pendingCommand = -1;
            return takeData(command, content);
        }
        int code = content[0] & 0xff;
        switch (code) {
            case 0x71: { // empty the slot, then capture the finger to enrol into it
                int slot = u16(content, 1);
                templates.remove(slot);
                image = capture(slot);
                return ack(OK);
            }
            case 0x0a: { // one chunk of the captured image
                int chunk = content[2] & 0xff;
                if (image == null || chunk >= CHUNKS) {
                    return ack(NO_IMAGE);
                }
                return frame(DATA, Arrays.copyOfRange(image, chunk * CHUNK_SIZE, (chunk + 1) * CHUNK_SIZE));
            }
            case 0x73: // store the captured finger's template
                if (image == null) {
                    return ack(NO_IMAGE);
                }
                templates.put(content[1] & 0xff, feature(image));
                return ack(OK);
            case 0x74: { // search one slot
                int slot = content[2] & 0xff;
                return templates.containsKey(slot) ? ack(OK, values(slot)) : ack(NOT_FOUND);
            }
            case 0x75: { // delete
                int slot = content[1] & 0xff;
                templates.remove(slot);
                return ack(OK, values(slot, templates.size()));
            }
            case 0x76: // count
                return ack(OK, values(templates.size()));
            case 0x78: // state
                return ack(OK);
            case 0x79: // is the slot filled
                return ack(templates.containsKey(u16(content, 1)) ? OK : NOT_FOUND);
            case 0x1e: // index table
                return ack(OK, indexTable());
            case 0x62:
            case 0x72: { // template out
                byte[] template = templates.get(content[1] & 0xff);
                return template == null ? ack(NOT_FOUND) : ack(OK, template);
            }
            case 0x64:
            case 0x65:
            case 0x7b:
            case 0x7c: // a data frame with the template follows
                pendingCommand = code;
                return ack(OK);
            default:
                return ack(BAD_FRAME);
        }
    }

    private byte[] takeData(int command, byte[] template) {
        if (command == 0x64 || command == 0x65) { // template in, to the first free slot
            for (int slot = 0; slot < SLOTS; slot += PAGES_PER_TEMPLATE) {
                if (!templates.containsKey(slot)) {
                    templates.put(slot, template);
                    return ack(OK, command == 0x65 ? values(slot, templates.size()) : values(slot));
                }
            }
            return ack(FULL);
        }
        for (Map.Entry<Integer, byte[]> entry : templates.entrySet()) { // match or verify
            if (Arrays.equals(entry.getValue(), template)) {
                int slot = entry.getKey();
                return ack(OK, command == 0x7c ? values(slot, templates.size()) : values(slot));
            }
        }
        return ack(NOT_FOUND);
    }

    /** The finger placed on the sensor, one for each slot that it is enrolled into. */
    private static byte[] capture(int slot) {
        byte[] captured = new byte[CHUNKS * CHUNK_SIZE];
        // Captures are random bytes seeded with the slot, so enrolling the same slot always gives
        // the same image and, through the XOR fold in feature, the same 32-byte template. Match
        // and verify then find it by byte equality, not by any likeness of fingers.
        new Random(slot).nextBytes(captured);
        return captured;
    }

    private static byte[] feature(byte[] image) {
        byte[] feature = new byte[FEATURE_SIZE];
        for (int i = 0; i < image.length; i++) {
            feature[i % FEATURE_SIZE] ^= image[i];
        }
        return feature;
    }

    private byte[] indexTable() {
        byte[] table = new byte[SLOTS / 8];
        for (int slot : templates.keySet()) {
            if (slot < SLOTS) {
                table[slot / 8] |= (byte) (1 << (slot % 8));
            }
        }
        return table;
    }

    private static byte[] values(int... values) {
        byte[] bytes = new byte[values.length * 2];
        for (int i = 0; i < values.length; i++) {
            bytes[i * 2] = (byte) (values[i] >> 8);
            bytes[i * 2 + 1] = (byte) values[i];
        }
        return bytes;
    }

    private static byte[] ack(int status) {
        return ack(status, new byte[0]);
    }

    private static byte[] ack(int status, byte[] data) {
        byte[] content = new byte[data.length + 1];
        content[0] = (byte) status;
        System.arraycopy(data, 0, content, 1, data.length);
        return frame(ACK, content);
    }

    private static byte[] frame(int type, byte[] content) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0xef, 0x01, -1, -1, -1, -1, (byte) type});
        out.writeBytes(values(content.length + 2));
        out.writeBytes(content);
        byte[] body = out.toByteArray();
        out.writeBytes(values(sum(body, 6, body.length)));
        return out.toByteArray();
    }

    private static int sum(byte[] bytes, int from, int to) {
        int sum = 0;
        for (int i = from; i < to; i++) {
            sum += bytes[i] & 0xff;
        }
        return sum & 0xffff;
    }

    private static int u16(byte[] bytes, int at) {
        return (bytes[at] & 0xff) << 8 | (bytes[at + 1] & 0xff);
    }
}
