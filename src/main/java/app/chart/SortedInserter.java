package app.chart;

import com.ralvevex.ChartProCommon.Service.PriceBar;

import java.util.ArrayList;

public abstract class SortedInserter {
    /**
     * Expects times in ascending order and scans from the end, so appending in order costs one
     * comparison. Returns the index of the inserted bar, or of the existing bar with the same
     * time.
     */
    public static int insertSorted(ArrayList<PriceBar> list, PriceBar newBar, boolean replace) {
        // Determine insert position.
        int pos = list.size();

        while (pos > 0 && list.get(pos - 1).time.getTime() > newBar.time.getTime()) {
            pos--;
        }

        // See if we already have a bar with the same date.
        if (pos > 0 && list.get(pos- 1).time.getTime() == newBar.time.getTime()) {
            // Same time: replace the existing bar if requested.
            if (replace) {
                // Without replace, the existing bar stays and newBar is dropped.
                list.set(pos- 1, newBar);
            }

            return pos - 1;
        } else {
            if (pos < list.size())
                list.add(pos, newBar);
            else {
                list.add(newBar);
                pos = list.size() - 1;
            }

            return pos;
        }

    }
}
