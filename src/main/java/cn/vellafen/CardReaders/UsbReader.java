/*
 * Drives a USB identity-card reader through Sdtapi and turns its raw records into IDCardInfo
 * objects. InitReader must run first: it builds the Sdtapi and copies the license bytes, and the
 * read methods return null while isOpen is false. GetAct then derives a key from those bytes, and
 * its result decides whether photos are decoded. Each read finds and selects a card, fills the
 * static buffers, and hands them to parseCardInfo, which slices the fixed-offset UTF-16LE record
 * into a subtype chosen by its card-type code. ReleaseReader destroys the Sdtapi and clears both
 * flags, so a new session needs InitReader and GetAct again.
 */
package cn.vellafen.CardReaders;

import android.content.Context;

import cn.vellafen.Utils.LangUtils;
import cn.vellafen.Utils.Logs;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class UsbReader extends IDCardReader {
    private Common common = null;
    private Sdtapi sdtApi = null;
    private Context context = null;
    /**
     * These static buffers are shared by every UsbReader, including ones built through the public
     * constructor, and are overwritten by each read. The 256-byte base buffer exactly covers the
     * GAT layout, whose last field ends at byte 256.
     */
    private static byte[] photoData = new byte[1024];
    private static byte[] fingerprintData = new byte[1024];
    private static byte[] baseInfoData = new byte[256];
    private boolean activated = false;
    /**
     * Created lazily on the first getInstance call; later calls return it and ignore their
     * Context.
     */
    private static UsbReader instance;
    private IUsbReaderCallback callback = null;
    private static String version = "2.0.0";
    public static String getVersion() {
        return version;
    }

    public static UsbReader getInstance(Context c) {
        if(instance == null) {
            instance = new UsbReader(c);
        }
        return instance;
    }

    public UsbReader(Context context) {
        super(context);
        isOpen = false;
        this.context = context;
        // CODE is passed unchanged to getAct in GetAct.
        CODE = 3;
        TAG = "USBReader";
        common = new Common();
    }

    @Override
    public String ReadSAMID(String[] args) {
        // Any exception, including one thrown when sdtApi has not been created yet, is logged and
        // yields this empty string.
        String samId = "";
        char[] psSAMID_char = new char[36];
        try {
            if (sdtApi.SDT_GetSAMIDToStr(psSAMID_char) == common.SUCCESS)
                samId = String.valueOf(psSAMID_char);
        } catch (Exception e) {
            Logs.e(TAG, e);
        }
        return samId;
    }


    public boolean GetAct() {
        // Set optimistically and cleared only if the key check fails. After a failure byLicData is
        // null, so a repeat GetAct passes null until InitReader copies the license again, and that
        // happens only after ReleaseReader.
        activated = true;
        byte[] imei = null;
        sKey = getAct(imei, byLicData, CODE);
        Logs.d(TAG, "GetAct Begin key=" + sKey);
        // A key shorter than 16 characters counts as a failed activation.
        if (sKey.length() < 16) {
            activated = false;
            byLicData = null;
        }
        Logs.d(TAG, "GetAct end.");
        return activated;
    }

    public boolean InitReader(byte[] sdtLib, IUsbReaderCallback usbReaderCallback) {
        // An already open reader is kept as is; a different sdtLib or callback is ignored.
        if (isOpen == true)
            return true;
        Logs.d(TAG, "InitReader begin.");
        try {
            sdtApi = new Sdtapi(context, usbReaderCallback);
        } catch (Exception e) {
            // If the Sdtapi constructor throws, isOpen stays false and the license is not stored.
            return false;
        }
        Logs.d(TAG, "InitReader end.");
        // The license is copied, so later changes to the caller's array have no effect; sdtLib
        // must be non-null, as this line is outside the try.
        byLicData = Arrays.copyOf(sdtLib, sdtLib.length);
        isOpen = true;
        return true;
    }

    @Override
    public void ReleaseReader() {
        // Clearing activated means photos stay undecoded until GetAct succeeds again.
        activated = false;
        isOpen = false;
        if (sdtApi != null) {
            sdtApi.destroy();
            sdtApi = null;
        }
    }


    @Override
    public IDCardInfo ReadBaseCardInfo(String[] args) {
        if (!isOpen)
            return null;
        // Finding and then selecting the card must happen in this order before any message read;
        // any other status gives null.
        if (sdtApi.SDT_StartFindIDCard() != common.FINDCARD) {
            return null;
        }
        if (sdtApi.SDT_SelectIDCard() != common.SELECTCARD) {
            return null;
        }
        int[] puiCHMsgLen = new int[1];
        int[] puiPHMsgLen = new int[1];
        int typeFlag = sdtApi.SDT_ReadBaseMsg(baseInfoData, puiCHMsgLen, photoData, puiPHMsgLen);
        if (typeFlag != common.SUCCESS)
            return null;
        try {
            // The photo buffer is decoded only when activated is true; the fingerprint is always
            // null here.
            return parseCardInfo(baseInfoData, photoData, null, activated);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public IDCardInfo ReadAllCardInfo(String[] args) {
        if (!isOpen)
            return null;
        if (sdtApi.SDT_StartFindIDCard() != common.FINDCARD) {
            return null;
        }
        if (sdtApi.SDT_SelectIDCard() != common.SELECTCARD) {
            return null;
        }
        int[] puiCHMsgLen = new int[1];
        int[] puiPHMsgLen = new int[1];
        int[] puiFPMsgLen = new int[1];
        byte[] psNewAddr = new byte[70];
        IDCardInfo idCardInfo = null;
        // The reported fingerprint length trims the 1024-byte buffer. A length of 0 passes null,
        // so the result's fingerprint is null rather than an empty array.
        int typeFlag = sdtApi.SDT_ReadBaseFPMsg(baseInfoData, puiCHMsgLen, photoData, puiPHMsgLen, fingerprintData, puiFPMsgLen);
        if (typeFlag == common.SUCCESS) {
            if(puiFPMsgLen[0]>0)
                idCardInfo = parseCardInfo(baseInfoData, photoData, Arrays.copyOf(fingerprintData, puiFPMsgLen[0]), activated);
            else
                idCardInfo = parseCardInfo(baseInfoData, photoData,null, activated);
            // A failed base read leaves idCardInfo null without returning here, so the new-address
            // read below still runs, but the method returns null.
            if(idCardInfo==null){
                return null;
            }
        }
        String newAddress = "";
        typeFlag = sdtApi.SDT_GetNewAddress(psNewAddr);
        if (typeFlag == common.SUCCESS)
            try {
                // 70 bytes of UTF-16LE decode to 35 characters before trimming; a failed read or a
                // decode error leaves the new address as an empty string.
                newAddress = new String(psNewAddr, 0, 70, "UTF-16LE").trim();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        if(idCardInfo != null)
            idCardInfo.setNewAddress(newAddress);
        return idCardInfo;
    }
    
    /**
     * Only UnsupportedEncodingException is turned into null here; other runtime exceptions, such
     * as one from parsePhoto, reach the caller. ReadBaseCardInfo catches those, ReadAllCardInfo
     * does not.
     */
    private IDCardInfo parseCardInfo(byte[] resultCardInfo, byte[] resultCardPhoto, byte[] resultFinger, boolean bGMReqOK) {
        IDCardInfo idCardInfo;
        FPRCardInfo fprCardInfo;
        GATCardInfo gatCardInfo;
        try {
            //识别证件类型
            String cardType = new String(resultCardInfo, 248, 2, "UTF-16LE").trim();
            if (cardType.equals("I")) {
                //外国人永久居留证
                idCardInfo = new FPRCardInfo();
                idCardInfo.setCardType(CardType.FPRCard);
                idCardInfo.setCardTypeCode(cardType);
                idCardInfo.setCardTypeName("外国人永久居留证");
                fprCardInfo = (FPRCardInfo) idCardInfo;
                // Each field is a byte offset and length halved into characters: the 120-byte
                // English name gives 60 characters, and the 30-byte ID number at 122 gives 15.
                fprCardInfo.setFPR_ENName(new String(resultCardInfo, 0, 120, "UTF-16LE").trim());
                fprCardInfo.setFPR_SexCode(new String(resultCardInfo, 120, 2, "UTF-16LE").trim());
                fprCardInfo.setFPR_IDNo(new String(resultCardInfo, 122, 30, "UTF-16LE").trim());
                String nationCode = new String(resultCardInfo, 152, 6, "UTF-16LE").trim();
                fprCardInfo.setFPR_NationCode(nationCode);
                fprCardInfo.setFPR_Nation(parseCountry(nationCode));
                fprCardInfo.setFPR_CHNName(new String(resultCardInfo, 158, 30, "UTF-16LE").trim());
                fprCardInfo.setFPR_ValidStartDate(new String(resultCardInfo, 188, 16, "UTF-16LE").trim());
                fprCardInfo.setFPR_ValidEndDate(new String(resultCardInfo, 204, 16, "UTF-16LE").trim());
                fprCardInfo.setFPR_Birthday(new String(resultCardInfo, 220, 16, "UTF-16LE").trim());
                fprCardInfo.setFPR_IDVersion(new String(resultCardInfo, 236, 4, "UTF-16LE").trim());
                fprCardInfo.setFPR_IssuingAuthorityCode(new String(resultCardInfo, 240, 8, "UTF-16LE").trim());

                //补充IDCardInfo实体
                if (fprCardInfo.getFPR_SexCode().equals("1")) {
                    idCardInfo.setSex("男");
                    fprCardInfo.setFPR_Sex("男");
                } else {
                    idCardInfo.setSex("女");
                    fprCardInfo.setFPR_Sex("女");
                }
                idCardInfo.setName(fprCardInfo.getFPR_ENName());
                idCardInfo.setBirthday(fprCardInfo.getFPR_Birthday());
                idCardInfo.setCardNum(fprCardInfo.getFPR_IDNo());
                idCardInfo.setValidStartDate(fprCardInfo.getFPR_ValidStartDate());
                idCardInfo.setValidEndDate(fprCardInfo.getFPR_ValidEndDate());
                // This layout sets no address on the base object, and its nation comes from
                // parseCountry on the 3-character code.
                idCardInfo.setRegistInstitution(fprCardInfo.getFPR_IssuingAuthorityCode());
                idCardInfo.setNation(fprCardInfo.getFPR_Nation());
            } else if (cardType.equals("J")) {
                //港澳台居民居住证
                idCardInfo = new GATCardInfo();
                idCardInfo.setCardType(CardType.GATCard);
                idCardInfo.setCardTypeCode(cardType);
                idCardInfo.setCardTypeName("港澳台居民居住证");
                gatCardInfo = (GATCardInfo) idCardInfo;
                gatCardInfo.setGAT_Name(new String(resultCardInfo, 0, 30, "UTF-16LE").trim());
                gatCardInfo.setGAT_SexCode(new String(resultCardInfo, 30, 2, "UTF-16LE").trim());
                gatCardInfo.setGAT_ReserveA(new String(resultCardInfo, 32, 4, "UTF-16LE").trim());
                gatCardInfo.setGAT_Birthday(new String(resultCardInfo, 36, 16, "UTF-16LE").trim());
                gatCardInfo.setGAT_Address(new String(resultCardInfo, 52, 70, "UTF-16LE").trim());
                // The GAT layout shares the resident ID offsets for name, birthday, address, ID
                // number, authority and validity dates, and adds fields from byte 220 on.
                gatCardInfo.setGAT_IDNo(new String(resultCardInfo, 122, 36, "UTF-16LE").trim());
                gatCardInfo.setGAT_IssuingAuthority(new String(resultCardInfo, 158, 30, "UTF-16LE").trim());
                gatCardInfo.setGAT_ValidStartDate(new String(resultCardInfo, 188, 16, "UTF-16LE").trim());
                gatCardInfo.setGAT_ValidEndDate(new String(resultCardInfo, 204, 16, "UTF-16LE").trim());
                gatCardInfo.setGAT_PassportNo(new String(resultCardInfo, 220, 18, "UTF-16LE").trim());
                gatCardInfo.setGAT_IssuanceCount(new String(resultCardInfo, 238, 4, "UTF-16LE").trim());
                gatCardInfo.setGAT_ReserveB(new String(resultCardInfo, 242, 6, "UTF-16LE").trim());
                gatCardInfo.setGAT_ReserveC(new String(resultCardInfo, 250, 6, "UTF-16LE").trim());

                //补充IDCardInfo实体
                if (gatCardInfo.getGAT_SexCode().equals("1")) {
                    idCardInfo.setSex("男");
                    gatCardInfo.setGAT_Sex("男");
                } else {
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
                // The nation is set to an empty string, because this layout has no nation field.
                idCardInfo.setNation("");
            } else {
                //中华人民共和国居民身份证
                idCardInfo = new IDCardInfo();
                idCardInfo.setCardType(CardType.IDCard);
                idCardInfo.setCardTypeCode(cardType);
                idCardInfo.setCardTypeName("中华人民共和国居民身份证");

                // Spaces are skipped anywhere, the middle dot and Chinese characters are kept, and
                // the first other character ends the name. For example, a field holding two
                // Chinese characters then padding gives those two characters, while a Latin letter
                // after them stops the scan.
                String nameField = new String(resultCardInfo, 0, 30, "UTF-16LE");
                String name = "";
                for (int i = 0; i < nameField.length(); i++) {
                    String ch = nameField.substring(i, i + 1);
                    if (ch.equals(" "))
                        continue;
                    if (ch.equals("·")) {
                        name = name + ch;
                        continue;
                    }
                    if (LangUtils.isChinese(ch)) {
                        name = name + ch;
                        continue;
                    } else {
                        break;
                    }
                }
                idCardInfo.setName(name);
                // Unlike most fields, this one is not trimmed, so a space in place of "1" maps to
                // female.
                String sexCode = new String(resultCardInfo, 30, 2, "UTF-16LE");
                idCardInfo.setSexCode(sexCode);
                if (sexCode.equals("1"))
                    idCardInfo.setSex("男");
                else
                    idCardInfo.setSex("女");
                // Two characters are parsed as an integer, so "01" gives parseNation(1). A
                // non-numeric code makes Integer.parseInt throw, leaving the nation empty.
                String nationCode = new String(resultCardInfo, 32, 4, "UTF-16LE");
                String nation = "";
                try {
                    nation = parseNation(Integer.parseInt(nationCode));
                } catch (Exception e) {
                    nation = "";
                }
                idCardInfo.setNation(nation);
                idCardInfo.setBirthday(new String(resultCardInfo, 36, 16, "UTF-16LE").trim());
                idCardInfo.setAddress(new String(resultCardInfo, 52, 70, "UTF-16LE").trim());
                idCardInfo.setCardNum(new String(resultCardInfo, 122, 36, "UTF-16LE").trim());
                idCardInfo.setRegistInstitution(new String(resultCardInfo, 158, 30, "UTF-16LE").trim());
                idCardInfo.setValidStartDate(new String(resultCardInfo, 188, 16, "UTF-16LE").trim());
                idCardInfo.setValidEndDate(new String(resultCardInfo, 204, 16, "UTF-16LE").trim());
            }
            // The photo is left unset when activation has not succeeded; the fingerprint is set
            // either way, even when null.
            if (bGMReqOK == true)
                idCardInfo.setPhoto(parsePhoto(resultCardPhoto));
            idCardInfo.setFingerInfo(resultFinger);
            return idCardInfo;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

    }
}
