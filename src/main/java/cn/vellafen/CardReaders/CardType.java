package cn.vellafen.CardReaders;

/**
 * Kind of identity document read; None marks that no document type is set.
 */
public enum CardType {
    None,
    IDCard,  //居民身份证
    FPRCard, //外国人永久居留身份证
    GATCard  //港澳台居住证
}
