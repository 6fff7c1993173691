/*
 * Drives an ID card reader over a serial device and turns raw card fields into readable values. A
 * native library opens the port. openSerialPort wraps the returned descriptor in one input stream
 * and one output stream, and the read and write helpers use those streams, so the port must be
 * opened before any read or write and closed with closeSerialPort. Power is switched by writing
 * caller-supplied strings to caller-supplied files. parseNation and parseCountry map codes to
 * Chinese names. parsePhoto decodes photo bytes natively with the key cached in sKey, deriving a
 * new key from the stored license when decoding fails.
 */
package cn.vellafen.CardReaders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class IDCardReader {
	/**
	 * Passed unchanged as the third argument to getAct when parsePhoto derives a new key.
	 */
	protected int CODE = 0;
	protected String TAG = "IDCardReader";
	private Context mContext = null;
	protected boolean isOpen;
	/**
	 * Key handed to the native photo decoder; parsePhoto overwrites it with getAct's result after
	 * a failed decode and keeps it for later calls.
	 */
	protected String sKey = "";
	/**
	 * Set only by setLicense; until then it is null, and that null is what getAct receives.
	 */
	protected byte[] byLicData = null;
	private FileDescriptor mFd;
	private FileInputStream mFileInputStream = null;
	private FileOutputStream mFileOutputStream = null;
	/**
	 * Returns a descriptor for the device at the given path, or null, which openSerialPort reports
	 * as false.
	 */
	private native static FileDescriptor open(String path, int baudrate, int flags);
	private native void close();
	protected native int WltToBmp(String path, String Out, String sKey);
	protected native int WltToBmpBuffer(byte[] bWlt, byte[] bmpData, String sKey);
	protected native String getAct(byte[] account, byte[] license, int code);
	private byte[] bmpData = new byte[38556 + 308];
	/**
	 * Default device path and baud rate; openSerialPort does not read these, it takes the file and
	 * rate as arguments.
	 */
	protected String PATH = "/dev/ttyS3";
	protected int BAUDRATE = 115200;

	static {
		// Runs once when the class is initialized, so the native methods are bound before any
		// instance exists; if the library cannot be found, initialization fails with
		// UnsatisfiedLinkError.
		System.loadLibrary("IDCardReader");
	}
	
	public IDCardReader(Context context) {
		this.mContext = context;
		isOpen = false;
	}
	public static String getVersion() {
		return "";
	}
	//配置license
	public void setLicense(byte[] license) {
		// Copies the array so later changes to the caller's array do not alter the stored license;
		// a null argument throws NullPointerException.
		byLicData = Arrays.copyOf(license, license.length);
	}
	public byte[] getLicense() {
		// Returns the stored array itself, so a caller writing into it changes the license that
		// parsePhoto later passes to getAct.
		return byLicData;
	}
	/**
	 * FileWriter truncates the file and writes str as its whole content. An IOException is printed
	 * and swallowed, so the caller gets no signal that power switching failed.
	 */
	public void PowerOnReader(String path, String str) {
		FileWriter myPower;
		try {
			myPower = new FileWriter(new File(path));
			myPower.write(str);
			myPower.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Works the same way as PowerOnReader; only the path and string the caller passes make the two
	 * differ.
	 */
	public void PowerOffReader(String path, String str) {
		FileWriter myUnPower;
		try {
			myUnPower = new FileWriter(new File(path));
			myUnPower.write(str);
			myUnPower.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public String getReaderPowerStatus(String path) {
		FileReader myPowerReader;
		try {
			myPowerReader = new FileReader(new File(path));
			// read() returns the character code, not the digit. A file starting with '1' yields
			// 49, returned as "49"; an empty file yields -1, returned as "-1".
			int status = myPowerReader.read();
			myPowerReader.close();
			return String.valueOf(status);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only when opening or reading the file throws.
		return "";
	}
	public String ReadSAMID(String[] arrayStr) {
		return "";
	}
	public boolean InitReader(byte[] license) {
		return false;
	}
	public void ReleaseReader() {}
	public IDCardInfo ReadBaseCardInfo(String[] arrayStr) {
		return null;
	}
	public IDCardInfo ReadAllCardInfo(String[] arrayStr) {
		return null;
	}
	// 民族信息
	protected String parseNation(int code){
		// Codes outside the table keep this empty default. For example, 56 gives "基诺", but 57 or 0
		// gives "".
		String nation = "";
		switch(code)
		{
		case 1:
			nation = "汉";
			break;
		case 2:
			nation = "蒙古";
			break;
		case 3:
			nation = "回";
			break;
		case 4:
			nation = "藏";
			break;
		case 5:
			nation = "维吾尔";
			break;
		case 6:
			nation = "苗";
			break;
		case 7:
			nation = "彝";
			break;
		case 8:
			nation = "壮";
			break;
		case 9:
			nation = "布依";
			break;
		case 10:
			nation = "朝鲜";
			break;
		case 11:
			nation = "满";
			break;
		case 12:
			nation = "侗";
			break;
		case 13:
			nation = "瑶";
			break;
		case 14:
			nation = "白";
			break;
		case 15:
			nation = "土家";
			break;
		case 16:
			nation = "哈尼";
			break;
		case 17:
			nation = "哈萨克";
			break;
		case 18:
			nation = "傣";
			break;
		case 19:
			nation = "黎";
			break;
		case 20:
			nation = "傈僳";
			break;
		case 21:
			nation = "佤";
			break;
		case 22:
			nation = "畲";
			break;
		case 23:
			nation = "高山";
			break;
		case 24:
			nation = "拉祜";
			break;
		case 25:
			nation = "水";
			break;
		case 26:
			nation = "东乡";
			break;
		case 27:
			nation = "纳西";
			break;
		case 28:
			nation = "景颇";
			break;
		case 29:
			nation = "柯尔克孜";
			break;
		case 30:
			nation = "土";
			break;
		case 31:
			nation = "达斡尔";
			break;
		case 32:
			nation = "仫佬";
			break;
		case 33:
			nation = "羌";
			break;
		case 34:
			nation = "布朗";
			break;
		case 35:
			nation = "撒拉";
			break;
		case 36:
			nation = "毛南";
			break;
		case 37:
			nation = "仡佬";
			break;
		case 38:
			nation = "锡伯";
			break;
		case 39:
			nation = "阿昌";
			break;
		case 40:
			nation = "普米";
			break;
		case 41:
			nation = "塔吉克";
			break;
		case 42:
			nation = "怒";
			break;
		case 43:
			nation = "乌孜别克";
			break;
		case 44:
			nation = "俄罗斯";
			break;
		case 45:
			nation = "鄂温克";
			break;
		case 46:
			nation = "德昂";
			break;
		case 47:
			nation = "保安";
			break;
		case 48:
			nation = "裕固";
			break;
		case 49:
			nation = "京";
			break;
		case 50:
			nation = "塔塔尔";
			break;
		case 51:
			nation = "独龙";
			break;
		case 52:
			nation = "鄂伦春";
			break;
		case 53:
			nation = "赫哲";
			break;
		case 54:
			nation = "门巴";
			break;
		case 55:
			nation = "珞巴";
			break;
		case 56:
			nation = "基诺";
			break;
		case 81:
			nation = "穿青人";
			break;
		case 97:
			nation = "其他";
			break;
		case 98:
			nation = "外国血统中国籍人士";
			break;
		}
		return nation;
	}
	protected String parseCountry(String country){
		String str="";
		// A null argument throws NullPointerException in the string switch. Matching is exact and
		// case-sensitive, so "chn" falls to the default and comes back as "chn".
		switch(country){
		case "AND":
			str="安道尔";
			break;
		case "ARE":
			str="阿联酋";
			break;
		case "AFG":
			str="阿富汗";
			break;
		case "ATG":
			str="安提瓜和巴布达";
			break;
		case "AIA":
			str="安圭拉";
			break;
		case "ALB":
			str="阿尔巴尼亚";
			break;
		case "ARM":
			str="亚美尼亚";
			break;
		case "AGO":
			str="安哥拉";
			break;
		case "ATA":
			str="南极洲";
			break;
		case "ARG":
			str="阿根廷";
			break;
		case "ASM":
			str="美属萨摩亚";
			break;
		case "AUT":
			str="奥地利";
			break;
		case "AUS":
			str="澳大利亚";
			break;
		case "ABW":
			str="阿鲁巴";
			break;
		case "ALA":
			str="奥兰群岛";
			break;
		case "AZE":
			str="阿塞拜疆";
			break;
		case "BIH":
			str="波黑";
			break;
		case "BRB":
			str="巴巴多斯";
			break;
		case "BGD":
			str="孟加拉";
			break;
		case "BEL":
			str="比利时";
			break;
		case "BFA":
			str="布基纳法索";
			break;
		case "BGR":
			str="保加利亚";
			break;
		case "BHR":
			str="巴林";
			break;
		case "BDI":
			str="布隆迪";
			break;
		case "BEN":
			str="贝宁";
			break;
		case "BLM":
			str="圣巴泰勒米岛";
			break;
		case "BMU":
			str="百慕大";
			break;
		case "BRN":
			str="文莱";
			break;
		case "BOL":
			str="玻利维亚";
			break;
		case "BES":
			str="荷兰加勒比区";
			break;
		case "BRA":
			str="巴西";
			break;
		case "BHS":
			str="巴哈马";
			break;
		case "BTN":
			str="不丹";
			break;
		case "BVT":
			str="布韦岛";
			break;
		case "BWA":
			str="博茨瓦纳";
			break;
		case "BLR":
			str="白俄罗斯";
			break;
		case "BLZ":
			str="伯利兹";
			break;
		case "CAN":
			str="加拿大";
			break;
		case "CCK":
			str="科科斯群岛";
			break;
		case "CAF":
			str="中非";
			break;
		case "CHE":
			str="瑞士";
			break;
		case "CHL":
			str="智利";
			break;
		case "CMR":
			str="喀麦隆";
			break;
		case "COL":
			str="哥伦比亚";
			break;
		case "CRI":
			str="哥斯达黎加";
			break;
		case "CUB":
			str="古巴";
			break;
		case "CPV":
			str="佛得角";
			break;
		case "CXR":
			str="圣诞岛";
			break;
		case "CYP":
			str="塞浦路斯";
			break;
		case "CZE":
			str="捷克";
			break;
		case "DEU":
			str="德国";
			break;
		case "DJI":
			str="吉布提";
			break;
		case "DNK":
			str="丹麦";
			break;
		case "DMA":
			str="多米尼克";
			break;
		case "DOM":
			str="多米尼加";
			break;
		case "DZA":
			str="阿尔及利亚";
			break;
		case "ECU":
			str="厄瓜多尔";
			break;
		case "EST":
			str="爱沙尼亚";
			break;
		case "EGY":
			str="埃及";
			break;
		case "ESH":
			str="西撒哈拉";
			break;
		case "ERI":
			str="厄立特里亚";
			break;
		case "ESP":
			str="西班牙";
			break;
		case "FIN":
			str="芬兰";
			break;
		case "FJI":
			str="斐济群岛";
			break;
		case "FLK":
			str="马尔维纳斯群岛（ 福克兰）";
			break;
		case "FSM":
			str="密克罗尼西亚联邦";
			break;
		case "FRO":
			str="法罗群岛";
			break;
		case "FRA":
			str="法国";
			break;
		case "GAB":
			str="加蓬";
			break;
		case "GRD":
			str="格林纳达";
			break;
		case "GEO":
			str="格鲁吉亚";
			break;
		case "GUF":
			str="法属圭亚那";
			break;
		case "GHA":
			str="加纳";
			break;
		case "GIB":
			str="直布罗陀";
			break;
		case "GRL":
			str="格陵兰";
			break;
		case "GIN":
			str="几内亚";
			break;
		case "GLP":
			str="瓜德罗普";
			break;
		case "GNQ":
			str="赤道几内亚";
			break;
		case "GRC":
			str="希腊";
			break;
		case "SGS":
			str="南乔治亚岛和南桑威奇群岛";
			break;
		case "GTM":
			str="危地马拉";
			break;
		case "GUM":
			str="关岛";
			break;
		case "GNB":
			str="几内亚比绍";
			break;
		case "GUY":
			str="圭亚那";
			break;
		case "HKG":
			str="香港";
			break;
		case "HMD":
			str="赫德岛和麦克唐纳群岛";
			break;
		case "HND":
			str="洪都拉斯";
			break;
		case "HRV":
			str="克罗地亚";
			break;
		case "HTI":
			str="海地";
			break;
		case "HUN":
			str="匈牙利";
			break;
		case "IDN":
			str="印尼";
			break;
		case "IRL":
			str="爱尔兰";
			break;
		case "ISR":
			str="以色列";
			break;
		case "IMN":
			str="马恩岛";
			break;
		case "IND":
			str="印度";
			break;
		case "IOT":
			str="英属印度洋领地";
			break;
		case "IRQ":
			str="伊拉克";
			break;
		case "IRN":
			str="伊朗";
			break;
		case "ISL":
			str="冰岛";
			break;
		case "ITA":
			str="意大利";
			break;
		case "JEY":
			str="泽西岛";
			break;
		case "JAM":
			str="牙买加";
			break;
		case "JOR":
			str="约旦";
			break;
		case "JPN":
			str="日本";
			break;
		case "KHM":
			str="柬埔寨";
			break;
		case "KIR":
			str="基里巴斯";
			break;
		case "COM":
			str="科摩罗";
			break;
		case "KWT":
			str="科威特";
			break;
		case "CYM":
			str="开曼群岛";
			break;
		case "LBN":
			str="黎巴嫩";
			break;
		case "LIE":
			str="列支敦士登";
			break;
		case "LKA":
			str="斯里兰卡";
			break;
		case "LBR":
			str="利比里亚";
			break;
		case "LSO":
			str="莱索托";
			break;
		case "LTU":
			str="立陶宛";
			break;
		case "LUX":
			str="卢森堡";
			break;
		case "LVA":
			str="拉脱维亚";
			break;
		case "LBY":
			str="利比亚";
			break;
		case "MAR":
			str="摩洛哥";
			break;
		case "MCO":
			str="摩纳哥";
			break;
		case "MDA":
			str="摩尔多瓦";
			break;
		case "MNE":
			str="黑山";
			break;
		case "MAF":
			str="法属圣马丁";
			break;
		case "MDG":
			str="马达加斯加";
			break;
		case "MHL":
			str="马绍尔群岛";
			break;
		case "MKD":
			str="马其顿";
			break;
		case "MLI":
			str="马里";
			break;
		case "MMR":
			str="缅甸";
			break;
		case "MAC":
			str="澳门";
			break;
		case "MTQ":
			str="马提尼克";
			break;
		case "MRT":
			str="毛里塔尼亚";
			break;
		case "MSR":
			str="蒙塞拉特岛";
			break;
		case "MLT":
			str="马耳他";
			break;
		case "MDV":
			str="马尔代夫";
			break;
		case "MWI":
			str="马拉维";
			break;
		case "MEX":
			str="墨西哥";
			break;
		case "MYS":
			str="马来西亚";
			break;
		case "NAM":
			str="纳米比亚";
			break;
		case "NER":
			str="尼日尔";
			break;
		case "NFK":
			str="诺福克岛";
			break;
		case "NGA":
			str="尼日利亚";
			break;
		case "NIC":
			str="尼加拉瓜";
			break;
		case "NLD":
			str="荷兰";
			break;
		case "NOR":
			str="挪威";
			break;
		case "NPL":
			str="尼泊尔";
			break;
		case "NRU":
			str="瑙鲁";
			break;
		case "OMN":
			str="阿曼";
			break;
		case "PAN":
			str="巴拿马";
			break;
		case "PER":
			str="秘鲁";
			break;
		case "PYF":
			str="法属波利尼西亚";
			break;
		case "PNG":
			str="巴布亚新几内亚";
			break;
		case "PHL":
			str="菲律宾";
			break;
		case "PAK":
			str="巴基斯坦";
			break;
		case "POL":
			str="波兰";
			break;
		case "PCN":
			str="皮特凯恩群岛";
			break;
		case "PRI":
			str="波多黎各";
			break;
		case "PSE":
			str="巴勒斯坦";
			break;
		case "PLW":
			str="帕劳";
			break;
		case "PRY":
			str="巴拉圭";
			break;
		case "QAT":
			str="卡塔尔";
			break;
		case "REU":
			str="留尼汪";
			break;
		case "ROU":
			str="罗马尼亚";
			break;
		case "SRB":
			str="塞尔维亚";
			break;
		case "RUS":
			str="俄罗斯";
			break;
		case "RWA":
			str="卢旺达";
			break;
		case "SLB":
			str="所罗门群岛";
			break;
		case "SYC":
			str="塞舌尔";
			break;
		case "SDN":
			str="苏丹";
			break;
		case "SWE":
			str="瑞典";
			break;
		case "SGP":
			str="新加坡";
			break;
		case "SVN":
			str="斯洛文尼亚";
			break;
		case "SJM":
			str="斯瓦尔巴群岛和扬马延岛";
			break;
		case "SVK":
			str="斯洛伐克";
			break;
		case "SLE":
			str="塞拉利昂";
			break;
		case "SMR":
			str="圣马力诺";
			break;
		case "SEN":
			str="塞内加尔";
			break;
		case "SOM":
			str="索马里";
			break;
		case "SUR":
			str="苏里南";
			break;
		case "SSD":
			str="南苏丹";
			break;
		case "STP":
			str="圣多美和普林西比";
			break;
		case "SLV":
			str="萨尔瓦多";
			break;
		case "SYR":
			str="叙利亚";
			break;
		case "SWZ":
			str="斯威士兰";
			break;
		case "TCA":
			str="特克斯和凯科斯群岛";
			break;
		case "TCD":
			str="乍得";
			break;
		case "TGO":
			str="多哥";
			break;
		case "THA":
			str="泰国";
			break;
		case "TKL":
			str="托克劳";
			break;
		case "TLS":
			str="东帝汶";
			break;
		case "TUN":
			str="突尼斯";
			break;
		case "TON":
			str="汤加";
			break;
		case "TUR":
			str="土耳其";
			break;
		case "TUV":
			str="图瓦卢";
			break;
		case "TZA":
			str="坦桑尼亚";
			break;
		case "UKR":
			str="乌克兰";
			break;
		case "UGA":
			str="乌干达";
			break;
		case "USA":
			str="美国";
			break;
		case "URY":
			str="乌拉圭";
			break;
		case "VAT":
			str="梵蒂冈";
			break;
		case "VEN":
			str="委内瑞拉";
			break;
		case "VGB":
			str="英属维尔京群岛";
			break;
		case "VIR":
			str="美属维尔京群岛";
			break;
		case "VNM":
			str="越南";
			break;
		case "WLF":
			str="瓦利斯和富图纳";
			break;
		case "WSM":
			str="萨摩亚";
			break;
		case "YEM":
			str="也门";
			break;
		case "MYT":
			str="马约特";
			break;
		case "ZAF":
			str="南非";
			break;
		case "ZMB":
			str="赞比亚";
			break;
		case "ZWE":
			str="津巴布韦";
			break;
		case "CHN":
			str="中国";
			break;
		case "COG":
			str="刚果(布)";
			break;
		case "COD":
			str="刚果(金)";
			break;
		case "MOZ":
			str="莫桑比克";
			break;
		case "GGY":
			str="根西岛";
			break;
		case "GMB":
			str="冈比亚";
			break;
		case "MNP":
			str="北马里亚纳群岛";
			break;
		case "ETH":
			str="埃塞俄比亚";
			break;
		case "NCL":
			str="新喀里多尼亚";
			break;
		case "VUT":
			str="瓦努阿图";
			break;
		case "ATF":
			str="法属南部领地";
			break;
		case "NIU":
			str="纽埃";
			break;
		case "UMI":
			str="美国本土外小岛屿";
			break;
		case "COK":
			str="库克群岛";
			break;
		case "GBR":
			str="英国";
			break;
		case "TTO":
			str="特立尼达和多巴哥";
			break;
		case "VCT":
			str="圣文森特和格林纳丁斯";
			break;
		case "TWN":
			str="中华民国（台湾）";
			break;
		case "NZL":
			str="新西兰";
			break;
		case "SAU":
			str="沙特阿拉伯";
			break;
		case "LAO":
			str="老挝";
			break;
		case "PRK":
			str="朝鲜";
			break;
		case "KOR":
			str="韩国";
			break;
		case "PRT":
			str="葡萄牙";
			break;
		case "KGZ":
			str="吉尔吉斯斯坦";
			break;
		case "KAZ":
			str="哈萨克斯坦";
			break;
		case "TJK":
			str="塔吉克斯坦";
			break;
		case "TKM":
			str="土库曼斯坦";
			break;
		case "UZB":
			str="乌兹别克斯坦";
			break;
		case "KNA":
			str="圣基茨和尼维斯";
			break;
		case "SPM":
			str="圣皮埃尔和密克隆";
			break;
		case "SHN":
			str="圣赫勒拿";
			break;
		case "LCA":
			str="圣卢西亚";
			break;
		case "MUS":
			str="毛里求斯";
			break;
		case "CIV":
			str="科特迪瓦";
			break;
		case "KEN":
			str="肯尼亚";
			break;
		case "MNG":
			str="蒙古国";
			break;
		default:
			// unknown codes are returned unchanged
			str=country;
			break;
		}
		return str;
	}
	
	/**
	 * Decodes card photo bytes into a Bitmap, or returns null. It tries the cached key first and
	 * derives a fresh key only on failure, so after one successful regeneration, later calls
	 * decode on the first attempt.
	 */
	protected Bitmap parsePhoto(byte[] wltData) {
		// Fresh local buffer of fixed size for the native decoder to fill; the whole length is
		// later passed to BitmapFactory, whatever the decoder wrote.
		byte[] bmpData = new byte[38556 + 308]; 
		int result = WltToBmpBuffer(wltData, bmpData, sKey);
		if(result != 0)
		{
			// A nonzero result means the decode failed. The new key is stored in sKey before the
			// retry, so it persists even if the retry also fails.
			sKey = getAct(null, byLicData, CODE);
			result = WltToBmpBuffer(wltData, bmpData, sKey);
			if (result != 0)
			{
				// Two failed decodes give null without decoding anything.
				return null;
			}
		}
		// decodeByteArray also returns null when the bytes are not a decodable image, so a null
		// result can come from here too.
		Bitmap bitmap = BitmapFactory.decodeByteArray(bmpData, 0, bmpData.length);
		return bitmap;
	}
	/**
	 * Closes the Java streams before the native close releases the descriptor they share; closing
	 * either stream fails only with an IOException, which is printed and does not stop the native
	 * close.
	 */
	protected void closeSerialPort() {
		try {
			if(mFileInputStream != null) {
				mFileInputStream.close();
			}
			if(mFileOutputStream != null) {
				mFileOutputStream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		close();
		mFd = null;
	}
	protected boolean openSerialPort(File file, int baudrate, int flags) throws SecurityException, IOException {
		/* Check access permission */
		try {
			// When the device is not both readable and writable, a root shell makes it world
			// read-write with chmod 666 before opening.
			if (!file.canRead() || !file.canWrite()) {
				try {
					Process su;
					su = Runtime.getRuntime().exec("/system/bin/su");
					String cmd = "chmod 666 " + file.getAbsolutePath() + "\n"
							+ "exit\n";
					su.getOutputStream().write(cmd.getBytes());
					// waitFor blocks until the shell exits. Success needs exit status 0 and a
					// device that is now both readable and writable.
					if ((su.waitFor() != 0) || !file.canRead()
							|| !file.canWrite()) {
						throw new SecurityException();
					}
				} catch (Exception e) {
					e.printStackTrace();
					// The outer catch also catches this exception, so a permission failure reaches
					// the caller as false, not as an exception.
					throw new SecurityException();
				}
			}
			
			// The baud rate and flags go straight to the native open; a null descriptor means the
			// open failed and no streams are created.
			mFd = open(file.getAbsolutePath(), baudrate, flags);
			if (mFd == null) {
				return false;
			} else {
				// Both streams wrap the same descriptor, which is why closeSerialPort closes them
				// before the native close.
				mFileInputStream = new FileInputStream(mFd);
				mFileOutputStream = new FileOutputStream(mFd);
				return true;
			}
		} catch (Exception e) {
			return false;
		}
	}
	private InputStream getInputStream() {
		return mFileInputStream;
	}
	private OutputStream getOutputStream() {
		return mFileOutputStream;
	}
	/**
	 * Waits until exactly recvLen bytes have arrived or timeOut milliseconds pass. It returns a
	 * status, not a byte count: 0 when the buffer is filled and 2 on timeout. On timeout, bytes
	 * already received stay at the start of gRecvBuff.
	 */
	protected int read(byte[] gRecvBuff, int recvLen, long timeOut) throws IOException {
		int result=0;
		long start = System.currentTimeMillis();
		long end = 0;
		int size = 0;
		while (true) {
			int available = mFileInputStream.available();
			if (available > 0) {
				// Asks only for the bytes still missing, so the read never fills past recvLen.
				size = mFileInputStream.read(gRecvBuff, result, recvLen - result);
				if (size > 0) {
					result += size;
					if (recvLen == result) {
						// Resetting to 0 turns the running count into the success status.
						result = 0;
						break;
					}
				}
			}
			try {
				// Polls every 10 ms and checks the deadline only after sleeping. If the sleep is
				// interrupted, the deadline check is skipped for that pass and the loop continues.
				Thread.sleep(10);
				end = System.currentTimeMillis();
				if ((end - start) > timeOut) {
					result = 2;
					break;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	/**
	 * Collects whatever arrives during the whole timeOut and returns the count. It never stops
	 * early on silence, so each call lasts about timeOut ms. Each pass reads at most one byte and
	 * then sleeps 10 ms: with timeOut 100 there are about ten passes, so about ten bytes at most.
	 */
	protected int read(byte[] gRecvBuff, long timeOut) throws IOException {
		int result = 0;
		long start = System.currentTimeMillis();
		long end = 0;
		int size = 0;
		while (true) {
			int available = mFileInputStream.available();
			if (available > 0) {
				size = mFileInputStream.read(gRecvBuff, result, 1);
				if (size > 0) {
					result += size;
				}
			}
			try {
				Thread.sleep(10);
				end = System.currentTimeMillis();
				if ((end - start) > timeOut) {
					return result;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	protected void write(byte[] gWriteBuff) throws IOException {
		// Discards any unread input first, so leftover bytes from an earlier exchange are not
		// mistaken for the reply to this command.
		while (mFileInputStream.available() > 0) {
			mFileInputStream.read();
		}
		mFileOutputStream.write(gWriteBuff);
	}

	/**
	 * Same flush-then-write as above, but sends only the first writeLen bytes of gWriteBuff.
	 */
	protected void write(byte[] gWriteBuff, int writeLen) throws IOException {
		while (mFileInputStream.available() > 0) {
			mFileInputStream.read();
		}
		mFileOutputStream.write(gWriteBuff, 0, writeLen);
	}
}
