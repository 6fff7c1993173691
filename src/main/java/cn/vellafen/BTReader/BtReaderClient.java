/*
 * Drives an identity-card reader over a Bluetooth serial link as a subclass of IDCardReader.
 * connectBt registers a broadcast receiver, opens the link through BluetoothChatService and then
 * calls InitReader, which sets isOpen; the public read methods send through sendAndReceive, which
 * refuses to run until isOpen is true. sendAndReceive writes a hex command, checks the reply frame
 * and leaves its payload in responseBuffer, which the read helpers inspect and parseCardInfo
 * decodes into IDCardInfo, FPRCardInfo or GATCardInfo. Card reads run in the order select,
 * confirm, read, each step needing the previous reply to pass. The photo, fingerprint and text
 * buffers and the callback are static, so all instances share them.
 */
package cn.vellafen.BTReader;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import cn.vellafen.CardReaders.CardType;
import cn.vellafen.CardReaders.FPRCardInfo;
import cn.vellafen.CardReaders.GATCardInfo;
import cn.vellafen.CardReaders.IDCardInfo;
import cn.vellafen.CardReaders.IDCardReader;
import cn.vellafen.Utils.DataUtils;
import cn.vellafen.Utils.LangUtils;
import cn.vellafen.Utils.Logs;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class BtReaderClient extends IDCardReader {
	
	
	/** 链接结果*/
	public final static String CONNECT_RESULT = "connect_result";
	

	// 激活请求码
	private static final int baseCode = 1;

	private boolean initialized = false;
	// 设备验证码
	private String activationCode = "";


	/**
	 * Holds only the payload of the last frame that sendAndReceive accepted, starting after the
	 * 7-byte header; it is zeroed before each exchange and every read helper and parseCardInfo
	 * index into it, so each exchange overwrites what the previous one left.
	 */
	private byte[] responseBuffer = new byte[2320];

	/**
	 * Receives the raw frame, header included, from BluetoothChatService.read.
	 */
	private byte[] receiveBuffer = new byte[2321];

	private final String cmdResetStart = "322500";
	private final String cmdResetEnd = "322400";
	private final String cmdResetType5 = "324100";
	private final String cmdResetType4 = "3229FF";
	private final String cmdTransApduPrefix = "3226FF";
	
	private final String cmdReadSamId = "AAAAAA9669000312FFEE"; 
	private final String cmdSelectCard = "AAAAAA96690003200122";
	private final String cmdSelectCardDetail = "AAAAAA96690003200221";	
	private final String cmdReadPersonInfo = "AAAAAA96690003300132";
	private final String cmdReadAddressInfo = "AAAAAA96690003300330";
	private final String cmdReadFingerprintInfo = "AAAAAA96690003301023";

	private final String ackNoCard = "AAAAAA9669000400008084";	

	/**
	 * Compared with the hex of the whole reply frame, header included, because sendAndReceive puts
	 * header and payload together into ack[0]; its length bytes 00 08 match the 8 payload bytes
	 * that follow.
	 */
	private final String ackSelectCard = "AAAAAA9669000800009F0000000097";
	private final String ackReadFailed = "AAAAAA9669000400004145";
	private final String ackNotSelected = "AAAAAA9669000400008185";
	private final String ackSelectCardDetail = "AAAAAA9669000C00009000000000000000009C";



	private boolean activated = false;

	/**
	 * Static, so every instance decodes into the same buffers; parseCardInfo needs photoLen and
	 * textLen to fit these 1024- and 256-byte sizes or System.arraycopy throws.
	 */
	private static byte[] photoBuffer = new byte[1024];
	private static byte[] fingerBuffer = new byte[1024];
	private static byte[] cardDataBuffer = new byte[256];

	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothChatService mChatService;


	private Context context;
	

	private ProgressDialog progressDialog;

	private boolean readerReady = false;



	private boolean btConnected = false;


	private static String version = "2.0.0";

	public static String getVersion() {
		return version;
	}


	/**
	 * Set by connectBt to the address passed in and used to look up the remote device.
	 */
	String macAddress = "";

	boolean connecting = true;

	byte[] sessionKeyA = new byte[16];
	byte[] sessionKeyB = new byte[16];

	boolean disconnected = false;
	
	int lastStatus = 0;

	
	public static final int CONNECTY_SUCCESS = 100;
	public static final int CONNECTY_FAIL = 101;
	/**
	 * Static, so setCallBack on any instance replaces the listener for all instances; disconnectBt
	 * and the disconnect receiver notify it only when it is non-null.
	 */
	public static IClientCallBack callBack;

	public void setCallBack(IClientCallBack callBack) {
		this.callBack = callBack;
	}
	
	/**
	 * Notifies the listener passed in, not the stored callBack, that the link is down; a null
	 * argument throws NullPointerException.
	 */
	public void lost(IClientCallBack callBack) {
		callBack.onBtState(false);
		
	}

	/**
	 * CODE becomes 2 here and is later handed to getAct by InitReader.
	 */
	public BtReaderClient(Context context) {
		super(context);
		this.context = context;
		CODE = baseCode + 1;
		mChatService = new BluetoothChatService(null);
	}

	public final static boolean STATUS_DISCONNECT = false;
	public final static boolean STATUS_CONNECT = true;

	private static final int RECV_CACHE_SIZE = 4000;
	private byte[] recvCache = new byte[RECV_CACHE_SIZE];

	/**
	 * Resets the flags, closes the reader so sendAndReceive stops sending, stops the link and
	 * unregisters the receiver added by connectBt. Any exception, such as unregistering a receiver
	 * that connectBt never registered, is caught and true is still returned; the callback is then
	 * not notified.
	 */
	public boolean disconnectBt() {

		try {
			
			lastStatus = 0;
			disconnected  = false;
			ReleaseReader();
			mChatService.stop();

			context.unregisterReceiver(btStateReceiver);
			if(null!=callBack) {
				callBack.onBtState(false);
			}
			return true;
		} catch (Exception e) {
			return true;
		}
	}

	/**
	 * Returns 0 when the link opens and InitReader has run, and 1 on any failure or exception,
	 * with isOpen left false. The receiver is registered before the connect attempt and stays
	 * registered even if the attempt fails, until disconnectBt unregisters it.
	 */
	public int connectBt(String address, String devicename, byte[] byLicData) {
		try {
			connecting = true;
			
			macAddress = address;
			isOpen = false;
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

			// Get the BLuetoothDevice object
			BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(macAddress);

			// Register for Bluetooth connection state broadcasts
			IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
			filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
			context.registerReceiver(btStateReceiver, filter);

			// Attempt to connect to the device
			if (mChatService.connect1(device)) {
				
				// Pauses 500 ms after connect1 succeeds and before InitReader marks the reader
				// open.
				Thread.sleep(500);

				InitReader(byLicData);
				return 0;
			} else {
				isOpen = false;
				return 1;
			}
		} catch (Exception e) {
			isOpen = false;
			return 1;
		}
	}


	/**
	 * Fetches the activation code through getAct with CODE and the licence data. Only a
	 * SecurityException from getAct leaves the reader closed and returns false; on a normal return
	 * it stores byLicData, sets activated and isOpen to true and returns true.
	 */
	@Override
	public boolean InitReader(byte[] byLicData) {
		try {
			activationCode = getAct(null, byLicData, CODE);
			if (activationCode.length() < 16) {
				activated = false;
			} else {
				activated = true;
			}
		} catch (SecurityException e) {

			e.printStackTrace();
			isOpen = false;
			activated = false;
			return false;
		}
		activated = true;
		this.byLicData = byLicData;
		isOpen = true;
		return true;
	}
	


	/**
	 * Clears isOpen and activated, so sendAndReceive refuses to send and parseCardInfo skips the
	 * photo until InitReader runs again.
	 */
	@Override
	public void ReleaseReader() {
		isOpen = false;
		activated = false;
	}


	
	/**
	 * Sends one hex command and fills ack[0] with the hex of the reply frame, header plus payload,
	 * or with an error text; returns true only for a frame whose length field matches the byte
	 * count read. If the first read returns 0 bytes the command is written once more and read
	 * again, and a second empty read returns false.
	 */
	private boolean sendAndReceive(String src, String[] ack, int timeout) {
		if (!isOpen)
			return false;
		ack[0] = "";
		Arrays.fill(responseBuffer, (byte) 0x00);
		try {
			mChatService.write(DataUtils.hexStringToBytes(src));
			Logs.d(TAG, "SendAndRecvGA-write："+src);

			int recvlen = mChatService.read(receiveBuffer, timeout,90);
			if (recvlen==0) {
				ack[0] ="read err1:" + String.valueOf(recvlen);
				Logs.d(TAG, "read err1");
				mChatService.write(DataUtils.hexStringToBytes(src));
				Logs.d(TAG, "SendAndRecvGA-write2："+src);

				recvlen = mChatService.read(receiveBuffer, timeout,90);
				
				if (recvlen==0) {
					Logs.d(TAG, "read err1");
					return false;
				}  
			}
			Logs.d(TAG, "SendAndRecvGA-read："+DataUtils.bytesToHexString(receiveBuffer));
			
			
			// The 7-byte header is the five fixed bytes checked below plus the two-byte length in
			// bytes 5 and 6.
			byte[] ackHeader = new byte[7];
			System.arraycopy(receiveBuffer, 0, ackHeader, 0, ackHeader.length);
			ack[0] = DataUtils.bytesToHexString(ackHeader);
			if (receiveBuffer[0] == (byte)0xAA && receiveBuffer[1] == (byte)0xAA
					&& receiveBuffer[2] == (byte)0xAA && receiveBuffer[3] == (byte)0x96
					&& receiveBuffer[4] == 0x69) {
				short len = DataUtils.getShort(receiveBuffer[5], receiveBuffer[6]);
				// Example: a select-card reply of 15 bytes carries length 8, and 8 + 7 = 15
				// passes; any other total, such as a partial read, returns false.
				if (len + 7 != recvlen) {
					ack[0] = "read err2:" + String.valueOf(recvlen);
					Logs.d(TAG, ack[0]);
					return false;
				}
				byte[] ackData = new byte[len];
				// Copies the payload to responseBuffer for the caller and appends its hex to
				// ack[0], so ack[0] spells out the whole frame.
				System.arraycopy(receiveBuffer, 7, responseBuffer, 0, len);
				System.arraycopy(receiveBuffer, 7, ackData, 0, len);
				ack[0] += DataUtils.bytesToHexString(ackData);
				return true;
			} else {
				ack[0] = "read err3";
				Logs.d(TAG, ack[0]);

			}
		} catch (Exception e) {
			e.printStackTrace();
			ack[0] = e.getMessage();
			Logs.d(TAG, ack[0]);
		}
		return false;
	}

	/**
	 * Reads the SAM identity and formats it as major.minor-A-B-C, returning an empty string when
	 * the exchange fails or the payload does not begin 00 00 90. A, B and C are 4-byte fields at
	 * payload offsets 7, 11 and 15, reversed and read as unsigned numbers; B and C are left-padded
	 * with zeros to 10 digits, so B = 258 gives 0000000258.
	 */
	@Override
	public String ReadSAMID(String[] hex) {
		String SAMID = "";
		try {
			if (!sendAndReceive(cmdReadSamId, hex, 500))
				return SAMID;

			if (this.responseBuffer[0] != 0x00
					|| this.responseBuffer[1] != 0x00
					|| this.responseBuffer[2] != ((byte) 0x90))
				return SAMID;

			String strMajor = DataUtils.toHexString1(responseBuffer[3]);
			String strMinor = DataUtils.toHexString1(responseBuffer[5]);

			byte[] samIdA = new byte[4];
			System.arraycopy(this.responseBuffer, 7, samIdA, 0, samIdA.length);
			reverseBytes(samIdA);

			byte[] samIdB = new byte[4];
			System.arraycopy(this.responseBuffer, 11, samIdB, 0, samIdB.length);
			reverseBytes(samIdB);

			byte[] samIdC = new byte[4];
			System.arraycopy(this.responseBuffer, 15, samIdC, 0, samIdC.length);
			reverseBytes(samIdC);

			StringBuffer sb = new StringBuffer();
			sb.append(strMajor);
			sb.append(".");
			sb.append(strMinor);
			sb.append("-");
			sb.append(bytesToUnsignedInt(samIdA));
			sb.append("-");
			String samIdBStr = Long.toString(bytesToUnsignedInt(samIdB));
			for (int i = 0; i < 10 - samIdBStr.length(); i++) {
				sb.append("0");
			}
			sb.append(samIdBStr);
			sb.append("-");
			String samIdCStr = Long.toString(bytesToUnsignedInt(samIdC));
			for (int i = 0; i < 10 - samIdCStr.length(); i++) {
				sb.append("0");
			}
			sb.append(samIdCStr);
			SAMID = sb.toString();
		} catch (SecurityException e) {

			e.printStackTrace();

		}
		return SAMID;
	}

	/**
	 * Runs select, confirm and the personal-information read in that order, each needing the
	 * previous step to pass; a closed reader or any failed step returns null. The result is
	 * decoded from responseBuffer without fingerprint data.
	 */
	@Override
	public IDCardInfo ReadBaseCardInfo(String[] hex) {
		if (!isOpen)
			return null;
		if (!selectCard(hex))
			return null;
		if (!confirmCardSelected(hex))
			return null;
		if (!readPersonInfo(hex))
			return null;
		IDCardInfo idc = parseCardInfo(this.responseBuffer, false, activated);
		return idc;
	}

	/**
	 * Like ReadBaseCardInfo but also reads the address extension and fingerprint data; a failed
	 * address read only leaves the new address empty, while a failed fingerprint read returns
	 * null.
	 */
	@Override
	public IDCardInfo ReadAllCardInfo(String[] hex) {
		if (!isOpen)
			return null;
		if (!selectCard(hex))
			return null;
		if (!confirmCardSelected(hex))
			return null;
		String extend = "";
		// The address must be decoded now, because readFingerprintInfo reuses responseBuffer and
		// overwrites it; 70 bytes after the 3 status bytes give up to 35 UTF-16LE characters.
		if (readAddressInfo(hex)) {
			try {
				extend = new String(this.responseBuffer, 3, 70, "UTF-16LE")
						.trim();
			} catch (UnsupportedEncodingException e) {
				
				e.printStackTrace();
				extend = "";
			}
		}
		if (!readFingerprintInfo(hex))
			return null;
		IDCardInfo idc = parseCardInfo(this.responseBuffer, true, activated);
		if (idc != null)
			idc.setNewAddress(extend);
		return idc;
	}

	/**
	 * Passes only when the whole reply frame, compared as hex ignoring case, equals ackSelectCard.
	 */
	private boolean selectCard(String[] hex) {
		if (!sendAndReceive(cmdSelectCard, hex, 300))
			return false;
		if (!hex[0].equalsIgnoreCase(ackSelectCard))
			return false;
		return true;
	}

	/**
	 * Passes only when the whole reply frame equals ackSelectCardDetail, so it must follow a
	 * successful selectCard.
	 */
	private boolean confirmCardSelected(String[] hex) {
		if (!sendAndReceive(cmdSelectCardDetail, hex, 300))
			return false;
		if (!hex[0].equalsIgnoreCase(ackSelectCardDetail))
			return false;
		return true;
	}

	/**
	 * Passes when the payload starts with the status bytes 00 00 90; this read waits up to the
	 * 20-second timeout given to sendAndReceive.
	 */
	private boolean readPersonInfo(String[] hex) {
		if (!sendAndReceive(cmdReadPersonInfo, hex, 20000))
			return false;
		if (this.responseBuffer[0] != 0x00
				|| this.responseBuffer[1] != 0x00
				|| this.responseBuffer[2] != ((byte) 0x90))
			return false;

		return true;
	}

	/**
	 * Same status check as readPersonInfo, with a 30-second timeout; its payload also carries the
	 * fingerprint length that parseCardInfo reads.
	 */
	private boolean readFingerprintInfo(String[] hex) {
		if (!sendAndReceive(cmdReadFingerprintInfo, hex, 30000))
			return false;
		if (this.responseBuffer[0] != 0x00
				|| this.responseBuffer[1] != 0x00
				|| this.responseBuffer[2] != ((byte) 0x90))
			return false;

		return true;
	}

	/**
	 * Same status check with a 1.5-second timeout; the caller must decode the payload before the
	 * next exchange replaces it.
	 */
	private boolean readAddressInfo(String[] hex) {
		if (!sendAndReceive(cmdReadAddressInfo, hex, 1500))
			return false;
		if (this.responseBuffer[0] != 0x00
				|| this.responseBuffer[1] != 0x00
				|| this.responseBuffer[2] != ((byte) 0x90))
			return false;

		return true;
	}

	/**
	 * Decodes the payload left in responseBuffer. After the 3 status bytes come two-byte lengths
	 * for text and photo, plus one for fingerprints when containsFingerInfo is set, then the data;
	 * the text starts at offset 9 with fingerprints and at 7 without. Text fields are UTF-16LE at
	 * fixed byte offsets, two bytes per character, and the card type is the single character at
	 * bytes 248 and 249.
	 */
	private IDCardInfo parseCardInfo(byte[] src, boolean containsFingerInfo,
                                     boolean activated) {
		IDCardInfo idCardInfo = null;
		int offset = 3;

		int textLen = DataUtils.getShort(src[offset], src[offset + 1]);
		int photoLen = DataUtils.getShort(src[offset + 2], src[offset + 3]);

		int fingerLen = 0;
		int offStart = 4;

		if (containsFingerInfo) {
			fingerLen = DataUtils.getShort(src[offset + 4], src[offset + 5]);
			offStart = 6;
		}
		System.arraycopy(src, offset + offStart, cardDataBuffer, 0, textLen);
		String cardType;
		try {

			cardType = new String(cardDataBuffer, 248, 2, "UTF-16LE")
					.trim();
			if (cardType.equals("I")) {
				idCardInfo = new FPRCardInfo();
				idCardInfo.setCardType(CardType.FPRCard);
				idCardInfo.setCardTypeCode(cardType);
				idCardInfo.setCardTypeName("外国人永久居留证");
			} else if (cardType.equals("J")) {
				idCardInfo = new GATCardInfo();
				idCardInfo.setCardType(CardType.GATCard);
				idCardInfo.setCardTypeCode(cardType);
				idCardInfo.setCardTypeName("港澳台居民居住证");
			} else {
				idCardInfo = new IDCardInfo();
				idCardInfo.setCardType(CardType.IDCard);
				idCardInfo.setCardTypeCode(cardType);
				idCardInfo.setCardTypeName("中华人民共和国居民身份证");
			}

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}

		// The photo is only decoded for an activated reader
		if (activated) {
			// The photo follows the text, so it starts textLen bytes after the text start; without
			// activation no photo is set.
			System.arraycopy(src, offset + offStart + textLen, photoBuffer, 0, photoLen);
			idCardInfo.setPhoto(parsePhoto(photoBuffer));
		}

		if (fingerLen > 0) {
			System.arraycopy(src, offset + offStart + textLen + photoLen,
					fingerBuffer, 0, fingerLen);
			// Copies only fingerLen bytes, so the caller gets an array of the exact size rather
			// than the shared 1024-byte buffer.
			idCardInfo.setFingerInfo(Arrays.copyOf(fingerBuffer, fingerLen));
		}

		try {
			if (idCardInfo.getCardType() == CardType.FPRCard) {
				FPRCardInfo fprCardInfo = (FPRCardInfo) idCardInfo;
				String name = new String(cardDataBuffer, 0, 120, "UTF-16LE")
						.trim();
				fprCardInfo.setFPR_ENName(name);
				String fpr_sexCode = new String(cardDataBuffer, 120, 2,
						"UTF-16LE").trim();
				fprCardInfo.setFPR_SexCode(fpr_sexCode);
				String fpr_IDNo = new String(cardDataBuffer, 122, 30,
						"UTF-16LE").trim();
				fprCardInfo.setFPR_IDNo(fpr_IDNo);
				String fpr_nation = new String(cardDataBuffer, 152, 6,
						"UTF-16LE").trim();
				fprCardInfo.setFPR_NationCode(fpr_nation);
				fprCardInfo.setFPR_Nation(parseCountry(fpr_nation));
				String fpr_chnName = new String(cardDataBuffer, 158, 30,
						"UTF-16LE").trim();
				fprCardInfo.setFPR_CHNName(fpr_chnName);
				String fpr_validstartdate = new String(cardDataBuffer, 188, 16,
						"UTF-16LE").trim();
				fprCardInfo.setFPR_ValidStartDate(fpr_validstartdate);
				String fpr_validenddate = new String(cardDataBuffer, 204, 16,
						"UTF-16LE").trim();
				fprCardInfo.setFPR_ValidEndDate(fpr_validenddate);
				String fpr_birth = new String(cardDataBuffer, 220, 16,
						"UTF-16LE").trim();
				fprCardInfo.setFPR_Birthday(fpr_birth);
				String fpr_ver = new String(cardDataBuffer, 236, 4, "UTF-16LE")
						.trim();
				fprCardInfo.setFPR_IDVersion(fpr_ver);
				String fpr_issue = new String(cardDataBuffer, 240, 8,
						"UTF-16LE").trim();
				fprCardInfo.setFPR_IssuingAuthorityCode(fpr_issue);

				// Sex code 1 maps to male; every other value, blank included, maps to female.
				if (fprCardInfo.getFPR_SexCode().equals("1") == true) {
					idCardInfo.setSex("男");
					fprCardInfo.setFPR_Sex("男");
				} else {
					idCardInfo.setSex("女");
					fprCardInfo.setFPR_Sex("女");
				}

				idCardInfo.setName(fprCardInfo.getFPR_ENName());
				idCardInfo.setBirthday(fprCardInfo.getFPR_Birthday());
				idCardInfo.setCardNum(fprCardInfo.getFPR_IDNo());
				idCardInfo.setValidStartDate(fprCardInfo
						.getFPR_ValidStartDate());
				idCardInfo.setValidEndDate(fprCardInfo.getFPR_ValidEndDate());
				idCardInfo.setRegistInstitution(fprCardInfo
						.getFPR_IssuingAuthorityCode());
				idCardInfo.setNation(fprCardInfo.getFPR_Nation());
			} else if (idCardInfo.getCardType() == CardType.GATCard) {

				GATCardInfo gatCardInfo = (GATCardInfo) idCardInfo;
				String name = new String(cardDataBuffer, 0, 30, "UTF-16LE")
						.trim();
				gatCardInfo.setGAT_Name(name);
				String gat_sexCode = new String(cardDataBuffer, 30, 2,
						"UTF-16LE").trim();
				gatCardInfo.setGAT_SexCode(gat_sexCode);
				String gat_b = new String(cardDataBuffer, 32, 4, "UTF-16LE")
						.trim();
				gatCardInfo.setGAT_ReserveA(gat_b);
				String gat_birth = new String(cardDataBuffer, 36, 16,
						"UTF-16LE").trim();
				gatCardInfo.setGAT_Birthday(gat_birth);
				String gat_address = new String(cardDataBuffer, 52, 70,
						"UTF-16LE").trim();
				gatCardInfo.setGAT_Address(gat_address);
				String gat_iDNo = new String(cardDataBuffer, 122, 36,
						"UTF-16LE").trim();
				gatCardInfo.setGAT_IDNo(gat_iDNo);
				String gat_issue = new String(cardDataBuffer, 158, 30,
						"UTF-16LE").trim();
				gatCardInfo.setGAT_IssuingAuthority(gat_issue);
				String gat_validstartdate = new String(cardDataBuffer, 188,
						16, "UTF-16LE").trim();
				gatCardInfo.setGAT_ValidStartDate(gat_validstartdate);
				String gat_validenddate = new String(cardDataBuffer, 204, 16,
						"UTF-16LE").trim();
				gatCardInfo.setGAT_ValidEndDate(gat_validenddate);
				String gat_passportNo = new String(cardDataBuffer, 220, 18,
						"UTF-16LE").trim();
				gatCardInfo.setGAT_PassportNo(gat_passportNo);
				String gat_issuanceCount = new String(cardDataBuffer, 238, 4,
						"UTF-16LE").trim();
				gatCardInfo.setGAT_IssuanceCount(gat_issuanceCount);
				String gat_reserveB = new String(cardDataBuffer, 242, 6,
						"UTF-16LE").trim();
				gatCardInfo.setGAT_ReserveB(gat_reserveB);
				String gat_reserveC = new String(cardDataBuffer, 250, 6,
						"UTF-16LE").trim();
				gatCardInfo.setGAT_ReserveC(gat_reserveC);

				if (gatCardInfo.getGAT_SexCode().equals("1") == true) {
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
				idCardInfo
						.setValidStartDate(gatCardInfo.getGAT_ValidStartDate());
				idCardInfo.setValidEndDate(gatCardInfo.getGAT_ValidEndDate());
				idCardInfo
						.setRegistInstitution(gatCardInfo.getGAT_IssuingAuthority());
				// This layout is decoded without a nation field, so the nation is set empty.
				idCardInfo.setNation("");
			} else {
				// Keeps characters until the first one that is neither a space, a middle dot nor a
				// Chinese character, and skips spaces; a Chinese character, a middle dot, another
				// Chinese character and then a Latin letter give only the first three.
				String name = "";
				String nameField = new String(cardDataBuffer, 0, 30, "UTF-16LE");
				for (int i = 0; i < nameField.length(); i++) {
					String ch = nameField.substring(i, i + 1);
					if (!ch.equals(" ")) {
						if (ch.equals("·")) {
							name += ch;
						} else {
							if (LangUtils.isChinese(ch)) {
								name += ch;
							} else {
								break;
							}
						}
					}
				}
				idCardInfo.setName(name);
				// Not trimmed, unlike most fields, so only an exact 1 counts as male.
				String sexCode = new String(cardDataBuffer, 30, 2, "UTF-16LE");
				idCardInfo.setSexCode(sexCode);
				String sex = sexCode.equals("1") == true ? "男" : "女";
				idCardInfo.setSex(sex);
				String nation = new String(cardDataBuffer, 32, 4, "UTF-16LE");
				try {
					// The two characters are parsed as a number for parseNation, so 01 becomes 1;
					// non-numeric text or any exception from parseNation leaves the nation empty.
					nation = parseNation(Integer.parseInt(nation));
				} catch (Exception e) {
					nation = "";
				}
				idCardInfo.setNation(nation);
				String birthday = new String(cardDataBuffer, 36, 16,
						"UTF-16LE").trim();
				idCardInfo.setBirthday(birthday);
				String address = new String(cardDataBuffer, 52, 70, "UTF-16LE")
						.trim();
				idCardInfo.setAddress(address);
				String cardNum = new String(cardDataBuffer, 122, 36,
						"UTF-16LE").trim();
				idCardInfo.setCardNum(cardNum);
				String registInstitution = new String(cardDataBuffer, 158, 30,
						"UTF-16LE").trim();
				idCardInfo.setRegistInstitution(registInstitution);
				String validstartdate = new String(cardDataBuffer, 188, 16,
						"UTF-16LE").trim();
				idCardInfo.setValidStartDate(validstartdate);
				String validenddate = new String(cardDataBuffer, 204, 16,
						"UTF-16LE").trim();
				idCardInfo.setValidEndDate(validenddate);

			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
		return idCardInfo;
	}

	/**
	 * Sends the same bytes as cmdReadSamId directly, without sendAndReceive, and reads the raw
	 * frame into a 27-byte buffer. Raw offsets are payload offsets plus 7, so byte 9 is the third
	 * status byte and the two 4-byte fields sit at 14 and 18. The result joins major, minor, the
	 * first number and the second zero-padded to 10 digits with no separators; a failed status
	 * gives an empty string.
	 */
	private String readDeviceId() {

		BluetoothChatService.mw = 0;
		String device_id = "";
		byte[] input_buffer = new byte[27];
		byte[] SAM_ID = new byte[10];
		SAM_ID[0] = (byte) 0xAA;
		SAM_ID[1] = (byte) 0xAA;
		SAM_ID[2] = (byte) 0xAA;
		SAM_ID[3] = (byte) 0x96;
		SAM_ID[4] = (byte) 0x69;
		SAM_ID[5] = (byte) 0x00; // Len_H
		SAM_ID[6] = (byte) 0x03; // Len_L
		SAM_ID[7] = (byte) 0x12;
		SAM_ID[8] = (byte) 0xFF;
		SAM_ID[9] = (byte) 0xEE;

		mChatService.write(SAM_ID);

		mChatService.read(input_buffer, 3000, 300);
		Log.i("dd", DataUtils.bytesToHexString(input_buffer));
		if (input_buffer[9] == (byte) 0x90) {
			String ver_major = DataUtils.toHexString1(input_buffer[10]);
			String ver_minor = DataUtils.toHexString1(input_buffer[12]);
			byte[] samIdA = new byte[4];
			System.arraycopy(input_buffer, 14, samIdA, 0, samIdA.length);
			reverseBytes(samIdA);

			byte[] samIdB = new byte[4];
			System.arraycopy(input_buffer, 18, samIdB, 0, samIdB.length);
			reverseBytes(samIdB);

			String samIdAStr = Long.toString(bytesToUnsignedInt(samIdA));
			device_id = ver_major + ver_minor + samIdAStr;

			String samIdBStr = Long.toString(bytesToUnsignedInt(samIdB));
			for (int i = 0; i < 10 - samIdBStr.length(); i++) {
				device_id += "0";
			}
			device_id += samIdBStr;

		}
		return device_id;
	}

	/**
	 * Reverses in place, so {1, 2, 3, 4} becomes {4, 3, 2, 1}; callers do this before
	 * bytesToUnsignedInt, which treats the first byte as most significant.
	 */
	private void reverseBytes(byte[] arr) {
		int nLen = arr.length;
		for (int i = 0; i < nLen / 2; i++) {
			byte tmp = arr[i];
			arr[i] = arr[nLen - 1 - i];
			arr[nLen - 1 - i] = tmp;
		}
	}

	/**
	 * Treats the first of four bytes as most significant, so {0, 0, 1, 2} gives 258. The sum is
	 * built in an int and then kept to its low 32 bits as a long, so {FF, FF, FF, FF} gives
	 * 4294967295 instead of -1.
	 */
	private long bytesToUnsignedInt(byte[] bArr) {
		int r = 0;
		for (int i = 0; i < bArr.length; i++) {
			r += (bArr[i] & 0xFF) << 8 * (3 - i);
		}
		return (long) r << 32 >>> 32;
	}

	/**
	 * Creates the dialog on first use, then updates the message and shows it only if it is not
	 * already visible.
	 */
	private void showProgress(String tips) {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(context);
		}
		progressDialog.setMessage(tips);
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	/**
	 * Cancels the dialog only when one exists and is showing.
	 */
	@SuppressWarnings("unused")
	private void hideProgress() {
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.cancel();
			}
		}
	}

	/**
	 * Acts only on ACL disconnects, closing the reader so later commands are refused and telling
	 * the callback the link is down; the other registered actions are received but ignored.
	 */
	private BroadcastReceiver btStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                
            }else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction())) {
                
            }else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
                ReleaseReader();
				if (null != callBack) {
					callBack.onBtState(false);
				}
            }else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(intent.getAction())) {
                
            }
        }
    };

}
