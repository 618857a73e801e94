/*
 * Lists the tag-correction outcomes a finder can choose, each with a fixed integer code. NOT_FOUND
 * has the only negative code, -1, which callers test with getValue() < 0 to mean no rule applies.
 */
package org.brarimex.tm3.penalizer2.tag.correction.finder;

public enum  CorrectionRule {

    NOT_FOUND(-1),
    REMOVE_ALL(1),
    REPLACE_STANDALONE_IN_TEXT_ADD_SURROUNDING(5),
    REPLACE_SURROUNDING(8),
    REPLACE_STANDALONE_IN_TEXT(2),
    ADD_STANDALONE_AT_BEGIN(3),
    ADD_STANDALONE_AT_END(4),
    COPY_ALL_SURROUNDING(12),
    SN_REPLACE_IN_TEXT(11),
    DN_ADD_SURROUNDING(13),
    DN_ADD_AT_BEGIN_REPLACE_AT_END(14),
    DN_ADD_AT_END_REPLACE_AT_BEGIN(15),
    DN_ADD_STANDALONE_AT_BEGIN(19),
    DN_ADD_STANDALONE_AT_END(20),
    DN_REMOVE_TAGS(16),
    DN_REMOVE_AT_BEGIN(17),
    DN_REMOVE_AT_END(18);

    /**
     * Integer code for the rule; the codes don't follow declaration order, so ordinal() can't
     * stand in for them.
     */
    private int _value;

    CorrectionRule(int value) {
        _value = value;
    }

    public int getValue() {
        return _value;
    }
}
