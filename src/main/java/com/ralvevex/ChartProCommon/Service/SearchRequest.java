package com.ralvevex.ChartProCommon.Service;

/**
 * A symbol search: the query text and the portfolio (provider) to ask.
 */
public class SearchRequest {
    public String query;
    public String portfolio;

    public SearchRequest(String query, String portfolio) {
        this.query = query;
        this.portfolio = portfolio;
    }
}
