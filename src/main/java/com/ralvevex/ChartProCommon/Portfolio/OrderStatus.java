/*
 * Maps the ten order states to short codes 1 to 10 and back: getCode gives the number for a
 * constant and fromCode turns a number back into a constant.
 */
package com.ralvevex.ChartProCommon.Portfolio;

public enum OrderStatus {
    Filled((short)1),
    Canceled((short)2),
    Open((short)3),
    Expired((short)4),
    Rejected((short)5),
    Pending((short)6),
    PartiallyFilled((short)7),
    Submitted((short)8),
    Broken((short)9),
    TooLate((short)10);
    
    private OrderStatus(short code) {
        this.code = code;
    }
    
    public short getCode() {
        return code;
    }
    
    /**
     * Codes outside 1 to 10, including 0, fall to the default branch and come back as Submitted,
     * so callers never receive null.
     */
    public static OrderStatus fromCode(short code) {
        OrderStatus result = null;
        switch(code) {
        case 1:
            result = Filled;
            break;
        case 2:
            result = Canceled;
            break;
        case 3:
            result = Open;
            break;
        case 4:
            result = Expired;
            break;
        case 5:
            result = Rejected;
            break;
        case 6:
            result = Pending;
            break;
        case 7:
            result = PartiallyFilled;
            break;
        case 8:
            result = Submitted;
            break;
        case 9:
            result = Broken;
            break;
        case 10:
            result = TooLate;
            break;
        default:
            result = Submitted;
        }
        return result;
    }
    
    private short code;
}
