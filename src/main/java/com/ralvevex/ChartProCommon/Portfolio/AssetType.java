/*
 * Pairs each asset kind with a short wire code; getCode gives the code and fromCode maps it back,
 * with 0 and every code outside 1 to 4 falling to None instead of throwing.
 */
package com.ralvevex.ChartProCommon.Portfolio;

public enum AssetType {
    None((short)0),
    Equity((short)1),
    Option((short)2),
    Multileg((short)3),
    Combo((short)4);

    private short code;
    AssetType(short code) {
        this.code = code;
    }

    public static AssetType fromCode(short code) {
        switch (code)
        {
            case 1:
                return Equity;
            case 2:
                return Option;
            case 3:
                return Multileg;
            case 4:
                return Combo;
            default:
                return None;
        }
    }

    public short getCode() {
        return code;
    }
}
