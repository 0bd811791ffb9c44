/*
 * Turns a parsed response into a list of rows, each an Object array, from either CSV lines or a
 * JSON result array. It always reports itself as a non-error result.
 */
package com.ralvevex.ChartProCommon.Service;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TableResult implements Checkable {
    private final String resultSetKey = "ResultSet";
    private final String resultKey = "Result";
    private ArrayList rows;

    /**
     * Copies each String[] row into an Object[] so that both constructors produce rows of the same
     * element type; any element that is not a String[] throws ClassCastException.
     */
    public TableResult(ArrayList rows) {
        this.rows = new ArrayList();
        for (int i = 0; i < rows.size(); i ++) {
            ArrayList<Object> r = new ArrayList<Object>();
            for (int j = 0; j < ((String[])rows.get(i)).length; j ++) {
                r.add(((String[])rows.get(i))[j]);
            }
            this.rows.add(r.toArray(new Object[r.size()]));
        }
    }

    public TableResult(JSONObject response, String[] columns) throws JSONException {
        this.rows = new ArrayList();
        // Rows come from response.ResultSet.Result when it exists, otherwise from a top-level
        // Result array; if neither exists, getJSONArray throws JSONException.
        JSONArray resultRows = null;
        // Standard format always in response.ResultSet.Result
        if (response.has(resultSetKey)
                && response.getJSONObject(resultSetKey).has(resultKey)) {
            resultRows = response.getJSONObject(resultSetKey).getJSONArray(resultKey);
        }
        // Check for short format
        if (resultRows == null)
            resultRows = response.getJSONArray(resultKey);
        for (int i = 0; i < resultRows.length(); i ++) {
            JSONObject restRow = resultRows.getJSONObject(i);
            ArrayList r = new ArrayList();
            // Cells follow the order of columns, not the order of the JSON keys. For example,
            // columns {"symbol","name"} applied to {"name":"A","symbol":"B"} give the row
            // {"B","A"}. A missing key throws.
            for (int j = 0; j < columns.length; j ++) {
                r.add(restRow.get(columns[j]));
            }
            this.rows.add(r.toArray(new Object[r.size()]));
        }
    }

    public ArrayList getRows() {
        return rows;
    }

    @Override
    public boolean isError() {
        return false;
    }
}
