package cn.vellafen.CardReaders;

public class TWLPRCardInfo extends IDCardInfo {
}
