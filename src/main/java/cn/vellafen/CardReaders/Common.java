/*
 * Status bytes of the card protocol and negative USB error codes; the fields are instance
 * constants, so reading them needs a Common object.
 */
package cn.vellafen.CardReaders;

public class Common {
    // 读卡协议的状态字节
    public final int SUCCESS = 0x90;
    public final int SELECTCARD = 0x90;
    public final int FINDCARD = 0x9F;
    // USB错误码
    public final int ENOUSBRIGHT = -1;
    public final int EUSBMANAGER = -2;
    public final int EUSBDEVICENOFOUND = -3;
    public final int ENOUSBINTERFACE = -4;
    public final int EUSBCONNECTION = -5;
}
