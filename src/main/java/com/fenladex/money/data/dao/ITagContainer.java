package com.fenladex.money.data.dao;

/**
 * A link row that carries a Tag (TransactionTag, PatternTag).
 */
public interface ITagContainer {
    Tag getTag();
}
