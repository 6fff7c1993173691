/*
 * Drives an ID card reader over a serial port with fixed hex command frames, and decodes its
 * replies into card info objects. Every command goes through sendCommand, which writes a frame and
 * reads a 7-byte header starting AA AA AA 96 69. It then reads the announced payload into the
 * shared responseBuffer and leaves the reply in hex in status[0]. InitReader opens the port, reads
 * the SAM ID and derives sKey from it and the license data; the card-read methods return null
 * until the port is open. A card read sends two select commands and then read commands in a set
 * order, and parseCardInfo splits the last reply into text, photo and fingerprint sections,
 * building one of three info types chosen by a type code.
 */
package cn.vellafen.CardReaders;

import android.content.Context;

import cn.vellafen.Utils.DataUtils;
import cn.vellafen.Utils.LangUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * 串口通讯阅读器
 */
public class SerialReader extends IDCardReader {
    // 接收到的串口数据
    private byte[] responseBuffer = new byte[1024 + 768 + 256 + 256 + 16];
    private int bufferOffset = 0;             // 缓冲区偏移

    /**
     * True only when InitReader read a SAM ID and the key derived from it has at least 16
     * characters; ReadAllCardInfo passes it on to decide whether the photo is decoded, and
     * ReleaseReader clears it.
     */
    private boolean initialized;

    // 读取SAM ID命令
    private final String cmdReadSamId = "AAAAAA9669000312FFEE";
    // 选卡命令
    private final String cmdSelectBaseInfo = "AAAAAA96690003200122";
    private final String cmdSelectCardInfo = "AAAAAA96690003200221";
    // 读取文字信息
    private final String cmdReadTextInfo = "AAAAAA96690003300132";
    // 读取地址信息
    private final String cmdReadAddressInfo = "AAAAAA96690003300330";
    // 读取头像信息
    private final String cmdReadPhotoInfo = "AAAAAA96690003301023";
    private final String ackNoCard = "AAAAAA9669000400008084";
    /**
     * Compared case-insensitively with the whole reply in hex, header included, so the reply must
     * match this frame byte for byte.
     */
    private final String ackSelectBaseInfo = "AAAAAA9669000800009F0000000097";
    private final String ackReadFailed = "AAAAAA9669000400004145";
    private final String ackNotSelected = "AAAAAA9669000400008185";
    private final String ackSelectCardInfo = "AAAAAA9669000C00009000000000000000009C";

    /**
     * Static, so all SerialReader instances share these buffers; their sizes cap the photo,
     * fingerprint and text sections at 1024, 1024 and 256 bytes.
     */
    private static byte[] photoBuffer = new byte[1024];
    private static byte[] fingerBuffer = new byte[1024];
    private static byte[] infoBuffer = new byte[256];

    private static SerialReader instance;
    private static String sdkVersion = "2.0.0";

    public static String getVersion() {
        return sdkVersion;
    }

    /**
     * 获取单例阅读器实例
     */
    public static SerialReader getInstance(Context context) {
        // Created on the first call only; later calls return the same reader and ignore the
        // context passed in.
        if (instance == null)
            instance = new SerialReader(context);
        return instance;
    }

    /**
     * 设置阅读器使用的波特率
     */
    public void setBaudrate(int baudrate) {
        // Stored in a base-class field that InitReader and ReadSAMID read when they open the port.
        BAUDRATE = baudrate;
    }

    public int getBaudrate() {
        return BAUDRATE;
    }

    /**
     * 设置阅读器使用的串口名称
     */
    public void setComPort(String comPort) {
        PATH = comPort;
    }

    public String getComPort() {
        return PATH;
    }

    public boolean isOpened(){
        return this.isOpen;
    }

    public SerialReader(Context context) {
        super(context);
        CODE = 1;
        TAG = "SerialReader";
    }

    public SerialReader(Context context, String comPort, int baudrate) {
        super(context);
        CODE = 1;
        TAG = "SerialReader";
        PATH = comPort;
        BAUDRATE = baudrate;
    }

    /**
     * 初始化
     *
     * @param byLicData 阅读器的证书
     * @return 是否初始化成功
     */
    @Override
    public boolean InitReader(byte[] byLicData) {
        byte[] samIdBytes = null;

        // A second call returns true at once without reopening, even if the first call left
        // initialized false.
        if (isOpen)          // 已打开
            return true;

        String[] status = new String[1];
        try {
            // Failing to open returns false without changing initialized or isOpen.
            if (!openSerialPort(new File(PATH), BAUDRATE, 0))        // 打开串口
                return false;
            // Up to three SAM ID attempts; isOpen is raised around each one because sendCommand
            // does nothing while it is false, and it is lowered again until the end.
            for (int i = 0; i < 3; i++) {
                isOpen = true;
                samIdBytes = readSamIdBytes(status);
                isOpen = false;
                if (samIdBytes != null)
                    break;
            }

            if (samIdBytes != null) {
                // getAct combines the 16 SAM ID bytes, the license data and CODE into sKey; a key
                // under 16 characters leaves the reader uninitialized, and the license is stored
                // only when the key passes.
                sKey = getAct(samIdBytes, byLicData, CODE);
                if (sKey.length() < 16) {
                    initialized = false;
                } else {
                    initialized = true;
                    this.byLicData = byLicData;
                }
            } else {
                initialized = false;
            }
        } catch (SecurityException e) {
            e.printStackTrace();
            initialized = false;
            isOpen = false;
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            initialized = false;
            isOpen = false;
            return false;
        }
        // Reached whenever the port opened without an exception, even if no SAM ID was read or the
        // key was too short; the port then stays open, and only initialized tells these cases
        // apart.
        isOpen = true;
        return true;
    }

    /**
     * 释放阅读器
     */
    @Override
    public void ReleaseReader() {
        // Does nothing unless the port is open; otherwise it closes the port and resets the offset
        // and the init flag so InitReader can run again.
        if (isOpen) {
            closeSerialPort();
            bufferOffset = 0;
            initialized = false;
            isOpen = false;
        }
    }

    /**
     * 读取SAM ID
     */
    @Override
    public String ReadSAMID(String[] status) {
        String retStr = "";
        boolean bNew = false;

        try {
            // With no session open, the port is opened for this call only, and bNew makes the
            // finally block close it; a session that is already open stays open.
            if (!isOpen) {
                if (!openSerialPort(new File(PATH), BAUDRATE, 0))
                    return retStr;
                bNew = true;
                isOpen = true;
            }

            if (!sendCommand(cmdReadSamId, status, 300))
                return retStr;

            // After sendCommand, responseBuffer holds the payload without the 7-byte header, and a
            // good reply starts with 00 00 90.
            if (!(responseBuffer[0] == 0 && responseBuffer[1] == 0 && responseBuffer[2] == (byte) 0x90))    // 读取SAM ID失败
                return retStr;

            // Bytes 3 and 5 give the two version parts, and bytes 7 to 18 hold three 4-byte
            // serials.
            String versionMajor = DataUtils.toHexString1(responseBuffer[3]);
            String versionMinor = DataUtils.toHexString1(responseBuffer[5]);

            byte[] serial1 = new byte[4];
            System.arraycopy(responseBuffer, 7, serial1, 0, serial1.length);
            // Reversing and then reading big-endian reads each serial least significant byte
            // first, so bytes 01 00 00 00 give 1.
            reverseBytes(serial1);

            byte[] serial2 = new byte[4];
            System.arraycopy(responseBuffer, 11, serial2, 0, serial2.length);
            reverseBytes(serial2);

            byte[] serial3 = new byte[4];
            System.arraycopy(responseBuffer, 15, serial3, 0, serial3.length);
            reverseBytes(serial3);

            StringBuffer sb = new StringBuffer();

            sb.append(versionMajor);
            sb.append(".");
            sb.append(versionMinor);
            sb.append("-");
            sb.append(bytesToUnsignedLong(serial1));
            sb.append("-");
            String serial2String = Long.toString(bytesToUnsignedLong(serial2));
            // The second and third serials are zero-padded to ten digits, so 1 becomes 0000000001;
            // the first serial is not padded.
            for (int i = 0; i < 10 - serial2String.length(); i++)
                sb.append("0");
            sb.append(serial2String);
            sb.append("-");
            String serial3String = Long.toString(bytesToUnsignedLong(serial3));
            for (int i = 0; i < 10 - serial3String.length(); i++)
                sb.append("0");
            sb.append(serial3String);

            retStr = sb.toString();

        } catch (SecurityException e) {
            e.printStackTrace();
            return retStr;
        } catch (IOException e) {
            e.printStackTrace();
            return retStr;
        } finally {
            if (bNew) {
                isOpen = false;
                closeSerialPort();
            }
        }

        return retStr;
    }

    /**
     * 读取身份证基本信息
     *
     * @param status 输出状态
     * @return 身份证信息
     */
    @Override
    public IDCardInfo ReadBaseCardInfo(String[] status) {
        // Returns null at the first failed step, and status[0] then holds that step's reply or
        // error text.
        if (!isOpen)
            return null;

        if (!checkSelectBase(status))
            return null;

        if (!checkSelectCard(status))
            return null;

        // The text reply holds only text and photo lengths, so no fingerprint section is parsed,
        // and the photo is always decoded here whatever initialized says.
        if (!checkReadText(status))
            return null;

        IDCardInfo cardInfo = parseCardInfo(responseBuffer, false, true);

        return cardInfo;
    }

    /**
     * 读取身份证完整信息，包括基本信息和头像信息
     *
     * @param status 输出状态
     * @return 身份证信息
     */
    @Override
    public IDCardInfo ReadAllCardInfo(String[] status) {
        if (!isOpen)
            return null;

        if (!checkSelectBase(status))
            return null;

        if (!checkSelectCard(status))
            return null;

        // The address read is optional; if it fails, newAddress stays empty and the read goes on.
        String newAddress = "";
        if (checkReadAddress(status)) {
            try {
                // Decoded at once because the photo command that follows zero-fills and overwrites
                // responseBuffer; bytes 3 to 72 are 35 UTF-16LE characters after the status bytes.
                newAddress = new String(responseBuffer, 3, 70, "UTF-16LE").trim();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        if (!checkReadPhoto(status))
            return null;

        // The photo reply has a 6-byte length block that includes the fingerprint length, and the
        // photo is decoded only if InitReader set initialized.
        IDCardInfo cardInfo = parseCardInfo(responseBuffer, true, initialized);
        if (cardInfo != null)
            cardInfo.setNewAddress(newAddress);

        return cardInfo;
    }

    private boolean checkSelectBase(String[] status) {
        if (!sendCommand(cmdSelectBaseInfo, status, 100))
            return false;

        if (status[0].equalsIgnoreCase(ackSelectBaseInfo))
            return true;
        else
            return false;
    }

    private boolean checkSelectCard(String[] status) {
        if (!sendCommand(cmdSelectCardInfo, status, 100))
            return false;

        if (status[0].equalsIgnoreCase(ackSelectCardInfo))
            return true;
        else
            return false;
    }

    private boolean checkReadText(String[] status) {
        // Read steps accept any reply whose payload starts with 00 00 90, and the data after it
        // stays in responseBuffer for parsing.
        if (!sendCommand(cmdReadTextInfo, status, 2000))
            return false;

        if (responseBuffer[0] == 0 && responseBuffer[1] == 0 && responseBuffer[2] == (byte) 0x90)
            return true;
        else
            return false;
    }

    private boolean checkReadPhoto(String[] status) {
        if (!sendCommand(cmdReadPhotoInfo, status, 3000))
            return false;

        if (responseBuffer[0] == 0 && responseBuffer[1] == 0 && responseBuffer[2] == (byte) 0x90)
            return true;
        else
            return false;
    }

    private boolean checkReadAddress(String[] status) {
        if (!sendCommand(cmdReadAddressInfo, status, 1500))
            return false;

        if (responseBuffer[0] == 0 && responseBuffer[1] == 0 && responseBuffer[2] == (byte) 0x90)
            return true;
        else
            return false;
    }

    private IDCardInfo parseCardInfo(byte[] responseBuffer, boolean allCardInfo, boolean checkResult) {
        IDCardInfo cardInfo = null;
        // The payload holds the three status bytes, then the text and photo lengths and, when
        // allCardInfo is set, the fingerprint length, so text starts at offset 7 or 9, followed by
        // photo and then fingerprint.
        int offset = 3;

        short textLen = DataUtils.getShort(responseBuffer[offset + 0], responseBuffer[offset + 1]);
        short photoLen = DataUtils.getShort(responseBuffer[offset + 2], responseBuffer[offset + 3]);
        short fingerLen = 0;
        if (allCardInfo) {
            fingerLen = DataUtils.getShort(responseBuffer[offset + 4], responseBuffer[offset + 5]);
            offset += 6;
        } else
            offset += 4;

        // A negative text length, or one past infoBuffer's 256 bytes or past the end of the reply,
        // makes the whole parse return null.
        if (textLen < 0 || textLen > infoBuffer.length || offset + textLen > responseBuffer.length)
            return null;

        System.arraycopy(responseBuffer, offset, infoBuffer, 0, textLen);

        // 证件类型码位于文字信息第248字节

        try {
            // Text fields are UTF-16LE, two bytes per character; "I" and "J" pick the two subclass
            // types, and any other code, blank included, is treated as a resident ID card.
            String cardTypeCode = new String(infoBuffer, 248, 2, "UTF-16LE").trim();
            if (cardTypeCode.equals("I")) {
                FPRCardInfo fprCardInfo = new FPRCardInfo();
                fprCardInfo.setCardType(CardType.FPRCard);
                fprCardInfo.setCardTypeCode(cardTypeCode);
                fprCardInfo.setCardTypeName("外国人永久居留证");
                cardInfo = fprCardInfo;
            } else if (cardTypeCode.equals("J")) {
                GATCardInfo gatCardInfo = new GATCardInfo();
                gatCardInfo.setCardType(CardType.GATCard);
                gatCardInfo.setCardTypeCode(cardTypeCode);
                gatCardInfo.setCardTypeName("港澳台居民居住证");
                cardInfo = gatCardInfo;
            } else {
                IDCardInfo idCardInfo = new IDCardInfo();
                idCardInfo.setCardType(CardType.IDCard);
                idCardInfo.setCardTypeCode(cardTypeCode);
                idCardInfo.setCardTypeName("中华人民共和国居民身份证");
                cardInfo = idCardInfo;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        // When checkResult is false the photo is skipped, but photoLen still moves where the
        // fingerprint section starts.
        if (checkResult) {      // 带头像信息
            if (photoLen < 0 || photoLen > photoBuffer.length || offset + textLen + photoLen > responseBuffer.length)
                return null;
            System.arraycopy(responseBuffer, offset + textLen, photoBuffer, 0, photoLen);
            cardInfo.setPhoto(parsePhoto(photoBuffer));
        }

        if (fingerLen > 0) {      // 带指纹信息
            if (photoLen < 0 || fingerLen > fingerBuffer.length
                    || offset + textLen + photoLen + fingerLen > responseBuffer.length)
                return null;
            System.arraycopy(responseBuffer, offset + textLen + photoLen, fingerBuffer, 0, fingerLen);
            // copyOf returns exactly fingerLen bytes in a new array, not the shared static buffer.
            cardInfo.setFingerInfo(Arrays.copyOf(fingerBuffer, fingerLen));
        }

        try {
            if (cardInfo.getCardType() == CardType.FPRCard) {
                FPRCardInfo fprCardInfo = (FPRCardInfo) cardInfo;

                // Fixed offsets in the text section, each trimmed of padding; for example the
                // English name takes bytes 0 to 119, which is 60 characters.
                fprCardInfo.setFPR_ENName(new String(infoBuffer, 0, 120, "UTF-16LE").trim());
                fprCardInfo.setFPR_SexCode(new String(infoBuffer, 120, 2, "UTF-16LE").trim());
                fprCardInfo.setFPR_IDNo(new String(infoBuffer, 122, 30, "UTF-16LE").trim());
                String nationCode = new String(infoBuffer, 152, 6, "UTF-16LE").trim();
                fprCardInfo.setFPR_NationCode(nationCode);
                fprCardInfo.setFPR_Nation(parseCountry(nationCode));
                fprCardInfo.setFPR_CHNName(new String(infoBuffer, 158, 30, "UTF-16LE").trim());
                fprCardInfo.setFPR_ValidStartDate(new String(infoBuffer, 188, 16, "UTF-16LE").trim());
                fprCardInfo.setFPR_ValidEndDate(new String(infoBuffer, 204, 16, "UTF-16LE").trim());
                fprCardInfo.setFPR_Birthday(new String(infoBuffer, 220, 16, "UTF-16LE").trim());
                fprCardInfo.setFPR_IDVersion(new String(infoBuffer, 236, 4, "UTF-16LE").trim());
                fprCardInfo.setFPR_IssuingAuthorityCode(new String(infoBuffer, 240, 8, "UTF-16LE").trim());

                // Any sex code other than "1", empty included, is recorded as 女.
                if (fprCardInfo.getFPR_SexCode().equals("1")) {
                    cardInfo.setSex("男");
                    fprCardInfo.setFPR_Sex("男");
                } else {
                    cardInfo.setSex("女");
                    fprCardInfo.setFPR_Sex("女");
                }

                // The generic fields are copied from the type-specific ones, so every card type
                // can be read through the same getters.
                cardInfo.setName(fprCardInfo.getFPR_ENName());
                cardInfo.setBirthday(fprCardInfo.getFPR_Birthday());
                cardInfo.setCardNum(fprCardInfo.getFPR_IDNo());
                cardInfo.setValidStartDate(fprCardInfo.getFPR_ValidStartDate());
                cardInfo.setValidEndDate(fprCardInfo.getFPR_ValidEndDate());
                cardInfo.setRegistInstitution(fprCardInfo.getFPR_IssuingAuthorityCode());
                cardInfo.setNation(fprCardInfo.getFPR_Nation());
                return cardInfo;

            } else if (cardInfo.getCardType() == CardType.GATCard) {
                GATCardInfo gatCardInfo = (GATCardInfo) cardInfo;

                gatCardInfo.setGAT_Name(new String(infoBuffer, 0, 30, "UTF-16LE").trim());
                gatCardInfo.setGAT_SexCode(new String(infoBuffer, 30, 2, "UTF-16LE").trim());
                gatCardInfo.setGAT_ReserveA(new String(infoBuffer, 32, 4, "UTF-16LE").trim());
                gatCardInfo.setGAT_Birthday(new String(infoBuffer, 36, 16, "UTF-16LE").trim());
                gatCardInfo.setGAT_Address(new String(infoBuffer, 52, 70, "UTF-16LE").trim());
                gatCardInfo.setGAT_IDNo(new String(infoBuffer, 122, 36, "UTF-16LE").trim());
                gatCardInfo.setGAT_IssuingAuthority(new String(infoBuffer, 158, 30, "UTF-16LE").trim());
                gatCardInfo.setGAT_ValidStartDate(new String(infoBuffer, 188, 16, "UTF-16LE").trim());
                gatCardInfo.setGAT_ValidEndDate(new String(infoBuffer, 204, 16, "UTF-16LE").trim());
                gatCardInfo.setGAT_PassportNo(new String(infoBuffer, 220, 18, "UTF-16LE").trim());
                gatCardInfo.setGAT_IssuanceCount(new String(infoBuffer, 238, 4, "UTF-16LE").trim());
                gatCardInfo.setGAT_ReserveB(new String(infoBuffer, 242, 6, "UTF-16LE").trim());
                gatCardInfo.setGAT_ReserveC(new String(infoBuffer, 250, 6, "UTF-16LE").trim());

                if (gatCardInfo.getGAT_SexCode().equals("1")) {
                    cardInfo.setSex("男");
                    gatCardInfo.setGAT_Sex("男");
                } else {
                    cardInfo.setSex("女");
                    gatCardInfo.setGAT_Sex("女");
                }

                cardInfo.setName(gatCardInfo.getGAT_Name());
                cardInfo.setBirthday(gatCardInfo.getGAT_Birthday());
                cardInfo.setAddress(gatCardInfo.getGAT_Address());
                cardInfo.setCardNum(gatCardInfo.getGAT_IDNo());
                cardInfo.setValidStartDate(gatCardInfo.getGAT_ValidStartDate());
                cardInfo.setValidEndDate(gatCardInfo.getGAT_ValidEndDate());
                cardInfo.setRegistInstitution(gatCardInfo.getGAT_IssuingAuthority());
                // This layout has no nation field, so nation is set to empty.
                cardInfo.setNation("");

                return cardInfo;

            } else {
                // Fifteen characters; spaces are skipped anywhere, "·" is kept, and the first
                // character that LangUtils.isChinese rejects ends the name, so 张三 followed by
                // space padding gives "张三".
                String name = new String(infoBuffer, 0, 30, "UTF-16LE");
                String realName = "";
                for (int i = 0; i < name.length(); i++) {
                    String ch = name.substring(i, i + 1);
                    if (ch.equals(" "))
                        continue;
                    else if (ch.equals("·")) {
                        realName += ch;
                        continue;
                    } else if (!LangUtils.isChinese(ch))
                        break;

                    realName += ch;
                }
                cardInfo.setName(realName);

                // 性别，1为男，其余为女
                String sexCode = new String(infoBuffer, 30, 2, "UTF-16LE");

                // Not trimmed, so only an exact "1" gives 男.
                cardInfo.setSexCode(sexCode);

                if ("1".equals(sexCode)) {
                    cardInfo.setSex("男");
                } else {
                    cardInfo.setSex("女");
                }
                // A two-character code: "01" calls parseNation(1), and text that parseInt rejects
                // leaves nation empty.
                String nationCode = new String(infoBuffer, 32, 4, "UTF-16LE");
                String nationStr = "";
                try {
                    nationStr = parseNation(Integer.parseInt(nationCode));
                } catch (Exception e) {
                }
                cardInfo.setNation(nationStr);

                String birthday = new String(infoBuffer, 36, 16, "UTF-16LE").trim();

                cardInfo.setBirthday(birthday);

                cardInfo.setAddress(new String(infoBuffer, 52, 70, "UTF-16LE").trim());
                cardInfo.setCardNum(new String(infoBuffer, 122, 36, "UTF-16LE").trim());

                cardInfo.setRegistInstitution(new String(infoBuffer, 158, 30, "UTF-16LE").trim());
                cardInfo.setValidStartDate(new String(infoBuffer, 188, 16, "UTF-16LE").trim());
                cardInfo.setValidEndDate(new String(infoBuffer, 204, 16, "UTF-16LE").trim());

                return cardInfo;
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    // 读取SAM ID原始数据，状态码需为9000
    private byte[] readSamIdBytes(String[] status) {
        if (!sendCommand(cmdReadSamId, status, 300))
            return null;

        if (!(responseBuffer[0] == 0 && responseBuffer[1] == 0 && responseBuffer[2] == (byte) 0x90))      // 读取SAM ID失败
            return null;

        // Bytes 3 to 18 are the raw SAM ID used to derive the key; ReadSAMID formats the same
        // range as text.
        byte[] samIdBytes = new byte[16];
        System.arraycopy(responseBuffer, 3, samIdBytes, 0, samIdBytes.length);

        return samIdBytes;
    }

    /**
     * 向设备发送请求指令
     *
     * @param byInCmd 待发送的命令
     * @return 是否收到有效应答
     */
    private boolean sendCommand(String byInCmd, String[] status, int delay) {
        int r = 0;
        byte[] header;

        // Each command clears status[0] and zero-fills responseBuffer, so data from a reply must
        // be copied out before the next command.
        if (!isOpen)
            return false;

        status[0] = "";

        Arrays.fill(responseBuffer, (byte) 0);
        try {
            write(DataUtils.hexStringToBytes(byInCmd));

            // read fills from index 0, and any nonzero result is reported as "read err1:" plus the
            // value; delay is passed to read, with longer values for the text and photo reads
            // (2000, 3000) than for the selects (100).
            r = read(responseBuffer, 7, delay);

            if (r != 0) {
                status[0] = "read err1" + ":" + String.valueOf(r);
                return false;
            }

            header = new byte[7];
            System.arraycopy(responseBuffer, 0, header, 0, header.length);
            // status[0] starts as the header in hex, and on success the payload hex is appended,
            // giving the full frame.
            status[0] = DataUtils.bytesToHexString(header);

            if (responseBuffer[0] == (byte) 0xAA && responseBuffer[1] == (byte) 0xAA && responseBuffer[2] == (byte) 0xAA && responseBuffer[3] == (byte) 0x96 && responseBuffer[4] == (byte) 0x69) {     // 帧头 AA AA AA 96 69
                // 返回长度
                short dataLen = DataUtils.getShort(responseBuffer[5], responseBuffer[6]);
                // dataLen must be between 0 and 2320, the buffer size, before the payload is read.
                if (dataLen < 0 || dataLen > responseBuffer.length) {
                    status[0] = "read err2" + ":" + String.valueOf(dataLen);
                    return false;
                }
                // The payload overwrites the header from index 0, so afterwards responseBuffer[0]
                // is the first byte after the length field.
                r = read(responseBuffer, dataLen, delay);
                if (r != 0) {
                    status[0] = "read err2" + ":" + String.valueOf(r);
                    return false;
                }

                byte[] responseData = new byte[dataLen];
                System.arraycopy(responseBuffer, 0, responseData, 0, responseData.length);
                status[0] += DataUtils.bytesToHexString(responseData);

                return true;
            } else {
                // A header that does not start AA AA AA 96 69 fails without reading further.
                status[0] = "read err3";
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            // The exception message goes into status[0], and the method falls through to return
            // false.
            status[0] = e.getMessage();
        }

        return false;
    }

    // 原地反转字节顺序
    private void reverseBytes(byte[] bytes) {
        int length = bytes.length;

        // Swaps bytes from both ends inward; a middle byte of an odd-length array stays put.
        for (int k = 0; k < length / 2; k++) {
            byte temp = bytes[k];
            bytes[k] = bytes[length - 1 - k];
            bytes[length - 1 - k] = temp;
        }
    }

    // 按大端序将4字节转换为无符号整数
    private long bytesToUnsignedLong(byte[] bytes) {
        int ret = 0;
        for (int i = 0; i < bytes.length; i++) {
            // Expects exactly four bytes: byte 0 fills bits 24 to 31 and byte 3 fills bits 0 to 7.
            ret += (bytes[i] & 0xff) << 8 * (3 - i);
        }
        // The cast sign-extends a negative int, and the shift left then unsigned right by 32
        // clears the upper half, so FF FF FF FF, which is -1 as an int, gives 4294967295.
        return (long) ret << 32 >>> 32;
    }
}
