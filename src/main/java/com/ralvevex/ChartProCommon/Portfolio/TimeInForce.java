/*
 * Pairs each time-in-force setting with a short code from 0 to 13; getCode gives the code and
 * fromCode maps it back.
 */
package com.ralvevex.ChartProCommon.Portfolio;

public enum TimeInForce {
    None((short)0),
    Day((short)1),
    DayP((short)2),
    GTC((short)3),
    GCP((short)4),
    GTD((short)5),
    GDP((short)6),
    OPG((short)7),
    CLO((short)8),
    IOC((short)9),
    FOK((short)10),
    MN1((short)11),
    MN3((short)12),
    MN5((short)13);

    private short code;
    TimeInForce(short code) {
        this.code = code;
    }

    /**
     * Codes 1 through 13 map one to one onto the declared constants; 0 and every other value,
     * including negatives, return None, so an unknown code never throws.
     */
    public static TimeInForce fromCode(short code) {
        switch (code)
        {
            case 1:
                return Day;
            case 2:
                return DayP;
            case 3:
                return GTC;
            case 4:
                return GCP;
            case 5:
                return GTD;
            case 6:
                return GDP;
            case 7:
                return OPG;
            case 8:
                return CLO;
            case 9:
                return IOC;
            case 10:
                return FOK;
            case 11:
                return MN1;
            case 12:
                return MN3;
            case 13:
                return MN5;
            default:
                return None;
        }
    }

    public short getCode() {
        return code;
    }
}
