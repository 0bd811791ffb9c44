package com.ralvevex.ChartProCommon.Misc;

/**
 * Implemented by the adapters of a CustomListView: told to swap the items at two positions while a
 * row is dragged over another.
 */
public interface PairCallback {
	void onValuesChanged(int draggedPos, int targetPos);
}
