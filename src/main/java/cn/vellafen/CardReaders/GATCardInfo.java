/*
 * Holds the fields of a Hong Kong, Macao and Taiwan residence permit as strings, extending
 * IDCardInfo so the same result type covers this card too. Each G_ field, including the three
 * reserve slots, has one getGAT_/setGAT_ pair that stores or returns the value unchanged, with no
 * parsing or validation. A reader fills the object through the setters after construction, and
 * callers read it back through the getters.
 */
package cn.vellafen.CardReaders;

/**
 * Sex is kept twice, as the code in G_SexCode and as the text in G_Sex. The setters do not keep
 * the two in step, so whoever fills the object must set both.
 */
public class GATCardInfo extends IDCardInfo {
    private String G_Name;// 姓名
    private String G_SexCode;// 性别代码
    private String G_Sex;// 性别汉字
    /**
     * Reserve fields A, B and C are stored and returned exactly as given, and the code here gives
     * them no meaning.
     */
    private String G_ReserveA;// 保留项目
    private String G_IDNo;// 证件号码
    private String G_Birthday;// 出生日期
    private String G_Address;// 住址/地址
    private String G_ValidStartDate;// 签发日期
    private String G_ValidEndDate;// 有效期至
    private String G_IssuingAuthority;// 签发机关
    private String G_PassportNo;// 通行证号码
    private String G_IssuanceCount;// 签发次数
    private String G_ReserveB;// 保留项目
    private String G_ReserveC;// 保留项目
    private String G_IDType;// 证件类型

    /**
     * Every field starts as an empty string, not null, so a getter for a field that was never set
     * returns "". Code that tests for null to detect a missing value will not see it here, unlike
     * with FPRCardInfo.
     */
    public GATCardInfo() {
        G_Name = "";
        G_SexCode = "";
        G_Sex = "";
        G_ReserveA = "";
        G_IDNo = "";
        G_Birthday = "";
        G_Address = "";
        G_ValidStartDate = "";
        G_ValidEndDate = "";
        G_IssuingAuthority = "";
        G_PassportNo = "";
        G_IssuanceCount = "";
        G_ReserveB = "";
        G_ReserveC = "";
        G_IDType = "";
    }

    public String getGAT_Name() {
        return G_Name;
    }

    public void setGAT_Name(String name) {
        G_Name = name;
    }

    public String getGAT_SexCode() {
        return G_SexCode;
    }

    public void setGAT_SexCode(String sexCode) {
        G_SexCode = sexCode;
    }

    public String getGAT_Sex() {
        return G_Sex;
    }

    public void setGAT_Sex(String sex) {
        G_Sex = sex;
    }

    public String getGAT_IDNo() {
        return G_IDNo;
    }

    public void setGAT_IDNo(String no) {
        G_IDNo = no;
    }

    public String getGAT_Birthday() {
        return G_Birthday;
    }

    public void setGAT_Birthday(String date) {
        G_Birthday = date;
    }

    public String getGAT_Address() {
        return G_Address;
    }

    public void setGAT_Address(String address) {
        G_Address = address;
    }

    public String getGAT_ValidStartDate() {
        return G_ValidStartDate;
    }

    public void setGAT_ValidStartDate(String date) {
        G_ValidStartDate = date;
    }

    public String getGAT_ValidEndDate() {
        return G_ValidEndDate;
    }

    public void setGAT_ValidEndDate(String date) {
        G_ValidEndDate = date;
    }

    public String getGAT_IssuingAuthority() {
        return G_IssuingAuthority;
    }

    public void setGAT_IssuingAuthority(String authority) {
        G_IssuingAuthority = authority;
    }

    public String getGAT_PassportNo() {
        return G_PassportNo;
    }

    public void setGAT_PassportNo(String no) {
        G_PassportNo = no;
    }

    public String getGAT_IssuanceCount() {
        return G_IssuanceCount;
    }

    public void setGAT_IssuanceCount(String count) {
        G_IssuanceCount = count;
    }

    public String getGAT_ReserveA() {
        return G_ReserveA;
    }

    public void setGAT_ReserveA(String reserve) {
        G_ReserveA = reserve;
    }

    public String getGAT_ReserveB() {
        return G_ReserveB;
    }

    public void setGAT_ReserveB(String reserve) {
        G_ReserveB = reserve;
    }

    public String getGAT_ReserveC() {
        return G_ReserveC;
    }

    public void setGAT_ReserveC(String reserve) {
        G_ReserveC = reserve;
    }

    public String getGAT_IDType() {
        return G_IDType;
    }

    public void setGAT_IDType(String type) {
        G_IDType = type;
    }
}
