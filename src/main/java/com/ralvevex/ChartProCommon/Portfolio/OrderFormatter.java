/*
 * Static helpers that turn order data into display text and colors for Android views. Each label
 * method switches on an enum and fetches a localized string through the given Context, returning
 * an empty string for any value it does not list, while formatPrice and formatDate cover numbers
 * and timestamps. applyStatusColor is the one stateful helper: it remembers a default text color
 * in a static field shared by every call, so the sequence of calls across views matters.
 */
package com.ralvevex.ChartProCommon.Portfolio;

import android.content.Context;
import android.widget.TextView;

import com.ralvevex.ChartProCommon.ColorIds;
import com.ralvevex.ChartProCommon.StringIds;
import com.ralvevex.ChartProCommon.Service.OptionType;

import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class OrderFormatter {
    /**
     * Last default color captured by applyStatusColor with applyDefault true; it starts as 0 and
     * is shared by all views passed to that method.
     */
    private static int defaultTextColor;

    /**
     * One formatter shared by every formatDate call; SimpleDateFormat keeps mutable state, so
     * calls must not run on several threads at once. The month name follows the device's default
     * locale.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");

    /**
     * Green for Filled, yellow for PartiallyFilled, red for Canceled, Expired and Rejected; every
     * other status gets the stored default color. A null view is ignored, but a null status throws
     * NullPointerException at the switch.
     */
    public static void applyStatusColor(TextView orderStatus, OrderStatus status, boolean applyDefault)
    {
        if (orderStatus == null)
            return;

        int textColor;
        switch (status) {
            case Filled:
                textColor = orderStatus.getContext().getResources().getColor(ColorIds.green);
                break;
            case PartiallyFilled:
                textColor = orderStatus.getContext().getResources().getColor(ColorIds.yellow);
                break;
            case Canceled:
            case Expired:
            case Rejected:
                textColor = orderStatus.getContext().getResources().getColor(ColorIds.red);
                break;
            default:
                // With applyDefault true the view's current color becomes the stored default
                // before it is applied; this captures whatever the view shows at that moment, so
                // calling it on a view already recolored by an earlier call would store that
                // status color for all later default cases.
                boolean updateDefault = applyDefault;
                if (updateDefault)
                    defaultTextColor = orderStatus.getTextColors().getDefaultColor();
                textColor = defaultTextColor;
        }
        orderStatus.setTextColor(textColor);
    }

    /**
     * Zero, negative and NaN prices give an empty string; others use Double.toString, so 12.5
     * gives "12.5" and 10000000 gives "1.0E7", with no grouping or rounding.
     */
    public static String formatPrice(double price) {
        return  price > 0 ? Double.toString(price) : "";
    }

    /**
     * AssetType.None matches no case and yields an empty label; a null type throws
     * NullPointerException at the switch, as in the other label methods.
     */
    public static String getAssetTypeLabel(Context context, AssetType type) {
        String label = "";
        switch (type) {
            case Combo:
                label = context.getString(StringIds.asset_type_combo);
                break;
            case Equity:
                label = context.getString(StringIds.asset_type_equity);
                break;
            case Multileg:
                label = context.getString(StringIds.asset_type_multileg);
                break;
            case Option:
                label = context.getString(StringIds.asset_type_option);
                break;
        }
        return label;
    }

    /**
     * Covers every TimeInForce value except None, which returns an empty label.
     */
    public static String getTimeInForceLabel(Context context, TimeInForce tif) {
        String label = "";
        switch (tif) {
            case Day:
                label = context.getString(StringIds.tif_day);
                break;
            case DayP:
                label = context.getString(StringIds.tif_day_p);
                break;
            case GTC:
                label = context.getString(StringIds.tif_gtc);
                break;
            case GCP:
                label = context.getString(StringIds.tif_gcp);
                break;
            case GTD:
                label = context.getString(StringIds.tif_gtd);
                break;
            case GDP:
                label = context.getString(StringIds.tif_gdp);
                break;
            case OPG:
                label = context.getString(StringIds.tif_opg);
                break;
            case CLO:
                label = context.getString(StringIds.tif_clo);
                break;
            case IOC:
                label = context.getString(StringIds.tif_ioc);
                break;
            case FOK:
                label = context.getString(StringIds.tif_fok);
                break;
            case MN1:
                label = context.getString(StringIds.tif_mn1);
                break;
            case MN3:
                label = context.getString(StringIds.tif_mn3);
                break;
            case MN5:
                label = context.getString(StringIds.tif_mn5);
                break;
        }
        return label;
    }

    /**
     * Actions not listed here come back as an empty string rather than an error.
     */
    public static String getSideLabel(Context context, OrderAction action) {
        String label = "";
        switch (action) {
            case Buy:
                label = context.getString(StringIds.side_buy);
                break;
            case BuyToClose:
                label = context.getString(StringIds.side_buy_to_close);
                break;
            case BuyToCover:
                label = context.getString(StringIds.side_buy_to_cover);
                break;
            case BuyToOpen:
                label = context.getString(StringIds.side_buy_to_open);
                break;
            case Sell:
                label = context.getString(StringIds.side_sell);
                break;
            case SellShort:
                label = context.getString(StringIds.side_sell_short);
                break;
            case SellToClose:
                label = context.getString(StringIds.side_sell_to_close);
                break;
            case SellToOpen:
                label = context.getString(StringIds.side_sell_to_open);
                break;
        }
        return label;
    }

    /**
     * Ten statuses have labels; any other status value gives an empty string.
     */
    public static String getStatusLabel(Context context, OrderStatus orderStatus) {
        String label = "";
        switch (orderStatus) {
            case Canceled:
                label = context.getString(StringIds.status_canceled);
                break;
            case Filled:
                label = context.getString(StringIds.status_filled);
                break;
            case Expired:
                label = context.getString(StringIds.status_expired);
                break;
            case Open:
                label = context.getString(StringIds.status_open);
                break;
            case PartiallyFilled:
                label = context.getString(StringIds.status_partially_filled);
                break;
            case Pending:
                label = context.getString(StringIds.status_pending);
                break;
            case Rejected:
                label = context.getString(StringIds.status_rejected);
                break;
            case Submitted:
                label = context.getString(StringIds.status_submitted);
                break;
            case Broken:
                label = context.getString(StringIds.status_broken);
                break;
            case TooLate:
                label = context.getString(StringIds.status_too_late);
                break;
        }
        return label;
    }

    /**
     * Works like the other label methods: an unlisted order type leaves ot empty.
     */
    public static String getOrderTypeLabel(Context context, OrderType type) {
        String ot = "";
        switch (type) {
            case Credit:
                ot = context.getString(StringIds.order_type_credit);
                break;
            case Debit:
                ot = context.getString(StringIds.order_type_debit);
                break;
            case Even:
                ot = context.getString(StringIds.order_type_even);
                break;
            case Limit:
                ot = context.getString(StringIds.order_type_limit);
                break;
            case Market:
                ot = context.getString(StringIds.order_type_market);
                break;
            case Stop:
                ot = context.getString(StringIds.order_type_stop);
                break;
            case StopLimit:
                ot = context.getString(StringIds.order_type_stop_limit);
                break;
            case StopMarket:
                ot = context.getString(StringIds.order_type_stop_market);
                break;
            case StopTakeProfitMarket:
                ot = context.getString(StringIds.order_type_stop_take_profit_market);
                break;
        }
        return ot;
    }

    /**
     * Only Call and Put produce text; any other OptionType returns an empty label.
     */
    public static String getOptionRightLabel(Context context, OptionType type) {
        String label = "";
        switch (type) {
            case Call:
                label = context.getString(StringIds.option_call);
                break;
            case Put:
                label = context.getString(StringIds.option_put);
                break;
        }
        return label;
    }

    /**
     * A null date gives an empty string; otherwise the pattern yields a two-digit day, abbreviated
     * month name, four-digit year and 24-hour time with seconds.
     */
    public static String formatDate(Date date) {
        if (date != null)
            return dateFormat.format(date);
        else
            return "";
    }
}
