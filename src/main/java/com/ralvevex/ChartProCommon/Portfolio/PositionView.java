/*
 * Renders one Position as a quote row. refresh writes average cost and share count from the
 * position and the symbol cache. setQuoteInfo writes the live price, percent change and gain from
 * each new quote. setPosition rebinds a recycled view to another position, updating the symbol
 * code so the symbol details used by setQuoteInfo follow it. A null position blanks cost and
 * shares and clears the other fields.
 */
package com.ralvevex.ChartProCommon.Portfolio;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvevex.ChartProCommon.LayoutRes;
import com.ralvevex.ChartProCommon.SymbolDataCache;
import com.ralvevex.ChartProCommon.SymbolQuoteView;
import com.ralvevex.ChartProCommon.ViewIds;
import com.ralvevex.ChartProCommon.Misc.ChartUtils;
import com.ralvevex.ChartProCommon.Service.NetworkUtils;
import com.ralvevex.ChartProCommon.Service.SymbolDetails;
import com.ralvevex.ChartProCommon.Service.SymbolQuote;

public class PositionView extends SymbolQuoteView {

    public PositionView(Context context, Position position) {
        super(context, position.getSymbol(), LayoutRes.positionView);
        this.position = position;
        // refresh() uses costView and sharesView without a null check, so the layout must provide
        // both. The other views are checked in clearFields().
        costView = (TextView)findViewById(ViewIds.priceValue);
        sharesView = (TextView)findViewById(ViewIds.quantityValue);
        priceView = (TextView)findViewById(ViewIds.lastPriceValue);
        priceAltView = (TextView)findViewById(ViewIds.lastPriceAltValue);
        gainView = (TextView)findViewById(ViewIds.gainValue);
        changeView = (TextView)findViewById(ViewIds.changeValue);
        refresh();
    }

    @Override
    protected void clearFields() {
        super.clearFields();
        if(priceView != null) priceView.setText("");
        if(priceAltView != null) priceAltView.setText("");
        if(changeView != null) changeView.setText("");
        if(gainView != null) gainView.setText("");
    }

    @Override
    protected void inflateMenu() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // The menu layout is inflated into the menu group and click listeners go on its menuItems
        // child, so that layout needs a view with that id.
        inflater.inflate(LayoutRes.positionMenu, (ViewGroup)getMenu());
        setMenuClickListeners((ViewGroup)getMenu().findViewById(ViewIds.menuItems));
    }

    protected void refresh() {
        if(position != null) {
            SymbolDetails symbolInfo = SymbolDataCache.getInstance().get(position.getSymbol());
            // Without symbol info, cost and shares are left empty.
            if(symbolInfo != null) {
                costView.setText(position.formatAverageCost(symbolInfo.getFraction()));
                sharesView.setText(position.quantityString());
            }
            else {
                costView.setText("");
                sharesView.setText("");
            }
        }
        else {
            costView.setText("");
            sharesView.setText("");
        }
        invalidate();
    }

    public void setPosition(Position position) {
        this.position = position;
        if(position != null) setSymbolCode(position.getSymbol());
        refresh();
        // clearFields runs after refresh so the price, change and gain texts of the previous
        // position do not linger.
        if(this.position == null) clearFields();
    }

    @Override
    public void setQuoteInfo(SymbolQuote quoteInfo) {
        if(quoteInfo != null && position != null) {
            try {
                double closePrice = 0.0;
                // The previous close is read from the exchange field; a null, NA or empty value
                // leaves closePrice at 0, and changeColor uses that number to pick the price
                // colour.
                String prevClose = quoteInfo.getExchange();
                int changeColor;
                if(prevClose!= null && !NetworkUtils.isNa(prevClose)
                    && prevClose.length() > 0) {
                    closePrice = NetworkUtils.parseDouble(prevClose);
                }
                changeColor = changeColor(this.getContext(), closePrice);
                // With fraction support and no name text, the price is split over two views using
                // the type and sector strings; otherwise the name string goes to the main price
                // view alone.
                if(SymbolDetails.hasFractionSupport(symbolInfo) && ChartUtils.isEmpty(quoteInfo.getName())) {
                    priceView.setTextColor(changeColor);
                    priceView.setText(quoteInfo.getType());
                    priceAltView.setTextColor(changeColor);
                    priceAltView.setText(quoteInfo.getSector());
                }
                else {
                    priceView.setTextColor(changeColor);
                    priceView.setText(quoteInfo.getName());
                }
                double percentage = position.getGainPercent(quoteInfo);
                // Change and gain take their colour from the gain percentage, so both follow its
                // sign.
                changeColor = changeColor(this.getContext(), percentage);
                changeView.setTextColor(changeColor);
                changeView.setText(Position.formatSignedPercent(percentage));
                if(gainView != null) {
                    double gain = position.getProfit(quoteInfo);
                    gainView.setTextColor(changeColor);
                    gainView.setText(ChartUtils.formatRounded(gain, 2));
                }
                invalidate();
            }
            catch(Throwable e) {
                Log.e("SetQuoteInfo", "Error setting quote data", e);
            }
            setQuoteData(quoteInfo);
        }
    }

    @Override
    public void setSymbolCode(String symbolCode) {
        super.setSymbolCode(symbolCode);
        // Keeps the symbol details used by setQuoteInfo in step with the current symbol.
        symbolInfo = SymbolDataCache.getInstance().get(symbolCode);
    }

    private Position position;
    private TextView costView;
    private TextView sharesView;
    private TextView priceView;
    private TextView priceAltView;
    private TextView gainView;
    private TextView changeView;
    private SymbolDetails symbolInfo;
}
