/*
 * Plain holder for the data read from one identity card: text fields as strings, the photo as a
 * Bitmap and the fingerprint as raw bytes. Each field has one getter and one setter with no
 * checks, so any field never set stays null.
 */
package cn.vellafen.CardReaders;

import android.graphics.Bitmap;

public class IDCardInfo {
    private CardType cardType;// 证件类型
    /**
     * Code and name are set separately, like sex and sexCode; nothing here keeps such a pair in
     * step.
     */
    private String cardTypeCode;// 证件类型码
    private String cardTypeName;// 证件类型名称
    private String name;// 姓名
    private String sex;// 性别
    private String sexCode;// 性别代码
    private String nation;// 民族
    private String birthday;// 出生日期
    private String address;// 住址
    private String cardNum;// 证件号码
    private String registInstitution;// 签发机关
    private String validStartDate;// 有效期开始日期
    private String validEndDate;// 有效期结束日期
    private String newAddress;// 最新住址
    /**
     * Stays null unless a reader sets it, so callers check before drawing it.
     */
    private Bitmap photo;// 照片
    private byte[] fingerInfo;// 指纹信息

    public CardType getCardType() {
        return cardType;
    }

    public void setCardType(CardType cardType) {
        this.cardType = cardType;
    }

    public String getCardTypeCode() {
        return cardTypeCode;
    }

    public void setCardTypeCode(String cardTypeCode) {
        this.cardTypeCode = cardTypeCode;
    }

    public String getCardTypeName() {
        return cardTypeName;
    }

    public void setCardTypeName(String cardTypeName) {
        this.cardTypeName = cardTypeName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getSexCode() {
        return sexCode;
    }

    public void setSexCode(String sexCode) {
        this.sexCode = sexCode;
    }

    public String getNation() {
        return nation;
    }

    public void setNation(String nation) {
        this.nation = nation;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCardNum() {
        return cardNum;
    }

    public void setCardNum(String cardNum) {
        this.cardNum = cardNum;
    }

    public String getRegistInstitution() {
        return registInstitution;
    }

    public void setRegistInstitution(String registInstitution) {
        this.registInstitution = registInstitution;
    }

    public String getValidStartDate() {
        return validStartDate;
    }

    public void setValidStartDate(String validStartDate) {
        this.validStartDate = validStartDate;
    }

    public String getValidEndDate() {
        return validEndDate;
    }

    public void setValidEndDate(String validEndDate) {
        this.validEndDate = validEndDate;
    }

    public String getNewAddress() {
        return newAddress;
    }

    public void setNewAddress(String newAddress) {
        this.newAddress = newAddress;
    }

    public Bitmap getPhoto() {
        return photo;
    }

    public void setPhoto(Bitmap photo) {
        this.photo = photo;
    }

    /**
     * Returns the stored array itself, so a caller changing it changes this object's data too.
     */
    public byte[] getFingerInfo() {
        return fingerInfo;
    }

    /**
     * Stores the caller's array without copying; null is kept as given.
     */
    public void setFingerInfo(byte[] fingerInfo) {
        this.fingerInfo = fingerInfo;
    }
}
