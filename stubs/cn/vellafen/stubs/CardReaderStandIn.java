/*
 * Stand-in for the card reader, a device these machines lack (not the maker's code, and not a defect).
 * It plays the reader's SAM module, the ID card lying on it (or none) and an IC card in its slots, and
 * computes each answer from the card its caller gives it and from the request. serveSerial() puts it
 * behind a pseudo-terminal made by socat; the USB and Bluetooth stand-ins hand their bytes to receive().
 */
package cn.vellafen.stubs;

import cn.vellafen.Utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Random;

public class CardReaderStandIn {
    private static final byte[] ID_HEAD = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69};
    // the third status byte of the card-reading protocol
    private static final int OK = 0x90, CARD_FOUND = 0x9F, BAD_CHECKSUM = 0x10, BAD_LENGTH = 0x11,
            BAD_COMMAND = 0x21, NO_CARD_FOUND = 0x80, NOT_SELECTED = 0x81, READ_FAILED = 0x41;
    // the second byte of a failed IC-card answer (the first names the slot: 0x10, or 0x20 for slot 7)
    private static final int IC_BAD_FRAME = 0x01, IC_NO_CARD = 0x02, IC_CARD_THERE = 0x03, IC_APDU_NO_CARD = 0x04,
            IC_SLOT_EMPTY = 0x06;

    private final byte[] samId;
    private byte[] text, photo, finger, newAddress;
    private boolean selected;
    private byte[] atr;
    private int contactlessType;
    private boolean fieldOn;
    private final boolean[] slotCards = new boolean[2];
    private int beeps;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private int corruptIndex = Integer.MIN_VALUE;
    private final Random random = new Random();
    private Process socat;

    /** @param samId the 16 bytes the SAM module answers with */
    public CardReaderStandIn(byte[] samId) {
        this.samId = samId.clone();
    }

    /** Lays an ID card on the reader: 256 text bytes, 1024 photo bytes, 1024 fingerprint bytes or null, 70 new-address bytes or null. */
    public synchronized void putCard(byte[] text, byte[] photo, byte[] finger, byte[] newAddress) {
        this.text = text;
        this.photo = photo;
        this.finger = finger;
        this.newAddress = newAddress;
        selected = false;
    }

    public synchronized void removeCard() {
        text = null;
        selected = false;
    }

    /** Puts an IC card in the slots: its ATR, and 0x0A or 0x0B for a contactless type A or B card. */
    public synchronized void putIcCard(byte[] atr, int contactlessType) {
        this.atr = atr;
        this.contactlessType = contactlessType;
    }

    /** Flips every bit of one byte of the next answer (a negative index counts from its end). */
    public synchronized void corruptNextAnswer(int index) {
        corruptIndex = index;
    }

    public synchronized int beeps() {
        return beeps;
    }

    /** Takes request bytes as they come and returns the answers to the frames they complete (none: empty). */
    public synchronized byte[] receive(byte[] data, int offset, int length) {
        pending.write(data, offset, length);
        byte[] bytes = pending.toByteArray();
        ByteArrayOutputStream answers = new ByteArrayOutputStream();
        int pos = 0;
        while (pos < bytes.length) {
            int frameLength = frameLength(bytes, pos);
            if (frameLength < 0) {
                pos++;
                continue;
            }
            if (frameLength == 0 || pos + frameLength > bytes.length)
                break;
            byte[] answer = answer(Arrays.copyOfRange(bytes, pos, pos + frameLength));
            if (corruptIndex != Integer.MIN_VALUE) {
                answer[corruptIndex < 0 ? answer.length + corruptIndex : corruptIndex] ^= (byte) 0xFF;
                corruptIndex = Integer.MIN_VALUE;
            }
            answers.write(answer, 0, answer.length);
            pos += frameLength;
        }
        pending.reset();
        pending.write(bytes, pos, bytes.length - pos);
        return answers.toByteArray();
    }

    // the whole frame's length, 0 while it is incomplete, -1 where no frame starts
    private static int frameLength(byte[] bytes, int pos) {
        int available = bytes.length - pos;
        if (bytes[pos] == 0x02)
            return available < 3 ? 0 : 3 + length(bytes, pos + 1) + 2;
        for (int i = 0; i < ID_HEAD.length && i < available; i++)
            if (bytes[pos + i] != ID_HEAD[i])
                return -1;
        return available < 7 ? 0 : 7 + length(bytes, pos + 5);
    }

    private static int length(byte[] bytes, int pos) {
        return (bytes[pos] & 0xFF) << 8 | bytes[pos + 1] & 0xFF;
    }

    private static byte xor(byte[] bytes, int from, int to) {
        byte sum = 0;
        for (int i = from; i < to; i++)
            sum ^= bytes[i];
        return sum;
    }

    private byte[] answer(byte[] frame) {
        int end = frame.length - 1;
        if (frame[0] == 0x02) {
            if (frame[end] != 0x03 || xor(frame, 3, end - 1) != frame[end - 1])
                return icFrame(new byte[] {0x10, IC_BAD_FRAME});
            return icFrame(icReply(Arrays.copyOfRange(frame, 3, end - 1)));
        }
        if (xor(frame, 5, end) != frame[end])
            return idFrame(BAD_CHECKSUM);
        if (frame.length != 10)
            return idFrame(BAD_LENGTH);
        switch ((frame[7] & 0xFF) << 8 | frame[8] & 0xFF) {
            case 0x12FF:
                return idFrame(OK, samId);
            case 0x2001:
                return text == null ? idFrame(NO_CARD_FOUND) : idFrame(CARD_FOUND, new byte[4]);
            case 0x2002:
                selected = text != null;
                return selected ? idFrame(OK, new byte[8]) : idFrame(NOT_SELECTED);
            case 0x3001:
                return selected ? idFrame(OK, lengths(text, photo), text, photo) : idFrame(READ_FAILED);
            case 0x3010:
                byte[] fingerBlock = finger == null ? new byte[0] : finger;
                return selected ? idFrame(OK, lengths(text, photo, fingerBlock), text, photo, fingerBlock)
                        : idFrame(READ_FAILED);
            case 0x3003:
                return selected && newAddress != null ? idFrame(OK, newAddress) : idFrame(READ_FAILED);
            default:
                return idFrame(BAD_COMMAND);
        }
    }

    private static byte[] lengths(byte[]... parts) {
        byte[] lengths = new byte[2 * parts.length];
        for (int i = 0; i < parts.length; i++) {
            lengths[2 * i] = (byte) (parts[i].length >> 8);
            lengths[2 * i + 1] = (byte) parts[i].length;
        }
        return lengths;
    }

    // AA AA AA 96 69, length, 00 00 status, data, XOR of length..data
    private static byte[] idFrame(int status, byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ID_HEAD, 0, ID_HEAD.length);
        int length = 3 + 1;
        for (byte[] part : parts)
            length += part.length;
        out.write(length >> 8);
        out.write(length);
        out.write(0);
        out.write(0);
        out.write(status);
        for (byte[] part : parts)
            out.write(part, 0, part.length);
        out.write(0);
        byte[] frame = out.toByteArray();
        frame[frame.length - 1] = xor(frame, 5, frame.length - 1);
        return frame;
    }

    // 02, length, data, XOR of data, 03
    private static byte[] icFrame(byte[] data) {
        byte[] frame = new byte[data.length + 5];
        frame[0] = 0x02;
        frame[1] = (byte) (data.length >> 8);
        frame[2] = (byte) data.length;
        System.arraycopy(data, 0, frame, 3, data.length);
        frame[data.length + 3] = xor(data, 0, data.length);
        frame[data.length + 4] = 0x03;
        return frame;
    }

    private static byte[] ok(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(0);
        for (byte[] part : parts)
            out.write(part, 0, part.length);
        return out.toByteArray();
    }

    private byte[] icReply(byte[] data) {
        String command = FileUtils.bytesToHex(data).toUpperCase();
        // the slot byte: 01 slot 6, 10 slot 7 (last in a slot reset, else third)
        int slotParameter = command.matches("32240000..") ? data[4] : data.length > 2 ? data[2] & 0xFF : 0;
        int slot = slotParameter == 0x10 ? 1 : 0;
        byte[] failed = {(byte) (slot == 1 ? 0x20 : 0x10), IC_NO_CARD};
        switch (command) {
            case "3113030101":
                beeps++;
                return ok();
            case "32250000":
                fieldOn = true;
                return ok();
            case "32240000":
                return fieldOn && atr != null ? ok(new byte[] {(byte) contactlessType}, atr) : failed;
            case "3251":
            case "3229FF":
            case "32410000":
                fieldOn = false;
                if (atr == null)
                    return failed;
                if (command.equals("3251"))
                    return ok(atr);
                return command.equals("3229FF") ? ok(atr, new byte[] {(byte) 0x90, 0}) : ok(new byte[1], atr);
            case "3224000001":
            case "3224000010":
                return slotCards[slot] && atr != null ? ok(atr) : failed;
            case "322101":
            case "322110":
            case "322301":
            case "322310":
                boolean insert = data[1] == 0x21;
                if (slotCards[slot] == insert)
                    return new byte[] {failed[0], (byte) (insert ? IC_CARD_THERE : IC_SLOT_EMPTY)};
                slotCards[slot] = insert;
                return ok();
        }
        if (command.startsWith("3226FF"))
            return atr == null ? failed : ok(cardResponse(Arrays.copyOfRange(data, 3, data.length)));
        if (command.startsWith("3226") && (slotParameter == 0x01 || slotParameter == 0x10)) {
            failed[1] = IC_APDU_NO_CARD;
            return slotCards[slot] && atr != null ? ok(cardResponse(Arrays.copyOfRange(data, 3, data.length))) : failed;
        }
        if (data[0] != 0x31 && data[0] != 0x32)
            return atr == null ? failed : ok(cardResponse(data));
        return new byte[] {0x10, IC_BAD_FRAME};
    }

    // the IC card answers as a small ISO 7816 card
    private byte[] cardResponse(byte[] apdu) {
        if (apdu.length < 4)
            return new byte[] {0x67, 0x00};
        switch (apdu[1]) {
            case (byte) 0xA4:   // SELECT
                return new byte[] {(byte) 0x90, 0x00};
            case (byte) 0x84:   // GET CHALLENGE
                if (apdu.length > 5)
                    return new byte[] {0x67, 0x00};   // wrong length
                int le = apdu.length > 4 && apdu[4] != 0 ? apdu[4] & 0xFF : 256;
                byte[] challenge = new byte[le + 2];
                random.nextBytes(challenge);
                challenge[le] = (byte) 0x90;
                challenge[le + 1] = 0x00;
                return challenge;
            default:
                return new byte[] {0x6D, 0x00};
        }
    }

    /** Serves the reader on a pseudo-terminal that socat makes at link; returns once the link is there. */
    public void serveSerial(File link) throws IOException, InterruptedException {
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + link, "STDIO")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        final InputStream requests = socat.getInputStream();
        final OutputStream answers = socat.getOutputStream();
        Thread pump = new Thread(() -> {
            byte[] buffer = new byte[4096];
            try {
                for (int n; (n = requests.read(buffer)) > 0; ) {
                    answers.write(receive(buffer, 0, n));
                    answers.flush();
                }
            } catch (IOException e) {
                // socat ended
            }
        });
        pump.setDaemon(true);
        pump.start();
        for (int i = 0; i < 250 && !link.exists(); i++)
            Thread.sleep(20);
    }

    public void close() throws InterruptedException {
        if (socat != null) {
            socat.destroy();
            socat.waitFor();
        }
    }
}
