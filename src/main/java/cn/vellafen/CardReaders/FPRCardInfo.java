/*
 * Holds the fields read from a foreign permanent residence card as plain strings. It builds on
 * IDCardInfo so that one result type can carry either kind of card. Each private F_ field has one
 * getFPR_/setFPR_ pair that stores or returns the value unchanged, with no checks or conversion.
 * Dates and codes therefore keep whatever format the filling code stores. Objects are filled
 * through the setters after construction; nothing here reads a card.
 */
package cn.vellafen.CardReaders;

/**
 * Fields are independent of each other, so sex and nation text and their codes (F_Sex and
 * F_SexCode, F_Nation and F_NationCode) must each be set separately and can disagree.
 */
public class FPRCardInfo extends IDCardInfo {
    private String F_IDType;// 证件类型
    private String F_ENName;// 英文姓名
    private String F_Sex;// 性别
    private String F_SexCode;//性别代码
    private String F_IDNo;// 证件号码
    private String F_Nation;// 国籍中文
    private String F_NationCode;//国籍代码
    private String F_CHNName;// 中文姓名
    private String F_ValidStartDate;// 签发日期
    private String F_ValidEndDate;// 终止日期
    private String F_Birthday;// 出生日期
    private String F_IDVersion;// 证件版本
    private String F_IssuingAuthorityCode;// 发证机关代码

    /**
     * Every field starts as null rather than empty, so the getter for any field never set returns
     * null. Callers that format output must check for null, unlike with GATCardInfo, whose fields
     * start as empty strings.
     */
    public FPRCardInfo() {
        F_IDType = null;
        F_ENName = null;
        F_Sex = null;
        F_SexCode = null;
        F_IDNo = null;
        F_Nation = null;
        F_NationCode = null;
        F_CHNName = null;
        F_ValidStartDate = null;
        F_ValidEndDate = null;
        F_Birthday = null;
        F_IDVersion = null;
        F_IssuingAuthorityCode = null;
    }

    public String getFPR_IDType() {
        return F_IDType;
    }

    public void setFPR_IDType(String type) {
        F_IDType = type;
    }

    public String getFPR_ENName() {
        return F_ENName;
    }

    public void setFPR_ENName(String name) {
        F_ENName = name;
    }

    public String getFPR_Sex() {
        return F_Sex;
    }

    public void setFPR_Sex(String sex) {
        F_Sex = sex;
    }

    public String getFPR_IDNo() {
        return F_IDNo;
    }

    public void setFPR_IDNo(String no) {
        F_IDNo = no;
    }

    public String getFPR_Nation() {
        return F_Nation;
    }

    public void setFPR_Nation(String nation) {
        F_Nation = nation;
    }

    public String getFPR_CHNName() {
        return F_CHNName;
    }

    public void setFPR_CHNName(String name) {
        F_CHNName = name;
    }

    public String getFPR_ValidStartDate() {
        return F_ValidStartDate;
    }

    public void setFPR_ValidStartDate(String date) {
        F_ValidStartDate = date;
    }

    public String getFPR_ValidEndDate() {
        return F_ValidEndDate;
    }

    public void setFPR_ValidEndDate(String date) {
        F_ValidEndDate = date;
    }

    public String getFPR_Birthday() {
        return F_Birthday;
    }

    public void setFPR_Birthday(String date) {
        F_Birthday = date;
    }

    public String getFPR_IDVersion() {
        return F_IDVersion;
    }

    public void setFPR_IDVersion(String version) {
        F_IDVersion = version;
    }

    public String getFPR_IssuingAuthorityCode() {
        return F_IssuingAuthorityCode;
    }

    public void setFPR_IssuingAuthorityCode(String authority) {
        F_IssuingAuthorityCode = authority;
    }

    public String getFPR_NationCode() {
        return F_NationCode;
    }

    public void setFPR_NationCode(String code) {
        F_NationCode = code;
    }

    public String getFPR_SexCode() {
        return F_SexCode;
    }

    public void setFPR_SexCode(String code) {
        F_SexCode = code;
    }
}
