package cn.vellafen.CardReaders;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import cn.vellafen.stubs.CardReaderStandIn;

/** The cards the tests lay on the card-reader stand-in, as the cards hold them. */
public final class Cards {
    public static final String SAM_ID = "05.01-12345678-0001234567-4000000000";
    public static final byte[] ATR = {0x3B, (byte) 0x8F, (byte) 0x80, 0x01, (byte) 0x80, 0x4F};

    private Cards() {
    }

    public static CardReaderStandIn standIn() {
        // Laid out so the readers print SAM_ID: bytes 0 and 2 give 05.01 and the three
        // little-endian words at 4, 8 and 12 give the numbers, 4000000000 being above the int
        // range.
        byte[] samId = new byte[16];
        samId[0] = 0x05;
        samId[2] = 0x01;
        putLittleEndian(samId, 4, 12345678L);
        putLittleEndian(samId, 8, 1234567L);
        putLittleEndian(samId, 12, 4000000000L);
        CardReaderStandIn standIn = new CardReaderStandIn(samId);
        standIn.putIcCard(ATR, 0x0A);
        return standIn;
    }

    private static void putLittleEndian(byte[] bytes, int offset, long value) {
        for (int i = 0; i < 4; i++)
            bytes[offset + i] = (byte) (value >> (8 * i));
    }

    // text fields: offset, size in bytes, value (UTF-16LE, padded with spaces)
    public static byte[] text(Object... fields) {
        // 128 spaces encode to 256 UTF-16LE bytes; each value is cut to its field size and the
        // rest of the field stays spaces.
        byte[] text = new String(new char[128]).replace('\0', ' ').getBytes(StandardCharsets.UTF_16LE);
        for (int i = 0; i < fields.length; i += 3) {
            byte[] value = ((String) fields[i + 2]).getBytes(StandardCharsets.UTF_16LE);
            System.arraycopy(value, 0, text, (Integer) fields[i], Math.min(value.length, (Integer) fields[i + 1]));
        }
        return text;
    }

    public static byte[] resident() {
        // The name value ends in two Latin letters; the reader tests still expect only 古丽·买买提.
        return text(0, 30, "古丽·买买提AB", 30, 2, "2", 32, 4, "05", 36, 16, "19851225",
                52, 70, "新疆乌鲁木齐市天山区解放南路1号", 122, 36, "65010219851225002X",
                158, 30, "乌鲁木齐市公安局天山分局", 188, 16, "20200101", 204, 16, "20400101");
    }

    public static byte[] foreigner(String country) {
        return text(0, 120, "SMITH, JOHN", 120, 2, "1", 122, 30, "USA110085122501", 152, 6, country,
                158, 30, "约翰史密斯", 188, 16, "20200101", 204, 16, "20300101", 220, 16, "19851225",
                236, 4, "01", 240, 8, "1500", 248, 2, "I");
    }

    public static byte[] hongKongResident() {
        return text(0, 30, "陈大文", 30, 2, "1", 36, 16, "19851225", 52, 70, "广东省深圳市福田区福华路1号",
                122, 36, "810000198512250011", 158, 30, "深圳市公安局", 188, 16, "20200101",
                204, 16, "20250101", 220, 18, "H12345678", 238, 4, "01", 248, 2, "J");
    }

    public static byte[] newAddress(String address) {
        // The text block is 256 bytes; only its first 70 are kept.
        return Arrays.copyOf(text(0, 70, address), 70);
    }

    public static byte[] block(int seed) {
        byte[] block = new byte[1024];
        // Byte i is i*seed cut to 8 bits, e.g. seed 3 gives 0, 3, 6, ...; different seeds let
        // tests tell photo from fingerprint.
        for (int i = 0; i < block.length; i++)
            block[i] = (byte) (i * seed);
        return block;
    }
}
