package com.ralvevex.ChartProCommon.Service;

/**
 * Splits text on a fixed delimiter, which must be non-empty or the loop never advances.
 */
public class LineSplitter {
    private String delimiter;

    public LineSplitter(String delimiter) {
        this.delimiter = delimiter;
    }

    // Returns the offset up to which the data has been consumed.
    public int split(String data, LineFilter listener) {
        int pos = 0;
        int next;

        do {
            next = data.indexOf(delimiter, pos);

            if (next < 0) {
                next = data.length();
            }

            String part = data.substring(pos, next);
            String line = part.replaceAll("\\r\\n|\\r|\\n", "");

            // stop before the first non-empty line the filter rejects
            if (line.length() != 0 && !listener.accept(line)) {
                return pos;
            }

            // Example: for "a;b" with ";", "a" and then "b" are offered and 3 is returned. If "b"
            // is rejected, 2 is returned.
            pos = Math.min(next + delimiter.length(), data.length());
        } while (next < data.length());

        return pos;
    }

    public interface LineFilter {
        boolean accept(String line);
    }

}
