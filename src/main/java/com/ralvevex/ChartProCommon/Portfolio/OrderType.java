/*
 * Maps nine order types to short codes 1 to 9 and back: getCode gives the number for a constant
 * and fromCode rebuilds the constant from it.
 */
package com.ralvevex.ChartProCommon.Portfolio;

public enum OrderType {
    Market((short)1),
    Limit((short)2),
    Stop((short)3),
    StopLimit((short)4),
    StopMarket((short)5),
    Credit((short)6),
    Debit((short)7),
    Even((short)8),
    StopTakeProfitMarket((short)9);

    private OrderType(short code) {
        this.code = code;
    }

    /**
     * Unknown codes, including 0 and anything above 9, yield Market rather than null, so callers
     * need no null check.
     */
    public static OrderType fromCode(short code) {
        OrderType result = null;
        switch(code) {
        case 1:
            result = Market;
            break;
        case 2:
            result = Limit;
            break;
        case 3:
            result = Stop;
            break;
        case 4:
            result = StopLimit;
            break;
        case 5:
            result = StopMarket;
            break;
        case 6:
            result = Credit;
            break;
        case 7:
            result = Debit;
            break;
        case 8:
            result = Even;
            break;
        case 9:
            result = StopTakeProfitMarket;
            break;
        default:
            result = Market;
        }
        return result;
    }

    public short getCode() {
        return code;
    }

    private short code;
}
