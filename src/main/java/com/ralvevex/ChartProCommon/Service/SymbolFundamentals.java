package com.ralvevex.ChartProCommon.Service;

/**
 * Fundamentals of one symbol as the provider reports them, all as display text. A field left null
 * keeps the text already shown.
 */
public class SymbolFundamentals {
    public String founded;
    public String ceo;
    public String headquarters;
    public String low;
    public String bookValue;
    public String marketCap;
    public String sharesOutstanding;
    public String eps;
    public String pe;
    public String yield;
    public String revenue;
    public String lowerPrice;
    public String lowest;
    public String name;
    public String exchange;
}
