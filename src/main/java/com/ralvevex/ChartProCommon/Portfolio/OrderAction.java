/*
 * Maps order sides and their open and close variants to fixed short codes 0 to 7 and back, so an
 * action can be stored or sent as a number and rebuilt with fromCode.
 */
package com.ralvevex.ChartProCommon.Portfolio;

public enum OrderAction {
    Buy((short)0),
    Sell((short)1),
    BuyToOpen((short)2),
    BuyToCover((short)3),
    BuyToClose((short)4),
    SellShort((short)5),
    SellToOpen((short)6),
    SellToClose((short)7);
    
    private OrderAction(short code) {
        this.code = code;
    }

    /**
     * Any code outside 0 to 7, such as 8 or -1, falls to the default branch and yields Buy, so the
     * result is never null.
     */
    public static OrderAction fromCode(short code) {
        OrderAction result = null;
        switch(code) {
        case 0:
            result = Buy;
            break;
        case 1:
            result = Sell;
            break;
        case 2:
            result = BuyToOpen;
            break;
        case 3:
            result = BuyToCover;
            break;
        case 4:
            result = BuyToClose;
            break;
        case 5:
            result = SellShort;
            break;
        case 6:
            result = SellToOpen;
            break;
        case 7:
            result = SellToClose;
            break;
        default:
            result = Buy;
        }
        return result;
    }
    
    public short getCode() {
        return code;
    }
    
    private short code;
}
