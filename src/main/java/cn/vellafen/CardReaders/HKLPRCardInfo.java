package cn.vellafen.CardReaders;

public class HKLPRCardInfo extends IDCardInfo {
}
