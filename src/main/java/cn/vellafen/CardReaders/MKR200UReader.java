/*
 * Drives a USB identity-card reader through the Sdtapi wrapper, turning the fixed-layout base
 * record it returns into IDCardInfo objects, and also sends framed raw commands for card reset,
 * APDU exchange and beeping. InitReader must succeed before anything else works: it creates sdtApi
 * and sets isOpen, which every read or command method checks first, and ReleaseReader undoes both.
 * Card reads go find, select, read into the shared static buffers, then buildCardInfo decodes them
 * by fixed byte offsets. Raw commands go hex string, packCommand frame, SendReceiveBytes into
 * recvBuffer, unpackResponse, hex string, after which ResetCard and TransApduCommand check the two
 * leading status bytes.
 */
package cn.vellafen.CardReaders;

import android.content.Context;

import cn.vellafen.Utils.DataUtils;
import cn.vellafen.Utils.LangUtils;
import cn.vellafen.Utils.Logs;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class MKR200UReader extends IDCardReader {

    /**
     * Holds each raw framed reply; sendCommand zero-fills it before every exchange and
     * unpackResponse parses it, so its 2320-byte size also caps the data length a reply may
     * declare.
     */
    private byte[] recvBuffer = new byte[2320];
    /**
     * Hex command bodies; sendCommand turns each into bytes and packCommand frames them, and
     * ResetCard pairs the start and end strings around card types 1, 2, 4 and 5.
     */
    private final String cmdResetStart = "32250000";
    private final String cmdResetEnd = "32240000";
    private final String cmdResetType5 = "32410000";
    private final String cmdResetType3 = "3251";
    private final String cmdResetType4 = "3229FF";
    private final String cmdTransApduPrefix = "3226FF";
    private final String cmdBeep = "3113030101";

    private Common common = null;
    private Sdtapi sdtApi = null;

    private Context context = null;

    /**
     * Static, so every instance shares these buffers; the read methods fill them and buildCardInfo
     * decodes fields straight out of baseMsgBuffer by offset.
     */
    private static byte[] photoBuffer = new byte[1024];
    private static byte[] fingerBuffer = new byte[1024];
    private static byte[] baseMsgBuffer = new byte[256];

    /**
     * Set by GetAct and cleared by ReleaseReader; buildCardInfo decodes the photo only while it is
     * true.
     */
    private boolean activated = false;
    private static MKR200UReader instance = null;
    private IUsbReaderCallback callback = null;

    private static String version = "2.2.1";
    public static String getVersion(){
        return version;
    }

    /**
     * Lazily creates one shared reader from the first context given; later calls return that
     * instance and ignore their context argument.
     */
    public static MKR200UReader getInstance(Context context){
        if(instance == null){
            instance = new MKR200UReader(context);
        }
        return instance;
    }

    /**
     * Leaves sdtApi null and isOpen false, so nothing talks to the device until InitReader runs.
     */
    public MKR200UReader(Context context){
        super(context);
        isOpen = false;
        this.context = context;
        CODE = 3;
        TAG = "MKR200UReader";
        common = new Common();
    }


    /**
     * 读取sam卡id
     *
     * */
    @Override
    public String ReadSAMID(String[] t) {
        // Returns the empty string on any failure; on success the whole 36-char array is converted
        // without trimming.
        String samid = "";
        char[] szSAMID = new char[36];

        try{
            // Before InitReader sdtApi is null, so the call throws, the catch logs it, and the
            // result stays empty.
            if (sdtApi.SDT_GetSAMIDToStr(szSAMID) == common.SUCCESS) {
                samid = String.valueOf(szSAMID);
            }
        }catch(Exception ex){
            Logs.e(TAG,ex);
        }
        return samid;
    }

    /**
     * 获取激活
     */
    public boolean GetAct() {
        byte[] licData = null;
        // The flag is raised before the check so that only a short key turns it back off.
        activated = true;
        sKey = getAct(licData, byLicData, CODE);
        Logs.d(TAG,"GetAct Begin key=" + sKey);
        // A key under 16 characters counts as not activated and also drops the stored license
        // data, so photos are not decoded afterwards.
        if (sKey.length() < 16) {
            activated = false;
            byLicData = null;
        }
        Logs.d(TAG,"GetAct end.");
        return activated;
    }

    /**
     * 初始化阅读器
     *
     * @param byLicData
     * @return
     */
    public boolean InitReader(byte[] byLicData,IUsbReaderCallback callback) {
        // Repeated calls are no-ops once open, so a second call does not replace the license data
        // or callback.
        if(isOpen){
            return true;
        }
        Logs.d(TAG,"InitReader begin.");
        try{
            // If the device wrapper cannot be built, the method returns false with isOpen still
            // false and the license left as it was.
            sdtApi = new Sdtapi(this.context,callback);
        }
        catch (Exception e) {
            return false;
        }
        Logs.d(TAG,"InitReader end.");
        // The license is stored only after the device opened, for GetAct to use later.
        this.byLicData = byLicData;
        isOpen = true;
        return true;
    }

    /**
     * 释放资源
     */
    @Override
    public void ReleaseReader() {
        // Clearing both flags makes every later read or command return its not-open result until
        // InitReader is called again.
        activated = false;
        isOpen = false;
        if(sdtApi != null){
            sdtApi.destroy();
            sdtApi = null;
        }

    }


    /**
     * 读取基本身份信息
     *
     * @param t
     * @return
     */
    @Override
    public IDCardInfo ReadBaseCardInfo(String[] t) {
        // Each step returns null on failure: not open, no card found, card not selected, read
        // failed or decode failed.
        if(!isOpen){
            return null;
        }
        if (sdtApi.SDT_StartFindIDCard() != common.FINDCARD) {
            return null;
        }
        if (sdtApi.SDT_SelectIDCard() != common.SELECTCARD) {
            return null;
        }
        int[] pcBaseMsgLen = new int[1];
        int[] pcPhotoMsgLen = new int[1];
        // The reported lengths are not used; buildCardInfo reads fields at fixed offsets and
        // receives the whole photo buffer.
        int iretn = sdtApi.SDT_ReadBaseMsg(baseMsgBuffer, pcBaseMsgLen, photoBuffer, pcPhotoMsgLen);
        if(iretn != common.SUCCESS){
            return null;
        }
        try {
            return buildCardInfo(baseMsgBuffer, photoBuffer, null, activated);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 读取全部身份信息
     *
     * @param t
     * @return
     */
    @Override
    public IDCardInfo ReadAllCardInfo(String[] t) {
        IDCardInfo info = null;
        if(!isOpen){
            return null;
        }
        // Same find-and-select sequence as the base read; the base-plus-fingerprint read follows.
        if (sdtApi.SDT_StartFindIDCard() != common.FINDCARD) {
            return null;
        }
        if (sdtApi.SDT_SelectIDCard() != common.SELECTCARD) {
            return null;
        }
        int[] pcBaseMsgLen = new int[1];
        int[] pcPhotoMsgLen = new int[1];
        int[] pcFingerMsgLen = new int[1];
        // 新地址缓冲区
        byte[] newAddressBuffer = new byte[70];

        // When this read fails, info stays null and is not built, and the method still goes on to
        // query the new address.
        int iretn = sdtApi.SDT_ReadBaseFPMsg(baseMsgBuffer, pcBaseMsgLen, photoBuffer, pcPhotoMsgLen, fingerBuffer, pcFingerMsgLen);
        if(iretn == common.SUCCESS){
            // The fingerprint bytes are trimmed to the reported length, e.g. a length of 512
            // copies the first 512 of the 1024-byte buffer; a zero length passes null.
            if (pcFingerMsgLen[0] > 0) {
                info = buildCardInfo(baseMsgBuffer, photoBuffer, Arrays.copyOf(fingerBuffer, pcFingerMsgLen[0]), activated);
            } else {
                info = buildCardInfo(baseMsgBuffer, photoBuffer, null, activated);
            }
            if(info == null){
                return null;
            }
        }

        // The address result only matters when info was built; otherwise null is returned after
        // the query.
        iretn = sdtApi.SDT_GetNewAddress(newAddressBuffer);
        String newAddr = "";
        if (iretn == common.SUCCESS) {
            try {
                // 70 bytes of UTF-16LE decode to 35 characters; on failure the address stays the
                // empty string.
                newAddr = new String(newAddressBuffer,0,70,"UTF-16LE").trim();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        if(info!=null){
            info.setNewAddress(newAddr);
        }
        return info;
    }

    /**
     * 解析基本身份信息
     *
     * @param bytes
     * @return
     */
    private IDCardInfo buildCardInfo(byte[] bytes, byte[] photoBytes, byte[] fingerBytes, boolean activated) {

        IDCardInfo idCardInfo = null;
        FPRCardInfo fprCardInfo = null;
        GATCardInfo gatCardInfo = null;
        try {
            // The type code sits at byte offset 248 as one 2-byte UTF-16LE character; it is read
            // from the bytes argument while the fields below come from baseMsgBuffer, which both
            // callers pass.
            String type = new String(bytes, 248, 2, "UTF-16LE").trim();
            //"I"：外国人永久居留证 fprCardInfo
            //"J"：港澳台居民居住证 gatCardInfo
            if (type.equals("I")) {
                //FPR
                idCardInfo = new FPRCardInfo();
                idCardInfo.setCardType(CardType.FPRCard);
                idCardInfo.setCardTypeCode(type);
                idCardInfo.setCardTypeName("外国人永久居留证");
                fprCardInfo = (FPRCardInfo)idCardInfo;

                // Offsets and lengths are in bytes, two per character, e.g. 0 to 120 gives a
                // 60-character English name and 120 to 122 the one-character sex code.
                fprCardInfo.setFPR_ENName(new String(baseMsgBuffer, 0, 120, "UTF-16LE").trim());
                fprCardInfo.setFPR_SexCode(new String(baseMsgBuffer, 120, 2, "UTF-16LE").trim());
                fprCardInfo.setFPR_IDNo(new String(baseMsgBuffer, 122, 30, "UTF-16LE").trim());
                String nationCode = new String(baseMsgBuffer, 152, 6, "UTF-16LE").trim();
                fprCardInfo.setFPR_NationCode(nationCode);
                fprCardInfo.setFPR_Nation(parseCountry(nationCode));
                fprCardInfo.setFPR_CHNName(new String(baseMsgBuffer, 158, 30, "UTF-16LE").trim());

                fprCardInfo.setFPR_ValidStartDate(new String(baseMsgBuffer, 188, 16, "UTF-16LE").trim());
                fprCardInfo.setFPR_ValidEndDate(new String(baseMsgBuffer, 204, 16, "UTF-16LE").trim());
                fprCardInfo.setFPR_Birthday(new String(baseMsgBuffer, 220, 16, "UTF-16LE").trim());
                fprCardInfo.setFPR_IDVersion(new String(baseMsgBuffer, 236, 4, "UTF-16LE").trim());
                fprCardInfo.setFPR_IssuingAuthorityCode(new String(baseMsgBuffer, 240, 8, "UTF-16LE").trim());//发证机关代码
                // Only code "1" maps to male; any other value, including empty, maps to female.
                if(fprCardInfo.getFPR_SexCode().equals("1")){
                    idCardInfo.setSex("男");
                    fprCardInfo.setFPR_Sex("男");
                }else{
                    idCardInfo.setSex("女");
                    fprCardInfo.setFPR_Sex("女");
                }
                // Copies the type-specific fields into the common IDCardInfo fields so callers can
                // read any card type the same way.
                idCardInfo.setName(fprCardInfo.getFPR_ENName());
                idCardInfo.setBirthday(fprCardInfo.getFPR_Birthday());
                idCardInfo.setCardNum(fprCardInfo.getFPR_IDNo());
                idCardInfo.setValidStartDate(fprCardInfo.getFPR_ValidStartDate());
                idCardInfo.setValidEndDate(fprCardInfo.getFPR_ValidEndDate());
                idCardInfo.setRegistInstitution(fprCardInfo.getFPR_IssuingAuthorityCode());
                idCardInfo.setNation(fprCardInfo.getFPR_Nation());


            } else if (type.equals("J")) {
                idCardInfo = new GATCardInfo();
                idCardInfo.setCardType(CardType.GATCard);
                idCardInfo.setCardTypeCode(type);
                idCardInfo.setCardTypeName("港澳台居民居住证");
                gatCardInfo = (GATCardInfo)idCardInfo;
                // This layout shares several offsets with the resident card, such as name,
                // birthday, address, number and validity dates, but adds passport number, issue
                // count and reserved fields.
                gatCardInfo.setGAT_Name(new String(baseMsgBuffer, 0, 30, "UTF-16LE").trim());
                gatCardInfo.setGAT_SexCode(new String(baseMsgBuffer, 30, 2, "UTF-16LE").trim());
                gatCardInfo.setGAT_ReserveA(new String(baseMsgBuffer, 32, 4, "UTF-16LE").trim());
                gatCardInfo.setGAT_Birthday(new String(baseMsgBuffer, 36, 16, "UTF-16LE").trim());
                gatCardInfo.setGAT_Address(new String(baseMsgBuffer, 52, 70, "UTF-16LE").trim());
                gatCardInfo.setGAT_IDNo(new String(baseMsgBuffer, 122, 36, "UTF-16LE").trim());
                gatCardInfo.setGAT_IssuingAuthority(new String(baseMsgBuffer, 158, 30, "UTF-16LE").trim());

                gatCardInfo.setGAT_ValidStartDate(new String(baseMsgBuffer, 188, 16, "UTF-16LE").trim());
                gatCardInfo.setGAT_ValidEndDate(new String(baseMsgBuffer, 204, 16, "UTF-16LE").trim());
                gatCardInfo.setGAT_PassportNo(new String(baseMsgBuffer, 220, 18, "UTF-16LE").trim());
                gatCardInfo.setGAT_IssuanceCount(new String(baseMsgBuffer, 238, 4, "UTF-16LE").trim());
                gatCardInfo.setGAT_ReserveB(new String(baseMsgBuffer, 242, 6, "UTF-16LE").trim());
                gatCardInfo.setGAT_ReserveC(new String(baseMsgBuffer, 250, 6, "UTF-16LE").trim());
                if(gatCardInfo.getGAT_SexCode().equals("1")){
                    idCardInfo.setSex("男");
                    gatCardInfo.setGAT_Sex("男");
                }else{
                    idCardInfo.setSex("女");
                    gatCardInfo.setGAT_Sex("女");
                }
                idCardInfo.setName(gatCardInfo.getGAT_Name());
                idCardInfo.setBirthday(gatCardInfo.getGAT_Birthday());
                idCardInfo.setAddress(gatCardInfo.getGAT_Address());
                idCardInfo.setCardNum(gatCardInfo.getGAT_IDNo());
                idCardInfo.setValidStartDate(gatCardInfo.getGAT_ValidStartDate());
                idCardInfo.setValidEndDate(gatCardInfo.getGAT_ValidEndDate());
                idCardInfo.setRegistInstitution(gatCardInfo.getGAT_IssuingAuthority());
                // This type carries no nation field, so an empty string is set.
                idCardInfo.setNation("");

            }
            else {
                //IDCard
                idCardInfo = new IDCardInfo();
                idCardInfo.setCardType(CardType.IDCard);
                idCardInfo.setCardTypeCode(type);
                idCardInfo.setCardTypeName("中华人民共和国居民身份证");
                // Not trimmed; the loop below stops at the first character that is not Chinese, a
                // space or the middle dot.
                String nameField = new String(baseMsgBuffer, 0, 30, "UTF-16LE");
                String name = "";
                // Skips spaces, keeps the middle dot and Chinese characters, and ends the name at
                // any other character, e.g. two Chinese characters then padding spaces yield just
                // those two characters.
                for(int i=0;i<nameField.length();i++){
                    String ch = nameField.substring(i,i+1);
                    if(!ch.equals(" ")){
                        if(ch.equals("·")){
                            name += ch;
                        }else{
                            if(LangUtils.isChinese(ch)){
                                name += ch;
                            }else{
                                break;
                            }
                        }
                    }
                }
                idCardInfo.setName(name);//姓名
                // One untrimmed character; only "1" gives male and anything else female.
                String sexCode = new String(baseMsgBuffer, 30, 2, "UTF-16LE");
                idCardInfo.setSexCode(sexCode);//性别
                String sex;
                if(sexCode.equals("1")){
                    sex = "男";
                }else{
                    sex = "女";
                }
                idCardInfo.setSex(sex);
                String nationId = new String(baseMsgBuffer, 32, 4, "UTF-16LE");
                String nation = "";
                // The 4-byte field is two digits, e.g. "01" parses to 1 before lookup; non-numeric
                // content falls back to an empty nation.
                try {
                    nation = parseNation(Integer.parseInt(nationId));
                }catch (Exception ex){
                    nation = "";
                }

                idCardInfo.setNation(nation);//民族
                idCardInfo.setBirthday(new String(baseMsgBuffer, 36, 16, "UTF-16LE").trim());//出生日期
                idCardInfo.setAddress(new String(baseMsgBuffer, 52, 70, "UTF-16LE").trim());//住址
                idCardInfo.setCardNum(new String(baseMsgBuffer, 122, 36, "UTF-16LE").trim());//公民身份号码
                idCardInfo.setRegistInstitution(new String(baseMsgBuffer, 158, 30, "UTF-16LE").trim());//签发机关
                idCardInfo.setValidStartDate(new String(baseMsgBuffer, 188, 16, "UTF-16LE").trim());//有效期开始日期
                idCardInfo.setValidEndDate(new String(baseMsgBuffer, 204, 16, "UTF-16LE").trim());//有效期结束日期
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        // Photo decoding depends on activation, but fingerprint bytes are always set, possibly
        // null.
        if (activated) {
            idCardInfo.setPhoto(parsePhoto(photoBytes));
        }
        idCardInfo.setFingerInfo(fingerBytes);
        return idCardInfo;
    }

    /**
     * 封包
     *
     * @param dataBytes
     * @return
     */
    private byte[] packCommand(byte[] dataBytes) {
        byte[] buffer = null;
        int i = 0;
        byte lrc = 0;
        int len = dataBytes.length;

        int index = 0;

        // Frame is 0x02, a 2-byte big-endian length, the data, an XOR check byte, then 0x03, hence
        // 5 extra bytes; data 01 02 gives 02 00 02 01 02 03 03.
        buffer = new byte[len + 5];
        buffer[index++] = (byte) 0x02;

        // 长度
        buffer[index++] = (byte) ((len >> 8) & 0xFF);
        buffer[index++] = (byte) (len & 0xFF);

        for (i = 0; i < len; i++) {
            buffer[index++] = dataBytes[i];
            lrc ^= dataBytes[i];
        }

        // LRC
        buffer[index++] = lrc;
        buffer[index++] = (byte) 0x03;

        return buffer;

    }

    /**
     * 解包
     *
     * @return
     */
    private byte[] unpackResponse() {

        byte[] buffer = null;
        // A reply not starting with 0x02 is rejected; a zero-filled buffer from a silent device
        // fails here too.
        if (recvBuffer[0] != (byte) 0x02) {
            return null;
        }

        int i = 0;
        byte lrc = 0;
        byte recvLrc = 0;
        int dataLen = 0;

        // 计算数据长度
        dataLen = (recvBuffer[1] & 0xFF) << 8 | (recvBuffer[2] & 0xFF);
        // Ensures the check byte at index 3 plus dataLen lies inside recvBuffer, so the copy below
        // cannot run past its end.
        if (dataLen + 4 > recvBuffer.length) {
            return null;
        }

        buffer = new byte[dataLen];

        for (i = 0; i < dataLen; i++) {
            buffer[i] = recvBuffer[3 + i];
            lrc ^= buffer[i];
        }

        recvLrc = recvBuffer[3 + dataLen];
        // The XOR of the data bytes must equal the received check byte, or the reply is dropped as
        // corrupt.
        if (lrc != recvLrc) {
            return null;
        }

        return buffer;
    }

    /**
     * 发送命令
     *
     * @param command
     * @param out
     * @param outLength
     * @param timeoutInMs
     * @return
     */
    private boolean sendCommand(String command, String[] out, int[] outLength, int timeoutInMs) {

        boolean has = false;
        // On every failure out[0] carries an error text and false is returned; on success it holds
        // the reply data as hex and outLength its byte count.
        if(!isOpen){
            return has;
        }
        out[0] = "";
        // Clearing stops bytes from an earlier reply from being parsed as part of this one.
        Arrays.fill(recvBuffer, (byte) 0);
        try {
            byte[] data = packCommand(DataUtils.hexStringToBytes(command));
            int[] outlen = new int[1];
            int result = sdtApi.SendReceiveBytes(data, data.length, recvBuffer, outlen);

            // A non-zero transfer result means no reply was parsed, and the code is reported in
            // out[0].
            if (result != 0) {
                out[0] = "read err1:" + String.valueOf(result);
                Logs.d(out[0]);
                return false;
            }

            byte[] bytes = unpackResponse();
            if (bytes == null) {
                out[0] = "data crc err:" + String.valueOf(result);
                Logs.d(out[0]);
                return false;
            }
            // Only the unframed data is returned, so callers see status bytes first.
            out[0] = DataUtils.bytesToHexString(bytes);
            outLength[0] = bytes.length;
            has = true;
        } catch (Exception e) {
            e.printStackTrace();
            out[0] = e.getMessage();
            Logs.d(out[0]);
            return false;
        }
        return has;
    }

    /**
     * 重置卡片
     *
     * @param cardType 重置卡类型(1-5)
     * @param out      输出数据
     * @param pOutLen  输出数据长度
     * @return
     */
    public int ResetCard(int cardType, byte[] out, int[] pOutLen) {
        int ret = 0;
        if(!isOpen){
            return -1;
        }
        // Raw commands need the HID variant of the reader; -4 reports any other kind.
        if (!sdtApi.usbapi.isHidReader())
            return -4;

        String[] outData = new String[1];
        byte[] bytes = null;
        switch (cardType) {
            case 1:
            case 2:

                // Types 1 and 2 send the start then the end command; only the end reply, left in
                // outData and pOutLen, is inspected.
                if (!sendCommand(cmdResetStart, outData, pOutLen, 300)) {
                    ret = -3;
                    break;
                }
                if (!sendCommand(cmdResetEnd, outData, pOutLen, 300)) {
                    ret = -3;
                    break;
                }
                bytes = DataUtils.hexStringToBytes(outData[0]);
                // The reply must start with status 00 00 and be longer than 5 bytes; otherwise -3
                // is returned with the raw reply copied into out for inspection.
                if (bytes[0] != 0x00 || bytes[1] != 0x00 || bytes.length <= 5) {
                    ret = -3;
                    System.arraycopy(bytes, 0, out, 0, pOutLen[0]);
                    break;
                }
                // The third reply byte must match the requested type, 0x0A for type 1 or 0x0B for
                // type 2, or the reset counts as failed.
                if (!(cardType == 1 && bytes[2] == 0x0A)&&
                    !(cardType == 2 && bytes[2] == 0x0B)) {
                    ret = -3;
                    break;
                }
                // Drops the 3-byte header, e.g. a 10-byte reply places bytes 3 to 9 in out with
                // length 7.
                pOutLen[0] -= 3;
                System.arraycopy(bytes, 3, out, 0, pOutLen[0]);

                break;
            case 3:

                if (!sendCommand(cmdResetType3, outData, pOutLen, 300)) {
                    ret = -3;
                    break;
                }
                bytes = DataUtils.hexStringToBytes(outData[0]);
                // Type 3 replies carry only the 2 status bytes before the data, so two are
                // stripped and the reply must exceed 4 bytes.
                if (bytes[0] != 0x00 || bytes[1] != 0x00 || bytes.length <= 4) {
                    ret = -3;
                    System.arraycopy(bytes, 0, out, 0, pOutLen[0]);
                    break;
                }
                pOutLen[0] -= 2;
                System.arraycopy(bytes, 2, out, 0, pOutLen[0]);

                break;
            case 4:

                if (!sendCommand(cmdResetType4, outData, pOutLen, 300)) {
                    ret = -3;
                    break;
                }
                bytes = DataUtils.hexStringToBytes(outData[0]);
                if (bytes[0] != 0x00 || bytes[1] != 0x00 || bytes.length <= 6) {
                    ret = -3;
                    break;
                }
                // Subtracts 4 but copies from index 2, so the status bytes and the last two bytes
                // are both left out, e.g. a 10-byte reply yields bytes 2 to 7.
                pOutLen[0] -= 4;
                System.arraycopy(bytes, 2, out, 0, pOutLen[0]);

                // 结果不影响返回值
                sendCommand(cmdResetStart, outData, new int[1], 300);

                break;
            case 5:

                if (!sendCommand(cmdResetType5, outData, pOutLen, 300)) {
                    ret = -3;
                    break;
                }
                bytes = DataUtils.hexStringToBytes(outData[0]);
                if (bytes[0] != 0x00 || bytes[1] != 0x00 || bytes.length <= 5) {
                    ret = -3;
                    System.arraycopy(bytes, 0, out, 0, pOutLen[0]);
                    break;
                }
                pOutLen[0] -= 3;
                System.arraycopy(bytes, 3, out, 0, pOutLen[0]);

                // Follow-up end command; a failed send leaves ret at 0, while a successful reply
                // starting with 00 00 turns the result into -3.
                if (sendCommand(cmdResetEnd, outData, new int[1], 300)) {
                    bytes = DataUtils.hexStringToBytes(outData[0]);
                    //此处反向返回00
                    if (bytes[0] == 0x00 && bytes[1] == 0x00) {
                        ret = -3;
                        break;
                    }
                }

                break;
            default:
                // Only types 1 to 5 are supported; any other value returns -2 without talking to
                // the device.
                ret = -2;
                break;
        }
        return ret;
    }

    /**
     * 发送APDU命令
     *
     * @param cardType 卡类型
     * @param inData   inputCmd
     * @param length   apdu长度
     * @param out      outData
     * @param pOutLen  dataLen
     * @return
     */
    public int TransApduCommand(int cardType, byte[] inData, int length, byte[] out, int[] pOutLen) {
        int ret = 0;
        if(!isOpen){
            return -1;
        }
        if (!sdtApi.usbapi.isHidReader())
            return -4;

        String[] outData = new String[1];
        String cmd = "";

        // Sends only the first length bytes; if length exceeds inData, Arrays.copyOf pads with
        // zero bytes.
        byte[] bytes = Arrays.copyOf(inData, length);
        // Types 1 and 2 wrap the APDU behind a fixed prefix, while other types send the APDU bytes
        // alone as the command body.
        if (cardType == 1 || cardType == 2) {
            cmd = cmdTransApduPrefix + DataUtils.bytesToHexString(bytes);
            // A failed exchange returns -2, leaving out untouched.
            if (!sendCommand(cmd, outData, pOutLen, 300)) {
                ret = -2;
                return ret;
            }
            bytes = DataUtils.hexStringToBytes(outData[0]);
            // A non-zero status still returns 0 but copies the whole reply, status bytes included,
            // so callers must check the first two bytes of out.
            if (bytes[0] != 0x00 || bytes[1] != 0x00) {
                System.arraycopy(bytes, 0, out, 0, pOutLen[0]);
                return ret;
            }
            // On 00 00 status the two status bytes are stripped, e.g. a 6-byte reply puts 4 bytes
            // into out.
            pOutLen[0] -= 2;
            System.arraycopy(bytes, 2, out, 0, pOutLen[0]);
        } else {
            cmd = DataUtils.bytesToHexString(bytes);
            if (!sendCommand(cmd, outData, pOutLen, 300)) {
                ret = -2;
                return ret;
            }
            bytes = DataUtils.hexStringToBytes(outData[0]);
            if (bytes[0] != 0x00 || bytes[1] != 0x00) {
                System.arraycopy(bytes, 0, out, 0, pOutLen[0]);
                return ret;
            }
            pOutLen[0] -= 2;
            System.arraycopy(bytes, 2, out, 0, pOutLen[0]);
        }

        return ret;
    }

    /**
     * 发卡器蜂鸣
     *
     * @param nTime
     */
    public void Beep(int nTime) {
        // Silently does nothing when closed or not a HID reader; the fixed beep command's reply
        // and success are discarded.
        if(!isOpen){
            return;
        }
        if (!sdtApi.usbapi.isHidReader())
            return;

        String[] outData = new String[1];
        int[] pOutLen = new int[1];
        sendCommand(cmdBeep, outData, pOutLen, 300);
    }

}
