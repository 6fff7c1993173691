/*
 * Drives a serial-attached card reader: it opens the port, sends fixed hex commands, and turns the
 * replies into IDCardInfo objects or raw reset and APDU responses. Two framings are used.
 * sendHexCommand writes a command string as-is and expects a reply that starts with AA AA AA 96 69
 * followed by a two-byte length. sendHexFrame wraps data with buildFrame and unwraps the reply
 * through exchangeFrame and parseFrame. Both write into the shared recvBuffer after clearing it,
 * so each caller must take what it needs from that buffer before the next command. Card reads,
 * resets, APDU exchanges and beeps all return early unless InitReader has opened the port;
 * ReadSAMID instead opens and closes the port itself when needed.
 */
package cn.vellafen.CardReaders;

import android.content.Context;

import cn.vellafen.Utils.DataUtils;
import cn.vellafen.Utils.LangUtils;
import cn.vellafen.Utils.Logs;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Relies on inherited state and helpers (PATH, BAUDRATE, CODE, TAG, isOpen, sKey, byLicData,
 * openSerialPort, read, write, getAct, parsePhoto, parseNation, parseCountry) that are not
 * declared here.
 */
public class MKR200SReader extends IDCardReader {
    /**
     * One receive buffer shared by every command method. After sendHexCommand succeeds, the
     * payload that followed the length field starts at index 0, because the second read overwrites
     * the 7-byte header.
     */
    private byte[] recvBuffer = new byte[2320];

    /**
     * The constants from here through cmdBeep go to sendHexFrame, which wraps them with
     * buildFrame. cmdTransApduPrefix is prepended to APDU bytes for seats 1 and 2.
     */
    private final String cmdResetStart = "32250000";
    private final String cmdResetEnd = "32240000";
    private final String cmdResetType5 = "32410000";
    private final String cmdResetType3 = "3251";
    private final String cmdResetType4 = "3229FF";
    private final String cmdTransApduPrefix = "3226FF";
    private final String cmdBeep = "3113030101";
    /**
     * This and the card commands below are written byte for byte by sendHexCommand, without
     * buildFrame.
     */
    private final String cmdReadSamId = "AAAAAA9669000312FFEE";

    private final String cmdFindCard = "AAAAAA96690003200122";
    private final String cmdSelectCard = "AAAAAA96690003200221";

    private final String cmdReadBaseMsg = "AAAAAA96690003300132";
    private final String cmdReadNewAddress = "AAAAAA96690003300330";
    private final String cmdReadBaseFPMsg = "AAAAAA96690003301023";
    private final String ackNoCard = "AAAAAA9669000400008084";

    /**
     * Compared case-insensitively against retstr[0], which holds the 7-byte header plus the
     * payload in hex, so the constant must spell out the whole reply frame.
     */
    private final String ackFindCard = "AAAAAA9669000800009F0000000097";

    private final String ackReadFailed = "AAAAAA9669000400004145";
    private final String ackNotSelected = "AAAAAA9669000400008185";
    private final String ackSelectCard = "AAAAAA9669000C00009000000000000000009C";

    /**
     * Set by InitReader from the length of the key getAct returns. parseCardInfo copies the photo
     * only while this is true.
     */
    private boolean licensed = false;

    /**
     * These buffers are static, so every instance of this class shares them. parseCardInfo
     * overwrites them on each parse, and photoBuffer is passed whole to parsePhoto.
     */
    private static byte[] photoBuffer = new byte[1024];
    private static byte[] fingerBuffer = new byte[1024];
    private static byte[] cardBuffer = new byte[256];

    public static String getVersion() {
        return versionName;
    }
    private static MKR200SReader instance;
    private static String versionName = "1.2.0";

    /**
     * Creates the reader on the first call only. Later calls return that same object and ignore
     * their context argument, though the public constructors can still create other instances.
     */
    public static MKR200SReader getInstance(Context context) {
        if(instance == null) {
            instance = new MKR200SReader(context);
        }
        return instance;
    }

    /**
     * Uses the fixed default port path and baud rate. CODE is later passed to getAct by
     * InitReader.
     */
    public MKR200SReader(Context context) {
        super(context);
        CODE = 1;
        TAG = "MKR200SReader";
        PATH = "/dev/ttyS2";
        BAUDRATE = 115200;
    }

    public MKR200SReader(Context context, String path, int baudRate){
        super(context);
        CODE = 1;
        TAG = "MKR200SReader";
        PATH = path;
        BAUDRATE = baudRate;
    }

    @Override
    public boolean InitReader(byte[] byLicData) {
        if (isOpen) {
            return true;
        }

        try {
            if (!openSerialPort(new File(PATH), BAUDRATE, 0)) {
                return false;
            }
            sKey = getAct(null, byLicData, CODE);

            if (sKey.length() < 16) {
                licensed = false;
            } else {
                licensed = true;
                this.byLicData = byLicData;
            }
        } catch (SecurityException e) {
            e.printStackTrace();
            isOpen = false;
            licensed = false;
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            isOpen = false;
            licensed = false;
            return false;
        }

        isOpen = true;

        return true;
    }

    @Override
    public void ReleaseReader() {
        if (isOpen) {
            closeSerialPort();
            isOpen = false;
            licensed = false;
        }
    }

    @Override
    public String ReadSAMID(String[] retstr) {
        String ret = "";

        // Records whether this call opened the port, so finally closes only a port it opened and
        // leaves one opened by InitReader untouched.
        boolean opened = false;

        try {
            if (!isOpen) {
                if (!openSerialPort(new File(PATH), BAUDRATE, 0)) {
                    return ret;
                }

                opened = true;
                isOpen = true;
            }

            if (!sendHexCommand(cmdReadSamId, retstr, 300)) {
                return ret;
            }

            // Bytes 0 to 2 of the payload must be 00 00 90 before any field is read.
            if (recvBuffer[0] != 0x00 || recvBuffer[1] != 0x00 || recvBuffer[2] != (byte)0x90) {
                return ret;
            }

            // Payload bytes 3 and 5 become the two hex parts before the first dash.
            String samHardwareVersion = DataUtils.toHexString1(recvBuffer[3]);
            String samSoftwareVersion = DataUtils.toHexString1(recvBuffer[5]);

            byte[] serial1 = new byte[4];
            System.arraycopy(recvBuffer, 7, serial1, 0, serial1.length);
            // Each 4-byte serial is stored least significant byte first. Reversing it lets
            // bytesToLong, which reads most significant byte first, give the unsigned value.
            reverseBytes(serial1);

            byte[] serial2 = new byte[4];
            System.arraycopy(recvBuffer, 11, serial2, 0, serial2.length);
            reverseBytes(serial2);

            byte[] serial3 = new byte[4];
            System.arraycopy(recvBuffer, 15, serial3, 0, serial3.length);
            reverseBytes(serial3);

            StringBuffer sb = new StringBuffer();
            sb.append(samHardwareVersion);
            sb.append(".");
            sb.append(samSoftwareVersion);
            sb.append("-");

            sb.append(bytesToLong(serial1));
            sb.append("-");

            // The second and third serials are zero-padded to ten digits. For example, bytes 01 00
            // 00 00 at index 11 reverse to 00 00 00 01 and print as 0000000001. The first serial
            // is not padded.
            String str = Long.toString(bytesToLong(serial2));
            for (int i = 0; i < 10 - str.length(); i++) {
                sb.append("0");
            }
            sb.append(str);

            sb.append("-");

            str = Long.toString(bytesToLong(serial3));
            for (int i = 0; i < 10 - str.length(); i++) {
                sb.append("0");
            }
            sb.append(str);

            ret = sb.toString();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (opened) {
                isOpen = false;
                closeSerialPort();
            }
        }

        return ret;
    }

    /**
     * Returns payload bytes 3 through 18 (16 bytes) unformatted, or null on failure. It needs the
     * port already open because sendHexCommand checks isOpen.
     */
    private byte[] readSamBytes(String[] retstr) {
        if (!sendHexCommand(cmdReadSamId, retstr, 300)) {
            return null;
        }

        if (recvBuffer[0] != 0x00 || recvBuffer[1] != 0x00 || recvBuffer[2] != (byte)0x90) {
            return null;
        }

        byte[] samIdBytes = new byte[16];
        System.arraycopy(recvBuffer, 3, samIdBytes, 0, samIdBytes.length);

        return samIdBytes;
    }

    @Override
    public IDCardInfo ReadBaseCardInfo(String[] retstr) {
        if (!isOpen) {
            return null;
        }

        if (!findCard(retstr)) {
            return null;
        }

        if (!selectCard(retstr)) {
            return null;
        }

        if (!readBaseMsg(retstr)) {
            return null;
        }

        return parseCardInfo(recvBuffer, false, licensed);
    }

    @Override
    public IDCardInfo ReadAllCardInfo(String[] retstr) {
        if (!isOpen) {
            return null;
        }

        if (!findCard(retstr)) {
            return null;
        }

        if (!selectCard(retstr)) {
            return null;
        }

        String newAddress = "";

        // The address must be decoded now, because readBaseFPMsg clears and refills recvBuffer.
        // The 70 bytes from index 3 give 35 UTF-16LE characters. If this read fails, the address
        // stays empty and the card read continues.
        if (readNewAddress(retstr)) {
            try {
                newAddress = new String(recvBuffer, 3, 70, "UTF-16LE");
                newAddress = newAddress.trim();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        if (!readBaseFPMsg(retstr)) {
            return null;
        }

        IDCardInfo cardInfo = parseCardInfo(recvBuffer, true, licensed);

        if (cardInfo != null) {
            cardInfo.setNewAddress(newAddress);
        }

        return cardInfo;
    }

    private boolean findCard(String[] retstr) {
        if (!sendHexCommand(cmdFindCard, retstr, 100)) {
            return false;
        }

        // Any reply other than the exact expected frame fails, including a well-formed reply that
        // reports no card.
        if (!retstr[0].equalsIgnoreCase(ackFindCard)) {
            return false;
        }

        return true;
    }

    private boolean selectCard(String[] retstr) {
        if (!sendHexCommand(cmdSelectCard, retstr, 100)) {
            return false;
        }

        if (!retstr[0].equalsIgnoreCase(ackSelectCard)) {
            return false;
        }

        return true;
    }

    private boolean readBaseMsg(String[] retstr) {
        // On success the payload holds two length fields and then the data, which parseCardInfo
        // reads with allCardInfo false.
        if (!sendHexCommand(cmdReadBaseMsg, retstr, 2000)) {
            return false;
        }

        if (recvBuffer[0] != (byte)0x00
                || recvBuffer[1] != (byte)0x00
                || recvBuffer[2] != (byte)0x90) {
            return false;
        }

        return true;
    }

    private boolean readBaseFPMsg(String[] retstr) {
        // This payload carries a third length field for fingerprint data, so it is parsed with
        // allCardInfo true.
        if (!sendHexCommand(cmdReadBaseFPMsg, retstr, 3000)) {
            return false;
        }

        if (recvBuffer[0] != (byte)0x00
                || recvBuffer[1] != (byte)0x00
                || recvBuffer[2] != (byte)0x90) {
            return false;
        }

        return true;
    }

    private boolean readNewAddress(String[] retstr) {
        if (!sendHexCommand(cmdReadNewAddress, retstr, 1500)) {
            return false;
        }

        if (recvBuffer[0] != (byte)0x00
                || recvBuffer[1] != (byte)0x00
                || recvBuffer[2] != (byte)0x90) {
            return false;
        }

        return true;
    }

    /**
     * Reads length fields from the payload at index 3, copies the text block into cardBuffer,
     * picks the card class from the type character, and fills fields from fixed byte offsets.
     * Returns null only if UTF-16LE decoding throws.
     */
    private IDCardInfo parseCardInfo(byte[] resultCardInfo, boolean allCardInfo, boolean licensed) {
        // Index 3 skips the three status bytes that the read helpers already checked.
        int startOffset = 3;

        short lenCardBase = DataUtils.getShort(resultCardInfo[startOffset + 0], resultCardInfo[startOffset + 1]);
        short lenPhoto = DataUtils.getShort(resultCardInfo[startOffset + 2], resultCardInfo[startOffset + 3]);
        short lenFinger = 0;

        // Base mode has two length fields, so text starts at index 7. Full mode has three, so text
        // starts at index 9. The photo follows the text, and the fingerprint follows the photo.
        if (allCardInfo) {
            lenFinger = DataUtils.getShort(resultCardInfo[startOffset + 4], resultCardInfo[startOffset + 5]);
            startOffset += 6;
        } else {
            startOffset += 4;
        }

        System.arraycopy(resultCardInfo, startOffset, cardBuffer, 0, lenCardBase);

        String cardType = null;
        IDCardInfo cardInfo = null;

        try {
            // The type is the single UTF-16LE character at bytes 248 and 249 of the text block.
            // "I" and "J" select the two subclasses, and any other value, including blank, falls
            // back to plain IDCardInfo.
            cardType = new String(cardBuffer, 248, 2, "UTF-16LE").trim();

            if (cardType.equals("I")) {
                cardInfo = new FPRCardInfo();
                cardInfo.setCardType(CardType.FPRCard);
                cardInfo.setCardTypeCode(cardType);
                cardInfo.setCardTypeName("外国人永久居留证");
            } else if (cardType.equals("J")) {
                cardInfo = new GATCardInfo();
                cardInfo.setCardType(CardType.GATCard);
                cardInfo.setCardTypeCode(cardType);
                cardInfo.setCardTypeName("港澳台居民居住证");
            } else {
                cardInfo = new IDCardInfo();
                cardInfo.setCardType(CardType.IDCard);
                cardInfo.setCardTypeCode(cardType);
                cardInfo.setCardTypeName("中华人民共和国居民身份证");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        // Without a license the photo bytes are skipped, but the fingerprint offset below still
        // counts lenPhoto.
        if (licensed) {
            System.arraycopy(resultCardInfo, startOffset + lenCardBase, photoBuffer, 0, lenPhoto);
            cardInfo.setPhoto(parsePhoto(photoBuffer));
        }

        // lenFinger stays 0 in base mode, so fingerprint data is set only by ReadAllCardInfo.
        // copyOf trims the 1024-byte buffer to the real length.
        if (lenFinger > 0) {
            System.arraycopy(resultCardInfo, startOffset + lenCardBase + lenPhoto, fingerBuffer, 0, lenFinger);
            cardInfo.setFingerInfo(Arrays.copyOf(fingerBuffer, lenFinger));
        }

        // Each offset and count below is in bytes, two per UTF-16LE character. For example, 120
        // bytes at offset 0 give a 60-character name. Every field except the ID name, sex code and
        // nation code is trimmed of padding.
        try {
            if (cardInfo.getCardType() == CardType.FPRCard) {
                FPRCardInfo cardInfoFPR = (FPRCardInfo) cardInfo;
                String str;

                str = new String(cardBuffer, 0, 120, "UTF-16LE");
                str = str.trim();
                cardInfoFPR.setFPR_ENName(str);

                str = new String(cardBuffer, 120, 2, "UTF-16LE");
                str = str.trim();
                cardInfoFPR.setFPR_SexCode(str);

                str = new String(cardBuffer, 122, 30, "UTF-16LE");
                str = str.trim();
                cardInfoFPR.setFPR_IDNo(str);

                str = new String(cardBuffer, 152, 6, "UTF-16LE");
                str = str.trim();
                cardInfoFPR.setFPR_NationCode(str);
                cardInfoFPR.setFPR_Nation(parseCountry(str));

                str = new String(cardBuffer, 158, 30, "UTF-16LE");
                str = str.trim();
                cardInfoFPR.setFPR_CHNName(str);

                str = new String(cardBuffer, 188, 16, "UTF-16LE");
                str = str.trim();
                cardInfoFPR.setFPR_ValidStartDate(str);

                str = new String(cardBuffer, 204, 16, "UTF-16LE");
                str = str.trim();
                cardInfoFPR.setFPR_ValidEndDate(str);

                str = new String(cardBuffer, 220, 16, "UTF-16LE");
                str = str.trim();
                cardInfoFPR.setFPR_Birthday(str);

                str = new String(cardBuffer, 236, 4, "UTF-16LE");
                str = str.trim();
                cardInfoFPR.setFPR_IDVersion(str);

                str = new String(cardBuffer, 240, 8, "UTF-16LE");
                str = str.trim();
                cardInfoFPR.setFPR_IssuingAuthorityCode(str);

                // A sex code of "1" selects the first fixed string; any other code, including
                // blank, selects the second.
                if (cardInfoFPR.getFPR_SexCode().equals("1")) {
                    cardInfo.setSex("男");
                    cardInfoFPR.setFPR_Sex("男");
                } else {
                    cardInfo.setSex("女");
                    cardInfoFPR.setFPR_Sex("女");
                }

                // Copies the type-specific values into the common setters so that callers can read
                // any card through the IDCardInfo getters.
                cardInfo.setName(cardInfoFPR.getFPR_ENName());
                cardInfo.setBirthday(cardInfoFPR.getFPR_Birthday());
                cardInfo.setCardNum(cardInfoFPR.getFPR_IDNo());
                cardInfo.setValidStartDate(cardInfoFPR.getFPR_ValidStartDate());
                cardInfo.setValidEndDate(cardInfoFPR.getFPR_ValidEndDate());
                cardInfo.setRegistInstitution(cardInfoFPR.getFPR_IssuingAuthorityCode());
                cardInfo.setNation(cardInfoFPR.getFPR_Nation());
            } else if (cardInfo.getCardType() == CardType.GATCard) {
                GATCardInfo cardInfoGAT = (GATCardInfo) cardInfo;
                String str;

                str = new String(cardBuffer, 0, 30, "UTF-16LE");
                str = str.trim();
                cardInfoGAT.setGAT_Name(str);

                str = new String(cardBuffer, 30, 2, "UTF-16LE");
                str = str.trim();
                cardInfoGAT.setGAT_SexCode(str);

                str = new String(cardBuffer, 32, 4, "UTF-16LE");
                str = str.trim();
                cardInfoGAT.setGAT_ReserveA(str);

                str = new String(cardBuffer, 36, 16, "UTF-16LE");
                str = str.trim();
                cardInfoGAT.setGAT_Birthday(str);

                str = new String(cardBuffer, 52, 70, "UTF-16LE");
                str = str.trim();
                cardInfoGAT.setGAT_Address(str);

                str = new String(cardBuffer, 122, 36, "UTF-16LE");
                str = str.trim();
                cardInfoGAT.setGAT_IDNo(str);

                str = new String(cardBuffer, 158, 30, "UTF-16LE");
                str = str.trim();
                cardInfoGAT.setGAT_IssuingAuthority(str);

                str = new String(cardBuffer, 188, 16, "UTF-16LE");
                str = str.trim();
                cardInfoGAT.setGAT_ValidStartDate(str);

                str = new String(cardBuffer, 204, 16, "UTF-16LE");
                str = str.trim();
                cardInfoGAT.setGAT_ValidEndDate(str);

                str = new String(cardBuffer, 220, 18, "UTF-16LE");
                str = str.trim();
                cardInfoGAT.setGAT_PassportNo(str);

                str = new String(cardBuffer, 238, 4, "UTF-16LE");
                str = str.trim();
                cardInfoGAT.setGAT_IssuanceCount(str);

                str = new String(cardBuffer, 242, 6, "UTF-16LE");
                str = str.trim();
                cardInfoGAT.setGAT_ReserveB(str);

                str = new String(cardBuffer, 250, 6, "UTF-16LE");
                str = str.trim();
                cardInfoGAT.setGAT_ReserveC(str);

                if (cardInfoGAT.getGAT_SexCode().equals("1")) {
                    cardInfo.setSex("男");
                    cardInfoGAT.setGAT_Sex("男");
                } else {
                    cardInfo.setSex("女");
                    cardInfoGAT.setGAT_Sex("女");
                }

                cardInfo.setName(cardInfoGAT.getGAT_Name());
                cardInfo.setBirthday(cardInfoGAT.getGAT_Birthday());
                cardInfo.setAddress(cardInfoGAT.getGAT_Address());
                cardInfo.setCardNum(cardInfoGAT.getGAT_IDNo());
                cardInfo.setValidStartDate(cardInfoGAT.getGAT_ValidStartDate());
                cardInfo.setValidEndDate(cardInfoGAT.getGAT_ValidEndDate());
                cardInfo.setRegistInstitution(cardInfoGAT.getGAT_IssuingAuthority());
                // This card layout carries no nation field, so the common nation is set empty.
                cardInfo.setNation("");
            } else {
                String str = "";
                // keep only Chinese characters and the middle dot of the name field
                String nameField = new String(cardBuffer, 0, 30, "UTF-16LE");
                for (int i = 0; i < nameField.length(); i++) {
                    String ch = nameField.substring(i, i + 1);

                    if (ch.equals(" "))
                        continue;

                    if (ch.equals("·")) {
                        str += ch;
                        continue;
                    }

                    // The first character that LangUtils.isChinese rejects ends the name, so
                    // anything after it is dropped. Spaces are skipped wherever they occur.
                    if (!LangUtils.isChinese(ch)){
                        break;
                    }

                    str += ch;
                }

                cardInfo.setName(str);

                // Unlike the other fields, the sex code is not trimmed, so a padded value is not
                // "1" and takes the second branch.
                str = new String(cardBuffer, 30, 2, "UTF-16LE");
                cardInfo.setSexCode(str);
                if (str.equals("1")) {
                    cardInfo.setSex("男");
                } else {
                    cardInfo.setSex("女");
                }

                str = new String(cardBuffer, 32, 4, "UTF-16LE");
                try {
                    // The two-character nation code is parsed as an integer. Any parse failure,
                    // such as blank padding, leaves the nation empty.
                    cardInfo.setNation(parseNation(Integer.parseInt(str)));
                } catch (Exception e) {
                    cardInfo.setNation("");
                }

                str = new String(cardBuffer, 36, 16, "UTF-16LE");
                str = str.trim();
                cardInfo.setBirthday(str);

                str = new String(cardBuffer, 52, 70, "UTF-16LE");
                str = str.trim();
                cardInfo.setAddress(str);

                str = new String(cardBuffer, 122, 36, "UTF-16LE");
                str = str.trim();
                cardInfo.setCardNum(str);

                str = new String(cardBuffer, 158, 30, "UTF-16LE");
                str = str.trim();
                cardInfo.setRegistInstitution(str);

                str = new String(cardBuffer, 188, 16, "UTF-16LE");
                str = str.trim();
                cardInfo.setValidStartDate(str);

                str = new String(cardBuffer, 204, 16, "UTF-16LE");
                str = str.trim();
                cardInfo.setValidEndDate(str);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return cardInfo;
    }

    /**
     * Writes the raw command, reads the 7-byte header, checks its fixed prefix, then reads the
     * number of bytes named by the length field. Returns true only if every step succeeds.
     */
    private boolean sendHexCommand(String cmdHex, String[] retstr, int timeout) {
        if (!isOpen) {
            return false;
        }

        // retstr[0] is reset here, so after any failure it holds only an error text or the header
        // hex, never a stale reply.
        retstr[0] = "";

        Arrays.fill(recvBuffer, (byte)0x00);

        try {
            write(DataUtils.hexStringToBytes(cmdHex));
            Logs.d(TAG, "SendAndRecvGA write：" + cmdHex);

            // A nonzero return from read counts as failure, and the code is placed in the error
            // text.
            int ret = read(recvBuffer, 7, timeout);
            if (ret != 0) {
                retstr[0] = "read err1:" + String.valueOf(ret);
                Logs.e(TAG, "SendAndRecvGA read err1：" + DataUtils.bytesToHexString(recvBuffer));
                return false;
            }

            byte[] recvHead = new byte[7];
            System.arraycopy(recvBuffer, 0, recvHead, 0, recvHead.length);

            retstr[0] = DataUtils.bytesToHexString(recvHead);
            Logs.d(TAG, "SendAndRecvGA read：" + retstr[0]);

            if (recvBuffer[0] != (byte)0xAA
                    || recvBuffer[1] != (byte)0xAA
                    || recvBuffer[2] != (byte)0xAA
                    || recvBuffer[3] != (byte)0x96
                    || recvBuffer[4] != (byte)0x69) {
                retstr[0] = "read err3";
                return false;
            }

            // Header bytes 5 and 6 give the payload length, which is read into recvBuffer from
            // index 0 and overwrites the header.
            short dataLen = DataUtils.getShort(recvBuffer[5], recvBuffer[6]);

            ret = read(recvBuffer, dataLen, timeout);

            if (ret != 0) {
                retstr[0] = "read err2:" + String.valueOf(ret);
                Logs.e(TAG, "SendAndRecvGA read err2：" + retstr[0]);
                return false;
            }

            byte[] recvData = new byte[dataLen];
            System.arraycopy(recvBuffer, 0, recvData, 0, recvData.length);

            // retstr[0] ends as header hex followed by payload hex, the form that the ack
            // constants are matched against.
            retstr[0] += DataUtils.bytesToHexString(recvData);
        } catch (IOException e) {
            e.printStackTrace();

            retstr[0] = e.getMessage();
            Logs.e(TAG, "SendAndRecvGA Exception：" + retstr[0]);
            return false;
        }

        return true;
    }

    /**
     * Swaps ends toward the middle in place; for 4 bytes it swaps 0 with 3 and 1 with 2.
     */
    private void reverseBytes(byte[] byteArray) {
        int size = byteArray.length;
        for (int i = 0; i < size / 2; i++) {
            byte temp = byteArray[i];
            byteArray[i] = byteArray[size - 1 - i];
            byteArray[size - 1 - i] = temp;
        }
    }

    /**
     * Treats bytes as an unsigned big-endian number: each step shifts left 8 and ORs in the byte
     * masked to 0 to 255.
     */
    private long bytesToLong(byte[] bytes) {
        long num = 0;
        for (int ix = 0; ix < bytes.length; ++ix) {
            num <<= 8;
            num |= bytes[ix] & 0xff;
        }
        // Shifting left then unsigned right by 32 keeps the low 32 bits, so FF FF FF FF gives
        // 4294967295 and not a negative value.
        return num<<32>>>32;
    }

    // frame layout: 0x02, length (2 bytes, big endian), data, XOR checksum, 0x03
    private byte[] buildFrame(byte[] apduData) {
        byte BCC = 0;

        int dataLen = apduData.length;
        byte[] result = new byte[5 + dataLen];
        int i = 0;

        result[i++] = 0x02;
        result[i++] = (byte)((dataLen >> 8) & 0xFF);
        result[i++] = (byte)(dataLen & 0xFF);

        for (int ln = 0; ln < dataLen; ln++) {
            result[i++] = apduData[ln];
            BCC ^= apduData[ln];
        }

        result[i++] = BCC;

        result[i++] = 0x03;

        return result;
    }

    /**
     * Reads the frame that exchangeFrame left at the start of recvBuffer and returns its data
     * bytes, or null when the start byte or the XOR checksum does not match.
     */
    private byte[] parseFrame() {
        if (recvBuffer[0] != 0x02) {
            return null;
        }

        byte bBCC = 0;
        int nLen = 0;
        // The length is built big-endian by hand from bytes 1 and 2, the same order buildFrame
        // writes it in.
        nLen = (recvBuffer[1] & 0xFF) << 8;
        nLen |= recvBuffer[2] & 0xFF;

        byte[] recvData = new byte[nLen];

        for (int i = 0; i < nLen; i++) {
            recvData[i] = recvBuffer[3 + i];
            bBCC = (byte) (bBCC ^ recvData[i]);
        }

        if (bBCC != recvBuffer[3 + nLen]) {
            return null;
        }

        return recvData;
    }

    /**
     * Returns 0 on success. The error codes are -1 when the 3-byte header read fails, -2 when the
     * start byte is wrong, -3 when the body read fails and -4 on IOException. The recvBuffer
     * parameter hides the field, but sendHexFrame passes the field itself.
     */
    private int exchangeFrame(byte[] cmdSend, int nSend, byte[] recvBuffer, int[] recvLen, int timeout) {
        try {
            write(cmdSend, nSend);

            byte[] recvHead = new byte[3];

            int ret = read(recvHead, 3, timeout);

            if (ret != 0) {
                return -1;
            }

            if (recvHead[0] != 0x02) {
                return -2;
            }

            int dataLen = DataUtils.getShort(recvHead[1], recvHead[2]);
            // Adds 2 so that the body read also takes the checksum byte and the trailer byte that
            // follow the data.
            dataLen = dataLen + 2;
            // The header is copied first so the buffer holds the whole frame in the layout that
            // parseFrame expects.
            System.arraycopy(recvHead, 0, recvBuffer, 0, recvHead.length);

            byte[] recvData = new byte[dataLen];

            ret = read(recvData, dataLen, timeout);
            if (ret != 0) {
                return -3;
            }

            System.arraycopy(recvData, 0, recvBuffer, recvHead.length, recvData.length);

            recvLen[0] = recvHead.length + recvData.length;
            return 0;
        } catch (IOException e) {
            return -4;
        }
    }

    /**
     * On success retstr[0] holds the unwrapped reply data in hex and pnRecv[0] holds its byte
     * count. Any exception, not only an IOException, returns false with its message in retstr[0].
     */
    private boolean sendHexFrame(String cmdHex, String[] retstr, int[] pnRecv, int timeout) {
        int ret = 0;

        if (!isOpen) {
            return false;
        }

        retstr[0] = "";

        Arrays.fill(recvBuffer, (byte)0x00);

        try {
            byte[] apduSend = buildFrame(DataUtils.hexStringToBytes(cmdHex));
            int[] frameLen = new int[1];

            ret = exchangeFrame(apduSend, apduSend.length, recvBuffer, frameLen, timeout);

            if (ret != 0) {
                retstr[0] = "read err1:" + String.valueOf(ret);
                Logs.d(retstr[0]);
                return false;
            }

            // parseFrame reads the field recvBuffer that exchangeFrame just filled, so nothing may
            // touch that buffer in between.
            byte[] recvApduData = parseFrame();

            if (recvApduData == null) {
                retstr[0] = "data crc err:" + String.valueOf(ret);
                Logs.d(retstr[0]);
                return false;
            }

            retstr[0] = DataUtils.bytesToHexString(recvApduData);
            pnRecv[0] = recvApduData.length;
        } catch (Exception e) {
            e.printStackTrace();

            retstr[0] = e.getMessage();
            Logs.d(retstr[0]);
            return false;
        }

        return true;
    }

    /**
     * Returns 0 with the answer bytes in atr and their count in atrlen[0]. It returns -1 if the
     * port is closed, -2 for an unknown seat, and -3 for a failed exchange or an unexpected reply.
     */
    public int ResetCard(int Seat, byte[] atr, int[] atrlen) {
        if (!isOpen) {
            return -1;
        }

        String[] retstr = new String[1];

        switch(Seat) {
            case 1:
            case 2:
                if (!sendHexFrame(cmdResetStart, retstr, atrlen, 300)) {
                    break;
                }

                if (!sendHexFrame(cmdResetEnd, retstr, atrlen, 300)) {
                    break;
                }

                // Only the reply to the second frame is examined; the first frame's reply is
                // overwritten in retstr.
                byte[] recvAtr = DataUtils.hexStringToBytes(retstr[0]);

                // A reply that does not start 00 00, or is too short, is copied unchanged into atr
                // and the method still returns -3.
                if (recvAtr[0] != 0x00 || recvAtr[1] != 0x00 || recvAtr.length <= 5) {
                    System.arraycopy(recvAtr, 0, atr, 0, atrlen[0]);
                    break;
                }

                // Seats 1 and 2 each require their own marker byte at index 2.
                if (Seat == 1 && recvAtr[2] != (byte)0x0A) {
                    break;
                }

                if (Seat == 2 && recvAtr[2] != (byte)0x0B) {
                    break;
                }

                // Drops the first three bytes. For example, an 8-byte reply leaves 5 answer bytes,
                // copied from index 3.
                atrlen[0] = atrlen[0] - 3;
                System.arraycopy(recvAtr, 3, atr, 0, atrlen[0]);

                return 0;
            case 3:
                if (!sendHexFrame(cmdResetType3, retstr, atrlen, 300)) {
                    break;
                }

                recvAtr = DataUtils.hexStringToBytes(retstr[0]);

                if (recvAtr[0] != 0x00 || recvAtr[1] != 0x00 || recvAtr.length <= 4) {
                    System.arraycopy(recvAtr, 0, atr, 0, atrlen[0]);
                    break;
                }

                // Seat 3 drops only the first two bytes; a 6-byte reply leaves 4.
                atrlen[0] = atrlen[0] - 2;

                System.arraycopy(recvAtr, 2, atr, 0, atrlen[0]);

                return 0;
            case 4:
                if (!sendHexFrame(cmdResetType4, retstr, atrlen, 300)) {
                    break;
                }

                recvAtr = DataUtils.hexStringToBytes(retstr[0]);

                if (recvAtr[0] != 0x00 || recvAtr[1] != 0x00 || recvAtr.length <= 6) {
                    break;
                }

                // Subtracts 4 but copies from index 2, so two leading and two trailing reply bytes
                // are left out of atr.
                atrlen[0] = atrlen[0] - 4;

                System.arraycopy(recvAtr, 2, atr, 0, atrlen[0]);

                // A further frame is sent after the answer is stored. Its result is ignored, so
                // seat 4 returns 0 either way.
                sendHexFrame(cmdResetStart, retstr, new int[1], 300);

                return 0;
            case 5:
                if (!sendHexFrame(cmdResetType5, retstr, atrlen, 300)) {
                    break;
                }

                recvAtr = DataUtils.hexStringToBytes(retstr[0]);

                if (recvAtr[0] != 0x00 || recvAtr[1] != 0x00 || recvAtr.length <= 5) {
                    System.arraycopy(recvAtr, 0, atr, 0, atrlen[0]);
                    break;
                }

                atrlen[0] = atrlen[0] - 3;

                System.arraycopy(recvAtr, 3, atr, 0, atrlen[0]);

                // Seat 5 sends a second frame after storing the answer. It returns 0 when that
                // exchange fails or its reply does not start 00 00, and -3 when the reply does
                // start 00 00.
                if (!sendHexFrame(cmdResetEnd, retstr, new int[1], 300)) {
                    return 0;
                }

                recvAtr = DataUtils.hexStringToBytes(retstr[0]);

                if (recvAtr[0] != 0x00 || recvAtr[1] != 0x00) {
                    return 0;
                }

                return -3;
            default:
                return -2;
        }

        return -3;
    }

    /**
     * Sends cmd bytes as one framed exchange and copies the reply into rsp. It returns -1 if the
     * port is closed, -2 if the exchange fails, and 0 otherwise.
     */
    public int TransApduCommand(int Seat, byte[] cmd, int cmdlen, byte[] rsp, int[] rsplen) {
        if (!isOpen) {
            return -1;
        }

        String[] retstr = new String[1];
        String sendStr;

        // Seats 1 and 2 get the fixed prefix before the APDU bytes; any other seat value sends
        // them bare.
        if (Seat == 1 || Seat == 2) {
            sendStr = cmdTransApduPrefix + DataUtils.bytesToHexString(Arrays.copyOf(cmd, cmdlen));
        } else {
            sendStr = DataUtils.bytesToHexString(Arrays.copyOf(cmd, cmdlen));
        }

        if (!sendHexFrame(sendStr, retstr, rsplen, 300)) {
            return -2;
        }

        byte[] recvRsp = DataUtils.hexStringToBytes(retstr[0]);

        // A reply starting 00 00 has those two bytes removed and rsplen reduced by 2. Any other
        // reply is copied whole, with the same return of 0.
        if (recvRsp[0] != 0x00 || recvRsp[1] != 0x00) {
            System.arraycopy(recvRsp, 0, rsp, 0, rsplen[0]);
        } else {
            rsplen[0] = rsplen[0] - 2;
            System.arraycopy(recvRsp, 2, rsp, 0, rsplen[0]);
        }

        return 0;
    }

    /**
     * Sends one fixed frame and ignores its result, so a failed exchange is not reported.
     */
    public void Beep(int time) {
        if (!isOpen) {
            return;
        }

        String[] retstr = new String[1];

        sendHexFrame(cmdBeep, retstr, new int[1], 300);
    }
}
