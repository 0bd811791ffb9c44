/*
 * One buy or sell record for a symbol: price, quantity, fixed and percentage commissions, time and
 * symbol. It is built directly, from a JSONObject written by toObject, or from a Parcel written by
 * writeToParcel, and each path ends in initializeLotSize, which sets the multiplier used by
 * getInvestedMoney. The class is also its own Comparator so getTransactions can sort arrays by
 * time.
 */
package com.ralvevex.ChartProCommon.Portfolio;

import android.os.Parcel;
import android.os.Parcelable;

import app.market.AccountState;

import com.ralvevex.ChartProCommon.SymbolDataCache;
import com.ralvevex.ChartProCommon.Service.ChartManager;
import com.ralvevex.ChartProCommon.Service.SymbolDetails;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PortfolioTransaction implements Parcelable, Comparator<PortfolioTransaction> {
    /**
     * Key names shared by toObject and the JSON constructor; changing one stops stored
     * transactions from being read back.
     */
    private final String PRICE_KEY = "_price", QUANTITY_KEY = "_quantity", FIXED_COMMISSION_KEY = "_fixedBrokerCommission", VARIABLE_COMMISSION_KEY = "_variableBrokerCommission",
        TRANSACTION_TIME_KEY = "_transactionTime", SYMBOL_KEY = "_symbol";
    private double _price, _quantity, _fixedBrokerCommission, _variableBrokerCommission;
    private Date _tranTime;
    private String _symbol;
    private int _lotSize;

    @Override
    public int compare(PortfolioTransaction tran1, PortfolioTransaction tran2) {
        return tran1._tranTime.compareTo(tran2._tranTime);
    }

    public static final Creator<PortfolioTransaction> CREATOR = new Creator<PortfolioTransaction>() {
        public PortfolioTransaction createFromParcel(Parcel p) {
            return new PortfolioTransaction(p);
        }
        public PortfolioTransaction[] newArray(int size) {
            return new PortfolioTransaction[size];
        }
    };

    public PortfolioTransaction(double price, double quantity, double fixedBrokerCommission, double variableBrokerCommission, Date tranTime, String symbol) {
        _price = price;
        _quantity = quantity;
        _fixedBrokerCommission = fixedBrokerCommission;
        _variableBrokerCommission = variableBrokerCommission;
        _tranTime = tranTime;
        _symbol = symbol;
        initializeLotSize();
    }

    /**
     * The four numeric keys are required and getDouble throws JSONException when one is absent; a
     * missing time falls back to now and a missing symbol stays null.
     */
    public PortfolioTransaction(JSONObject obj) throws JSONException {
        _price = obj.getDouble(PRICE_KEY);
        _quantity = obj.getDouble(QUANTITY_KEY);
        _fixedBrokerCommission = obj.getDouble(FIXED_COMMISSION_KEY);
        _variableBrokerCommission = obj.getDouble(VARIABLE_COMMISSION_KEY);
        if (obj.has(TRANSACTION_TIME_KEY)) {
            _tranTime = new Date(obj.getLong(TRANSACTION_TIME_KEY));
        }
        else
            _tranTime = Calendar.getInstance().getTime();

        if (obj.has(SYMBOL_KEY))
            _symbol = obj.getString(SYMBOL_KEY);
        initializeLotSize();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a time of zero or less is
     * replaced by the current time.
     */
    private PortfolioTransaction(Parcel p) {
        _price = p.readDouble();
        _quantity = p.readDouble();
        _fixedBrokerCommission = p.readDouble();
        _variableBrokerCommission = p.readDouble();
        long time = p.readLong();
        if (time > 0)
            _tranTime = new Date(time);
        else
            _tranTime = Calendar.getInstance().getTime();
        _symbol = p.readString();
        initializeLotSize();
    }

    /**
     * Each element must be a PortfolioTransaction or the cast throws ClassCastException. The first
     * element serves as the Comparator since compare uses only its arguments, giving an array in
     * ascending time order; an empty input returns an empty array.
     */
    public static PortfolioTransaction[] getTransactions(Parcelable[] transactions)
    {
        List<PortfolioTransaction> list = new ArrayList<>();
        for (int i=0; i < transactions.length; i++)
            list.add((PortfolioTransaction)transactions[i]);

        if (list.size() > 0)
            Collections.sort(list, list.get(0));
        return list.toArray(new PortfolioTransaction[transactions.length]);
    }

    /**
     * Lot size is written to neither JSON nor Parcel, so it is recomputed on every construction.
     * Any Throwable from the lookup is printed and leaves the default of 1, as does a null account
     * state.
     */
    private void initializeLotSize() {
        _lotSize = 1; // default
        AccountState state = null;
        try {
            SymbolDetails details = SymbolDataCache.getInstance().get(_symbol);
            state = ChartManager.getInstance().getDetails(details.getDataProvider());
        }
        catch (Throwable t) {
            t.printStackTrace();
        }

        if (state != null)
            _lotSize = state.getLevel();
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Variable commission is a percent of traded value, using the absolute quantity and ignoring
     * lot size: fixed 5, variable 0.1, quantity -200, price 50 gives 5 + 0.1 * 200 * 50 / 100 =
     * 15.
     */
    public double getCommission() {
        return _fixedBrokerCommission + _variableBrokerCommission * Math.abs(_quantity) * _price / 100d;
    }

    public double getFixedBrokerCommission() {
        return _fixedBrokerCommission;
    }

    /**
     * Signed quantity times lot size times price, plus commission: quantity 10, lot 1, price 50
     * with commission 15 gives 515, while quantity -10 gives -500 + 15 = -485.
     */
    public double getInvestedMoney() {return _quantity * _lotSize * _price + getCommission();}

    public int getLotSize() { return _lotSize; }

    public double getPrice() {
        return _price;
    }

    public double getQuantity() {
        return _quantity;
    }

    public String getSymbol() {
        return _symbol;
    }

    public Date getTransactionTime() {
        return _tranTime;
    }

    public double getVariableBrokerCommission() {
        return _variableBrokerCommission;
    }

    /**
     * Scales quantity up and price down by the same factor so quantity times price is kept: split
     * 2 turns 100 at 50 into 200 at 25. A zero quantity leaves both fields untouched.
     */
    public void setSplit(double split) {
        if (_quantity != 0) {
            _quantity *= split;
            _price /= split;
        }
    }

    /**
     * Time is stored as epoch milliseconds, matching the JSON constructor; a null symbol drops the
     * key, which reads back as null.
     */
    public JSONObject toObject() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put(PRICE_KEY, _price);
        obj.put(QUANTITY_KEY, _quantity);
        obj.put(FIXED_COMMISSION_KEY, _fixedBrokerCommission);
        obj.put(VARIABLE_COMMISSION_KEY, _variableBrokerCommission);
        obj.put(TRANSACTION_TIME_KEY, _tranTime.getTime());
        obj.put(SYMBOL_KEY, _symbol);
        return obj;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeDouble(_price);
        out.writeDouble(_quantity);
        out.writeDouble(_fixedBrokerCommission);
        out.writeDouble(_variableBrokerCommission);
        out.writeLong(_tranTime.getTime());
        out.writeString(_symbol);
    }
}
