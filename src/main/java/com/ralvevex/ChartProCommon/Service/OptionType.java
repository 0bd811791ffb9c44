/*
 * Option side stored as a short code: fromCode maps 1 to Put, 2 to Call and any other value,
 * including 0, to None.
 */
package com.ralvevex.ChartProCommon.Service;

public enum OptionType {
    None((short)0),
    Put((short)1),
    Call((short)2);


    private short code;

    OptionType(short code) {
        this.code = code;
    }

    public static OptionType fromCode(short value) {
        switch (value) {
            case 1:
                return Put;
            case 2:
                return Call;
            default:
                return None;
        }
    }

    public short getCode() {
        return code;
    }
}
