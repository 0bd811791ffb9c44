/*
 * Pair key with an added scope, so matching needs both strings and the scope to agree; getSymbol
 * returns the second string.
 */
package com.ralvevex.ChartProCommon.Service;

public class QuoteKey extends StringPair {
    private String scope;

    public QuoteKey(String first, String second, String scope) {
        super(first, second);

        this.scope = scope;
    }

    public String getSymbol() {
        return second;
    }

    public String getScope() {
        return scope;
    }

    @Override
    public boolean equals(Object target) {
        // Scopes count as equal when both are null or compareTo finds them equal; a null scope
        // never equals a non-null one.
        boolean result = super.equals(target);

        if (result) {
            QuoteKey key = (QuoteKey) target;

            if (key == null) {
                result = false;
            } else if ((key.scope != null)|| (scope != null)) {
                result = key.scope != null;

                if (result) {
                    result = (scope != null)&& (key.scope.compareTo(scope) == 0);
                }
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Null parts become empty strings joined by "##", so equal keys hash alike; for example
        // (A, B, null) hashes the text "A##B##".
        String key = (first != null? first : "") + "##" + (second != null? second : "") + "##" + (scope != null? scope : "");

        return key.hashCode();
    }

}
