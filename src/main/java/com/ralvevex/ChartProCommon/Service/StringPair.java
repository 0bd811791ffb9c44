/*
 * A mutable pair of strings with value equality and a matching hash, so it can serve as a map key
 * as long as its public fields are not changed while stored.
 */
package com.ralvevex.ChartProCommon.Service;

import java.io.Serializable;

public class StringPair implements Serializable {
    public String first;
    public String second;

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object obj) {
        StringPair pair2 = obj instanceof StringPair ? (StringPair) obj : null;
        boolean res = false;
        if (pair2 != null) {
            // Each side matches when both values are null or both are equal strings; null on only
            // one side makes the pairs unequal.
            boolean compFirst = (pair2.first == null && first == null) || ((pair2.first != null && first != null) && (pair2.first.compareTo(first) == 0));
            boolean compSecond = (pair2.second == null && second == null) || ((pair2.second != null && second != null) && (pair2.second.compareTo(second) == 0));
            res = compFirst && compSecond;
        }
        return res;
    }

    @Override
    public int hashCode() {
        // Hashes first + "##" + second with null read as "", so equal pairs always build the same
        // string. A null field and an empty field hash alike while not being equal, which hashing
        // allows.
        return new StringBuilder().append(first != null ? first : "").append("##").append(second != null ? second : "").toString().hashCode();
    }
}
