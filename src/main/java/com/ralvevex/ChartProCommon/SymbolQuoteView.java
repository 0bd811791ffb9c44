/*
 * Shows one symbol: the cached details for its code fill the display name and description, and
 * setQuoteInfo fills the remaining text fields from a SymbolQuote, coloring three of them by the
 * sign of a parsed number. The constructor inflates the layout, binds the text views, loads the
 * details for the code, and then fills a hidden menu container from a second layout. A touch that
 * starts in the rightmost 80 dp toggles that menu. Choosing a TextView item hides the menu and
 * forwards its numeric tag as the position to the registered AdapterView.OnItemClickListener,
 * while showing the menu notifies the OnMenuActionListener.
 */
package com.ralvevex.ChartProCommon;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvevex.ChartProCommon.Misc.AppHelper;
import com.ralvevex.ChartProCommon.Misc.ChartUtils;
import com.ralvevex.ChartProCommon.Service.NetworkUtils;
import com.ralvevex.ChartProCommon.Service.SymbolDetails;
import com.ralvevex.ChartProCommon.Service.SymbolQuote;

public class SymbolQuoteView extends LinearLayout {

    public interface OnMenuActionListener {
        public void onMenuAction();
    }

    private SymbolQuote quote;
    private String symbolCode;
    /**
     * Width in dp of the touch strip at the right edge that toggles the menu; it is converted to
     * pixels on each touch.
     */
    private final int menuWidth = 80;
    private TextView quoteNameView;
    private TextView exchangeView;
    private TextView changeView;
    private TextView typeView;
    private TextView displayNameView;
    private TextView descriptionView;
    private TextView sectorView;
    private TextView industryView;
    private TextView countryView;
    private LayoutInflater inflater;
    private View menuView;
    /**
     * True between an ACTION_DOWN inside the menu strip and the next ACTION_UP.
     */
    private boolean touchStarted;
    private AdapterView.OnItemClickListener itemClickListener;
    /**
     * Separate from View's own tag: setTag(String) overloads rather than overrides
     * View.setTag(Object), so only the String overload writes this field.
     */
    private String tag;
    private OnMenuActionListener menuActionListener;

    public static int changeColor(Context context, double value) {
        // Positive values give Color.GREEN, negative ones ColorIds.e and exactly zero ColorIds.b;
        // both 0.0 and -0.0 pick ColorIds.b, since neither compares above or below zero.
        return value > 0D ? Color.GREEN : value < 0D ? context.getResources().getColor(ColorIds.e) : context.getResources().getColor(ColorIds.b);
    }

    public SymbolQuoteView(Context context, String symbolCode) {
        this(context, symbolCode, LayoutRes.i0);
    }

    protected SymbolQuoteView(Context context, String symbolCode, int layoutRes) {
        super(context);

        inflater = LayoutInflater.from(getContext());
        // Attaches the inflated layout under this view, so the findViewById calls below search it.
        inflater.inflate(layoutRes, this);
        // Bind Views
        displayNameView = (TextView) findViewById(ViewIds.y4);
        descriptionView = (TextView) findViewById(ViewIds.z4);
        // Only descriptionView and displayNameView are used without null checks; the other views
        // may be absent from a layout passed to the protected constructor.
        quoteNameView = (TextView) findViewById(ViewIds.q4);
        exchangeView = (TextView) findViewById(ViewIds.F3);
        changeView = (TextView) findViewById(ViewIds.n4);
        typeView = (TextView) findViewById(ViewIds.X2);
        sectorView = (TextView) findViewById(ViewIds.W2);
        industryView = (TextView) findViewById(ViewIds.u3);
        countryView = (TextView) findViewById(ViewIds.B3);

        // Runs before menuView is bound, which works because setSymbolCode only touches the text
        // views.
        setSymbolCode(symbolCode);
        menuView = findViewById(ViewIds.M0);
        inflateMenu();
    }

    /**
     * Covariant override of View.getTag that returns the String stored by setTag(String), not
     * anything set through setTag(Object).
     */
    @Override
    public String getTag() {
        return tag;
    }

    protected void clearFields() {
        clearDescription();

        if (quoteNameView != null)
            quoteNameView.setText("");
        if (changeView != null)
            changeView.setText("");
        if (exchangeView != null)
            exchangeView.setText("");
        if (sectorView != null)
            sectorView.setText("");
        if (typeView != null)
            typeView.setText("");
        if (industryView != null)
            industryView.setText("");
        if (countryView != null)
            countryView.setText("");
    }

    public void clearDescription() {
        // Called from clearFields without a null check, so a layout lacking the description view
        // fails here.
        descriptionView.setText("");
    }

    public void loadDetails() {
        // For an unknown code the cache returns details parsed from the code; the display name
        // falls back to the raw code when it is empty.
        SymbolDetails SD = SymbolDataCache.getInstance().get(symbolCode);
        descriptionView.setText(SD.getDescription());
        displayNameView.setText(!ChartUtils.isEmpty(SD.getDisplayName()) ? SD.getDisplayName() : symbolCode);
    }

    protected void hideMenu() {
        menuView.setVisibility(View.GONE);
    }

    protected void inflateMenu() {
        // Menu items go inside menuView, whose layout must contain a ViewGroup with id ViewIds.r2
        // holding them.
        inflater.inflate(LayoutRes.j0, (ViewGroup) this.menuView);
        // set menu click listeners
        setMenuClickListeners((ViewGroup) this.menuView.findViewById(ViewIds.r2));
    }

    protected void setMenuClickListeners(ViewGroup menuLayout) {
        // Only direct TextView children get listeners; each tag must be an integer string, since
        // parseInt throws on anything else, and a missing tag throws in toString.
        for (int i = 0; i < menuLayout.getChildCount(); i++) {
            View child = menuLayout.getChildAt(i);
            if (child instanceof TextView)
                child.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    // Hiding first means the menu is closed before the listener runs.
                    hideMenu();
                    onMenuItemClicked(Integer.parseInt(child.getTag().toString()));
                    }
                });
        }
    }

    protected View getMenu() {
        return menuView;
    }

    public SymbolQuote getQuoteInfo() {
        return quote;
    }

    public String getSymbolCode() {
        return symbolCode;
    }

    protected void onMenuItemClicked(int menuIndex) {
        if (itemClickListener != null) {
            // Parent and view are passed as null and the id as -1, so only the position carries
            // the menu item index.
            itemClickListener.onItemClick(null, null, menuIndex, -1);
        }

    }

    protected void notifyMenuAction() {
        if (menuActionListener != null)
            menuActionListener.onMenuAction();
    }

    protected void showMenu() {
        menuView.setVisibility(View.VISIBLE);
        // The listener is told only when the menu opens, not when it closes.
        notifyMenuAction();
    }

    protected void toggleMenu() {
        if (menuView.getVisibility() == View.GONE)
            showMenu();
        else
            hideMenu();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // For example, a 1080 px wide view on a density-3 screen gives an 80 dp strip of 240 px,
        // so a down at x 840 or more starts tracking; returning true keeps the following events of
        // the gesture coming to this view.
        if (event.getAction() == MotionEvent.ACTION_DOWN && event.getX() >= getWidth() - AppHelper.dpToPx(getContext(), menuWidth)) {
            touchStarted = true;
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP && touchStarted) {
            // The up may land anywhere; only the down had to be inside the strip.
            touchStarted = false;
            toggleMenu();
            return true;

        }
        // Moves, and downs outside the strip, get the default handling.
        return super.onTouchEvent(event);
    }


    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setOnItemMenuActionListener(OnMenuActionListener listener) {
        menuActionListener = listener;
    }

    protected void setQuoteData(SymbolQuote quote) {
        this.quote = quote;
    }

    public void setQuoteInfo(SymbolQuote instrument) {

        // A null quote leaves both the fields and the stored quote unchanged.
        if (instrument == null)
            return;

        try {
            // The getExchange string is parsed as the number whose sign picks the color; a null,
            // empty or NA value counts as 0, so the fields take the zero color.
            double value = instrument.getExchange() != null && !NetworkUtils.isNa(instrument.getExchange()) && instrument.getExchange().length() > 0 ? NetworkUtils.parseDouble(instrument.getExchange()) : 0;
            final int color = changeColor(getContext(), value);

            if (quoteNameView != null) {
                quoteNameView.setTextColor(color);
                quoteNameView.setText(instrument.getName());
            }
            if (changeView != null) {
                String change = instrument.getCurrency();
                // Appends a percent sign to a non-empty getCurrency value that lacks one, so
                // "1.25" becomes "1.25%", while "1.25%" and NA values stay as they are.
                if (change != null && change.length() > 0 && !change.endsWith("%") && !NetworkUtils.isNa(change))
                    change += "%";
                changeView.setTextColor(color);
                changeView.setText(change);
            }

            if (exchangeView != null) {
                exchangeView.setTextColor(color);
                exchangeView.setText(instrument.getExchange());
            }

            if (typeView != null)
                typeView.setText(instrument.getType());

            if (sectorView != null)
                sectorView.setText(instrument.getSector());

            if (industryView != null)
                industryView.setText(instrument.getIndustry());

            if (countryView != null)
                countryView.setText(instrument.getCountry());

            invalidate();
        } catch (Throwable e) {
            // A failure stops filling at that field and is logged; the fields after it keep their
            // old text.
            Log.e("SetQuoteInfo", "Error setting quote data", e);
        }
        // Stored even after a failure, so getQuoteInfo returns the last non-null quote passed in.
        this.quote = instrument;
    }

    public void setSymbolCode(String symbolCode) {
        // The same code returns early and keeps the current fields and quote; a null code on a
        // view that has one still goes through the reset.
        if (this.symbolCode != null && this.symbolCode.equals(symbolCode))
            return;

        this.symbolCode = symbolCode;
        clearFields();
        loadDetails();
        // The old quote belonged to the previous code, so it is dropped until setQuoteInfo
        // supplies a new one.
        this.quote = null;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
