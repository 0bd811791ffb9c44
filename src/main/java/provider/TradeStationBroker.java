/*
 * Connects the app's market-service interface to a broker's web API, for signed-in trading and for
 * quotes and bars of the broker's own symbols. Every API request goes through call, which attaches
 * the current access token and, on a 401 reply, renews it once through refreshSession before
 * retrying. readReply turns non-2xx replies into ServiceExceptions, and failure turns those into
 * error Results. Work asked for before a session exists is queued by runOnUpdate, and
 * setCredentials runs it once an access token arrives. Small code tables translate order sides,
 * durations, types and statuses between the app's enums and the host's strings.
 */
package provider;

import app.chart.Timeframe;
import app.market.AccountState;
import app.market.CandleFetcher;
import app.market.CandleListener;
import app.market.MarketService;
import app.market.Result;

import com.ralvevex.ChartProCommon.LayoutRes;
import com.ralvevex.ChartProCommon.SymbolDataCache;
import com.ralvevex.ChartProCommon.Chart.ChartType;
import com.ralvevex.ChartProCommon.Chart.TimeRange;
import com.ralvevex.ChartProCommon.Portfolio.AssetType;
import com.ralvevex.ChartProCommon.Portfolio.Order;
import com.ralvevex.ChartProCommon.Portfolio.OrderAction;
import com.ralvevex.ChartProCommon.Portfolio.OrderStatus;
import com.ralvevex.ChartProCommon.Portfolio.OrderType;
import com.ralvevex.ChartProCommon.Portfolio.PortfolioRow;
import com.ralvevex.ChartProCommon.Portfolio.PortfolioTransaction;
import com.ralvevex.ChartProCommon.Portfolio.Position;
import com.ralvevex.ChartProCommon.Portfolio.TimeInForce;
import com.ralvevex.ChartProCommon.Service.CloseOrderRequest;
import com.ralvevex.ChartProCommon.Service.DataCategory;
import com.ralvevex.ChartProCommon.Service.InstrumentType;
import com.ralvevex.ChartProCommon.Service.NetworkUtils;
import com.ralvevex.ChartProCommon.Service.NewsItem;
import com.ralvevex.ChartProCommon.Service.OptionType;
import com.ralvevex.ChartProCommon.Service.OrderPreview;
import com.ralvevex.ChartProCommon.Service.OrderRecord;
import com.ralvevex.ChartProCommon.Service.PriceBar;
import com.ralvevex.ChartProCommon.Service.SearchInfo;
import com.ralvevex.ChartProCommon.Service.ServiceException;
import com.ralvevex.ChartProCommon.Service.SymbolDetails;
import com.ralvevex.ChartProCommon.Service.SymbolQuote;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The TradeStation broker: the signed-in user's accounts, balances, positions and orders, order
 * preview, placement, cancel and position close, and quotes and bars of its symbols, over the
 * broker's web API (JSON). Requests carry the OAuth access token; an expired token is renewed once
 * with the refresh token, and new tokens are stored through TradeStationAuth. Until a session
 * exists the broker counts as locked, and runOnUpdate asks TradeStationAuth to log in.
 * Hosts go through NetworkUtils.hostUrl, the one setting that points them elsewhere.
 */
public class TradeStationBroker implements MarketService {
    /**
     * Hosts of the two trading environments. apiUrl picks one by liveMode on every request, so
     * switching mode affects the next call without a new session.
     */
    public static final String liveApiUrl = "https://api.tradestation.com/v3";
    public static final String simApiUrl = "https://sim-api.tradestation.com/v3";
    public static final String authorizeUrl = "https://signin.tradestation.com/authorize";
    /**
     * requestTokens posts both grant types here, and the URL goes through NetworkUtils.hostUrl
     * like the API hosts do.
     */
    public static final String tokenUrl = "https://signin.tradestation.com/oauth/token";
    /**
     * Where the sign-in page sends the authorization code; it is never loaded.
     */
    public static final String redirectUri = "http://localhost/tradestation";

    /**
     * getSupportedIntervals offers these unchanged. bars sends the three long frames as their own
     * unit and every intraday one as a count of minutes.
     */
    private static final Timeframe[] intervals = new Timeframe[] {
            Timeframe.Intraday1Minute, Timeframe.Intraday5Minutes, Timeframe.Intraday10Minutes,
            Timeframe.Intraday15Minutes, Timeframe.Intraday30Minutes, Timeframe.Intraday1Hour,
            Timeframe.Intraday2Hours, Timeframe.Intraday4Hours,
            Timeframe.Daily, Timeframe.Weekly, Timeframe.Monthly
    };
    /**
     * getSupportedRanges returns this same array object to every caller, so no caller may change
     * it.
     */
    private static final TimeRange[] ranges = new TimeRange[] {
            TimeRange.OneDay, TimeRange.FiveDays, TimeRange.Week, TimeRange.TenDays, TimeRange.Month,
            TimeRange.SixMonths, TimeRange.Year, TimeRange.TwoYears, TimeRange.FiveYears
    };
    private static final InstrumentType[] assetTypes = new InstrumentType[] { InstrumentType.Stock };
    /**
     * Sides offered for new orders through getAccountState. actionCode also maps option sides that
     * are not listed here, so orders read back may carry sides outside this list.
     */
    private static final OrderAction[] orderActions = new OrderAction[] {
            OrderAction.Buy, OrderAction.Sell, OrderAction.SellShort, OrderAction.BuyToCover
    };
    /**
     * Durations offered for new orders. durationCode also knows GDP, MN1, MN3 and MN5, which
     * orders read back can carry.
     */
    private static final TimeInForce[] timesInForce = new TimeInForce[] {
            TimeInForce.Day, TimeInForce.GTC, TimeInForce.GTD, TimeInForce.DayP, TimeInForce.GCP,
            TimeInForce.IOC, TimeInForce.FOK, TimeInForce.OPG, TimeInForce.CLO
    };
    /**
     * Order types offered. Stop is not listed, but typeCode still sends it as StopMarket.
     */
    private static final OrderType[] orderTypes = new OrderType[] {
            OrderType.Market, OrderType.Limit, OrderType.StopMarket, OrderType.StopLimit
    };

    private final String title;
    /**
     * apiUrl reads this on every request. It is volatile so that a change made on another thread
     * is seen by the next call.
     */
    private volatile boolean liveMode = true;
    /**
     * Written only by setCredentials. It is volatile so request threads see new tokens without
     * locking.
     */
    private volatile String refreshToken;
    private volatile String accessToken;
    /**
     * Kept so that a refresh, whose reply carries no user id here, can store the existing one
     * again.
     */
    private volatile String userId;
    /**
     * Last account list, offered as the account choice of new orders.
     */
    private volatile String[] accounts;
    /**
     * Actions waiting for a session; run once credentials arrive.
     */
    private final List pendingActions = new ArrayList();

    /**
     * The title is only returned by getApiName. A new broker starts in live mode with no session.
     */
    public TradeStationBroker(String title) {
        this.title = title;
    }

    //---------------------------------------------------------
    // session
    //---------------------------------------------------------

    public boolean isLiveMode() {
        return liveMode;
    }

    public void setLiveMode(boolean liveMode) {
        this.liveMode = liveMode;
    }

    /**
     * True while there is an access token.
     */
    public boolean getSession() {
        // Only the access token counts. A refresh token alone does not make a session, so
        // runOnUpdate still queues work and asks for login.
        return accessToken != null;
    }

    /**
     * Null tokens end the session. With an access token, the actions that waited for it run.
     */
    public void setCredentials(String refreshToken, String accessToken, String userId) {
        // All three values are replaced together, so a null user id here also clears the one
        // refreshSession would otherwise store again.
        this.refreshToken = refreshToken;
        this.accessToken = accessToken;
        this.userId = userId;
        // Ending the session drops the cached account list, so getAccountState offers none until
        // getMarketInfo runs again. A new token runs the queued actions on this caller's thread.
        if (accessToken == null)
            accounts = null;
        else
            runPendingActions();
    }

    /**
     * Trades the sign-in page's authorization code for tokens, and stores them.
     */
    public void exchangeAuthCode(String code) {
        // Failures are printed and swallowed. A bad code therefore leaves the session as it was,
        // and queued actions keep waiting.
        try {
            // Each form value is URL-encoded. In OAuth the redirect_uri must be the one used when
            // the code was issued.
            JSONObject tokens = requestTokens("grant_type=authorization_code&client_id=" + encode(TradeStationAuth.getClientId())
                    + "&code=" + encode(code) + "&redirect_uri=" + encode(redirectUri));
            // A missing refresh token is stored as null, so later 401 replies cannot be renewed. A
            // missing access token throws, and then nothing is stored.
            TradeStationAuth.saveCredentials(tokens.optString("refresh_token", null), tokens.getString("access_token"),
                    tokens.optString("userid", ""));
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Renews the access token; false when there is no refresh token or the host refuses it.
     */
    private synchronized boolean refreshSession(String expiredToken) {
        // Another request may have renewed it meanwhile.
        if (accessToken != null && !accessToken.equals(expiredToken))
            return true;
        // Without a refresh token, a 401 ends as the caller's error. The session is not cleared
        // here.
        if (refreshToken == null)
            return false;
        // The method is synchronized, so concurrent 401s wait here. The first thread renews the
        // token, and the others return true at the check above because the token they saw is no
        // longer current.
        try {
            // When the host returns no new refresh token, the old one is kept. The user id is
            // stored again as is, or as an empty string when unknown.
            JSONObject tokens = requestTokens("grant_type=refresh_token&client_id=" + encode(TradeStationAuth.getClientId())
                    + "&refresh_token=" + encode(refreshToken));
            TradeStationAuth.saveCredentials(tokens.optString("refresh_token", refreshToken), tokens.getString("access_token"),
                    userId != null ? userId : "");
            // The answer is whether this broker holds an access token after the save, not what the
            // reply contained.
            return accessToken != null;
        } catch (Throwable ex) {
            // Any failure, including a refused refresh token, gives false, and call then rethrows
            // the original 401.
            ex.printStackTrace();
            return false;
        }
    }

    private JSONObject requestTokens(String form) throws Exception {
        // Token requests carry no bearer header and send a form body, unlike send.
        HttpURLConnection connection = (HttpURLConnection) new URL(NetworkUtils.hostUrl(tokenUrl)).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            // The form values are already encoded. The stream is closed before the reply is read.
            out.write(form.getBytes("UTF-8"));
        }
        // Token errors carry error_description, which readReply uses when there is no Message.
        return readReply(connection);
    }

    private void runPendingActions() {
        ArrayList actions;
        synchronized (pendingActions) {
            // The list is copied and cleared under the lock, then the actions run outside it.
            // Actions that queue more work through runOnUpdate therefore don't change the list
            // being walked, and work queued meanwhile waits for the next credentials.
            actions = new ArrayList(pendingActions);
            pendingActions.clear();
        }
        // Every entry was added by runOnUpdate, so the cast holds. An action that throws stops the
        // rest, which have already been removed from the queue.
        for (Object action : actions)
            ((Runnable) action).run();
    }

    @Override
    public void runOnUpdate(Runnable onDataUpdatedAction) {
        // With a session, the action runs at once on the caller's thread and is not queued.
        if (getSession()) {
            onDataUpdatedAction.run();
            return;
        }
        // The action is queued before login is requested, so credentials set during login find it
        // waiting.
        synchronized (pendingActions) {
            pendingActions.add(onDataUpdatedAction);
        }
        // Stored tokens set the session at once; otherwise the sign-in screen opens.
        TradeStationAuth.login();
    }

    //---------------------------------------------------------
    // HTTP
    //---------------------------------------------------------

    private static String encode(String value) throws IOException {
        // Used for form values and path segments. URLEncoder encodes in form style, for example a
        // space becomes a plus sign.
        return URLEncoder.encode(value, "UTF-8");
    }

    private String apiUrl(String path) {
        // The live or simulation host is chosen per call, and the path is appended before hostUrl
        // sees the URL.
        return NetworkUtils.hostUrl((liveMode ? liveApiUrl : simApiUrl) + path);
    }

    /**
     * One API call with the session's token; a 401 renews the token and tries once more. Replies
     * other than 2xx throw a ServiceException with the host's message.
     */
    private JSONObject call(String method, String path, JSONObject body) throws Exception {
        // The token is read once so that, after a 401, refreshSession can compare it with the
        // current one.
        String token = accessToken;
        // Without a session the result is code 4 with no message, the same code getSnapshot uses
        // for an order it cannot find.
        if (token == null)
            throw new ServiceException(4, null, null);
        try {
            return send(method, path, body, token);
        } catch (ServiceException ex) {
            // Only a 401 is retried, and only once. Other errors, or a refresh that fails, pass up
            // unchanged.
            if (ex.getCode() != 401 || !refreshSession(token))
                throw ex;
            // The retry uses whatever token the refresh left. A second 401 is thrown without
            // another renewal.
            return send(method, path, body, accessToken);
        }
    }

    private JSONObject send(String method, String path, JSONObject body, String token) throws Exception {
        // Each call opens its own connection and shares nothing with other calls except the URL
        // and token.
        HttpURLConnection connection = (HttpURLConnection) new URL(apiUrl(path)).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestProperty("Accept", "application/json");
        // Only the two POST calls pass a body. GET and DELETE requests send headers alone.
        if (body != null) {
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
        }
        return readReply(connection);
    }

    private static JSONObject readReply(HttpURLConnection connection) throws Exception {
        // getResponseCode sends the request and waits for the reply, which is then read once.
        int status = connection.getResponseCode();
        // From status 400 up, the body comes from the error stream. That stream can be null, which
        // leaves the text empty.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        String text = "";
        if (in != null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            try {
                // Reads until read returns no more bytes. The stream is closed even when reading
                // fails.
                for (int n; (n = in.read(buffer)) > 0; )
                    bytes.write(buffer, 0, n);
            } finally {
                in.close();
            }
            text = bytes.toString("UTF-8");
        }
        // A body that is not a JSON object, such as an empty reply or a top-level array, becomes
        // an empty object, so callers' optJSONArray lookups simply find nothing.
        JSONObject reply = text.trim().startsWith("{") ? new JSONObject(text) : new JSONObject();
        // Redirects and every other non-2xx status throw too. For example, a 401 becomes
        // ServiceException(401, message), which call uses to decide whether to refresh.
        if (status < 200 || status >= 300) {
            // Message is the API's error text and error_description is the token endpoint's. With
            // neither present, the message is null.
            String message = reply.optString("Message", reply.optString("error_description", null));
            throw new ServiceException(status, message, null);
        }
        return reply;
    }

    /**
     * ServiceExceptions keep their code (error codes 100..107 of the host pass to the screens as they
     * are) and message; anything else is code 0, no response.
     */
    private static Result failure(Throwable ex) {
        // The exception is printed before it is mapped, so every failed call leaves a trace in the
        // log.
        ex.printStackTrace();
        // For example, a 401 left after a failed refresh becomes Result(401, message).
        if (ex instanceof ServiceException)
            return new Result(((ServiceException) ex).getCode(), ex.getMessage());
        // Network errors, JSON errors and any other throwable all end as code 0.
        return new Result(0);
    }

    //---------------------------------------------------------
    // symbols, times and values
    //---------------------------------------------------------

    /**
     * The broker's symbol of an app symbol key.
     */
    private String brokerSymbol(String key) {
        // A provider code stored for this broker wins. A missing or empty one falls back to the
        // key itself.
        SymbolDetails details = SymbolDataCache.getInstance().get(key);
        String code = details != null ? details.getProviderCode(getName()) : "";
        // As TradeStationSetup: the code part of a provider:exchange:code key.
        String[] parts = key.split(":");
        // For example, the key TradeStation:EX:ABC with no stored code gives ABC. A key of any
        // other shape goes through SymbolDetails.parseKey.
        return code.length() > 0 ? code : parts.length == 3 ? parts[2] : SymbolDetails.parseKey(key).getCode();
    }

    private String appSymbol(String brokerSymbol, String exchange) {
        // A null exchange becomes an empty string before the key is built.
        return buildSymbolCode(brokerSymbol, exchange != null ? exchange : "");
    }

    private static SimpleDateFormat isoFormat() {
        // A new format is made on every call because SimpleDateFormat is not thread-safe, and
        // requests may run on several threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        // UTC is used both ways, so the literal Z in the pattern holds for formatted values and
        // parsed times are read as UTC.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static Date parseTime(String text) {
        try {
            // Null or empty text, and any text not in exactly this shape, gives null instead of an
            // exception. Callers then fall back to the current time or keep null.
            return text != null && text.length() > 0 ? isoFormat().parse(text) : null;
        } catch (Throwable ex) {
            return null;
        }
    }

    private static double number(JSONObject o, String key) {
        // A missing key gives NaN rather than zero, and NaN carries through sums such as the
        // balance percentage or the remaining quantity.
        return o.has(key) ? NetworkUtils.parseDouble(o.optString(key)) : Double.NaN;
    }

    private static String durationCode(TimeInForce tif) {
        // These are the codes as the host writes them. Day, None and any value not listed fall to
        // DAY.
        switch (tif) {
            case DayP: return "DYP";
            case GTC: return "GTC";
            case GCP: return "GCP";
            case GTD: return "GTD";
            case GDP: return "GDP";
            case OPG: return "OPG";
            case CLO: return "CLO";
            case IOC: return "IOC";
            case FOK: return "FOK";
            case MN1: return "1";
            case MN3: return "3";
            case MN5: return "5";
            default: return "DAY";
        }
    }

    private static TimeInForce durationOf(String code) {
        // Reverses durationCode by trying each value. None is skipped because it also yields DAY,
        // and an unknown code gives Day. For example, DYP gives DayP.
        for (TimeInForce tif : TimeInForce.values())
            if (tif != TimeInForce.None && durationCode(tif).equals(code))
                return tif;
        return TimeInForce.Day;
    }

    private static String actionCode(OrderAction action) {
        // Buy and any side not listed go out as BUY.
        switch (action) {
            case Sell: return "SELL";
            case SellShort: return "SELLSHORT";
            case BuyToCover: return "BUYTOCOVER";
            case BuyToOpen: return "BUYTOOPEN";
            case BuyToClose: return "BUYTOCLOSE";
            case SellToOpen: return "SELLTOOPEN";
            case SellToClose: return "SELLTOCLOSE";
            default: return "BUY";
        }
    }

    private static OrderAction actionOf(String code) {
        // Matches case-insensitively against actionCode, so buy and BUY both give Buy. Unknown
        // text also gives Buy.
        for (OrderAction action : OrderAction.values())
            if (actionCode(action).equalsIgnoreCase(code))
                return action;
        return OrderAction.Buy;
    }

    private static OrderType typeOf(String code) {
        // Matching is case-insensitive. Anything else, including a missing type, reads as Market.
        if ("Limit".equalsIgnoreCase(code)) return OrderType.Limit;
        if ("StopMarket".equalsIgnoreCase(code)) return OrderType.StopMarket;
        if ("StopLimit".equalsIgnoreCase(code)) return OrderType.StopLimit;
        return OrderType.Market;
    }

    private static String typeCode(OrderType type) {
        switch (type) {
            case Limit: return "Limit";
            // Stop and StopMarket both go out as StopMarket, so a Stop order reads back through
            // typeOf as StopMarket.
            case Stop:
            case StopMarket: return "StopMarket";
            case StopLimit: return "StopLimit";
            default: return "Market";
        }
    }

    private static OrderStatus statusOf(String code) {
        // Maps the host's three-letter status codes. Null and unknown codes read as Pending.
        if (code == null) return OrderStatus.Pending;
        switch (code) {
            case "FLL": return OrderStatus.Filled;
            case "FLP": return OrderStatus.PartiallyFilled;
            case "CAN":
            case "OUT": return OrderStatus.Canceled;
            case "EXP": return OrderStatus.Expired;
            case "REJ": return OrderStatus.Rejected;
            case "OPN":
            case "ACK": return OrderStatus.Open;
            case "SUB": return OrderStatus.Submitted;
            case "BRO": return OrderStatus.Broken;
            case "TLT": return OrderStatus.TooLate;
            default: return OrderStatus.Pending;
        }
    }

    private Order orderOf(String account, JSONObject o) {
        // Only the first leg is read. With no legs an empty object is used, so leg fields become
        // NaN or empty.
        JSONArray legs = o.optJSONArray("Legs");
        JSONObject leg = legs != null && legs.length() > 0 ? legs.optJSONObject(0) : new JSONObject();
        double quantity = number(leg, "QuantityOrdered");
        // Remaining quantity uses the leg's own QuantityRemaining when present. Otherwise it is
        // ordered minus executed, for example 100 ordered and 40 executed gives 60.
        double executed = number(leg, "ExecQuantity");
        // The order's own AccountID wins over the account asked for. The leg count is the length
        // of Legs, or 1 when that field is absent.
        return new Order(getName(), o.optString("AccountID", account), o.optString("OrderID"),
                appSymbol(leg.optString("Symbol"), o.optString("Exchange", "")),
                typeOf(o.optString("OrderType")),
                "OPTION".equalsIgnoreCase(leg.optString("AssetType")) ? AssetType.Option : AssetType.Equity,
                actionOf(leg.optString("BuyOrSell")), durationOf(o.optString("Duration")),
                number(o, "LimitPrice"), quantity, o.optString("GoodTillDate", ""), o.optString("Routing", ""),
                statusOf(o.optString("Status", null)), number(o, "FilledPrice"), executed,
                o.optString("Routing", ""), number(leg, "ExecutionPrice"), executed,
                leg.has("QuantityRemaining") ? number(leg, "QuantityRemaining") : quantity - executed,
                number(o, "StopPrice"), OptionType.None, (short) (legs != null ? legs.length() : 1),
                o.optString("OrderStrategy", ""), parseTime(o.optString("OpenedDateTime")),
                number(o, "CommissionFee"));
    }

    private Order[] ordersOf(String account, JSONObject reply) {
        // A reply without Orders gives an empty array, never null.
        JSONArray list = reply.optJSONArray("Orders");
        ArrayList orders = new ArrayList();
        for (int i = 0; list != null && i < list.length(); ++i)
            orders.add(orderOf(account, list.optJSONObject(i)));
        return (Order[]) orders.toArray(new Order[orders.size()]);
    }

    /**
     * The order as the host takes it: account, symbol, quantity, type, side, duration and prices.
     */
    private JSONObject orderRequest(String account, String symbol, double quantity, OrderType type, OrderAction side,
                                    TimeInForce tif, double limitPrice, double stopPrice, Date expiration) throws Exception {
        // Quantity is sent as a whole number because the double is truncated, so 10.7 goes out as
        // 10.
        JSONObject order = new JSONObject();
        order.put("AccountID", account);
        order.put("Symbol", symbol);
        order.put("Quantity", Long.toString((long) quantity));
        order.put("OrderType", typeCode(type));
        order.put("TradeAction", actionCode(side));
        JSONObject duration = new JSONObject();
        duration.put("Duration", durationCode(tif));
        // Without an expiration, only the duration code is sent. With one, the date is written in
        // UTC with the trailing Z.
        if (expiration != null)
            duration.put("Expiration", isoFormat().format(expiration));
        order.put("TimeInForce", duration);
        // Prices go as decimal strings, and only for the types that use them. For example, a Limit
        // order gets LimitPrice but no StopPrice, and a Market order gets neither.
        if (type == OrderType.Limit || type == OrderType.StopLimit)
            order.put("LimitPrice", Double.toString(limitPrice));
        if (type == OrderType.Stop || type == OrderType.StopMarket || type == OrderType.StopLimit)
            order.put("StopPrice", Double.toString(stopPrice));
        // Routing is always left to the host's Intelligent route.
        order.put("Route", "Intelligent");
        return order;
    }

    /**
     * AddOrder fills the record as (provider, user account, asset type, symbol, side, time in force,
     * type, quantity, limit price, stop price, take profit, -, option type, expiration, chosen
     * account, quote); the getters keep the record's own names.
     */
    private JSONObject orderRequest(OrderRecord record) throws Exception {
        // By the fill order above, the status field holds the chosen account and the symbol field
        // holds the user account, so a chosen account wins when present.
        String account = record.getStatus() != null ? record.getStatus() : record.getSymbol();
        // Likewise, price carries the quantity, quantity the limit price, total the stop price,
        // time the expiration, and note the symbol key, which brokerSymbol turns into the broker's
        // code.
        return orderRequest(account, brokerSymbol(record.getNote()), record.getPrice(), record.getType(),
                record.getSide(), record.getTimeInForce(), record.getQuantity(), record.getTotal(), record.getTime());
    }

    //---------------------------------------------------------
    // trading
    //---------------------------------------------------------

    /**
     * The user's accounts.
     */
    @Override
    public Result getMarketInfo() {
        try {
            // An account entry with no AccountID throws and ends in failure. A reply without
            // Accounts gives an empty list.
            JSONArray list = call("GET", "/brokerage/accounts", null).optJSONArray("Accounts");
            String[] ids = new String[list != null ? list.length() : 0];
            for (int i = 0; i < ids.length; ++i)
                ids[i] = list.getJSONObject(i).getString("AccountID");
            // The list is cached for getAccountState only after a full read, so a failed call
            // keeps the previous list.
            accounts = ids;
            return new Result(ids);
        } catch (Throwable ex) {
            return failure(ex);
        }
    }

    /**
     * Account value, cash and today's profit of one account.
     */
    @Override
    public Result getAccountBalance(String account) {
        try {
            JSONArray list = call("GET", "/brokerage/accounts/" + encode(account) + "/balances", null).optJSONArray("Balances");
            // The first entry of Balances is used. With no entries, all the numbers are NaN.
            JSONObject balance = list != null && list.length() > 0 ? list.getJSONObject(0) : new JSONObject();
            double equity = number(balance, "Equity");
            double profit = number(balance, "TodaysProfitLoss");
            // The percentage is today's profit over the value before it. For example, equity
            // 10,500 and profit 500 give 500 * 100 / 10,000 = 5. Because this is a double
            // division, an equity equal to the profit gives an infinite or NaN value instead of an
            // exception.
            return new Result(new PortfolioRow(getName(), account, equity, number(balance, "CashBalance"), profit,
                    profit * 100 / (equity - profit)));
        } catch (Throwable ex) {
            return failure(ex);
        }
    }

    /**
     * Open positions of one account, each as one transaction at its average price.
     */
    @Override
    public Result getSymbolByName(String account) {
        try {
            JSONArray list = call("GET", "/brokerage/accounts/" + encode(account) + "/positions", null).optJSONArray("Positions");
            ArrayList positions = new ArrayList();
            for (int i = 0; list != null && i < list.length(); ++i) {
                JSONObject p = list.getJSONObject(i);
                String symbol = appSymbol(p.getString("Symbol"), p.optString("Exchange", ""));
                // The size is taken without its sign, and the sign comes from LongShort. For
                // example, Quantity 100 with Short gives -100.
                double quantity = Math.abs(number(p, "Quantity"));
                if ("Short".equalsIgnoreCase(p.optString("LongShort")))
                    quantity = -quantity;
                // Without a usable Timestamp, the position is dated now.
                Date time = parseTime(p.optString("Timestamp"));
                // The whole position becomes one transaction at AveragePrice, so prices of
                // individual lots are not kept.
                PortfolioTransaction transaction = new PortfolioTransaction(number(p, "AveragePrice"), quantity, 0, 0,
                        time != null ? time : new Date(), symbol);
                // PositionID is kept on the position, and getFundamentals finds the position by it
                // again.
                positions.add(new Position(symbol, Arrays.asList(transaction), p.optString("PositionID")));
            }
            return new Result(positions.toArray(new Position[positions.size()]));
        } catch (Throwable ex) {
            return failure(ex);
        }
    }

    /**
     * Today's and open orders of one account.
     */
    @Override
    public Result getDividends(String account) {
        try {
            // The account asked for is used when an order lacks its own AccountID.
            return new Result(ordersOf(account, call("GET", "/brokerage/accounts/" + encode(account) + "/orders", null)));
        } catch (Throwable ex) {
            return failure(ex);
        }
    }

    /**
     * Orders of one account placed from startTime to endTime.
     */
    @Override
    public Result getHistoricalQuote(String account, Date startTime, Date endTime) {
        try {
            // The host filters by day only, written in the default time zone. The end bound is
            // applied below.
            String since = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(startTime);
            Order[] orders = ordersOf(account, call("GET", "/brokerage/accounts/" + encode(account) + "/historicalorders?since=" + since, null));
            ArrayList inRange = new ArrayList();
            // Orders opened after endTime are dropped. Orders without a parsable open time are
            // kept.
            for (Order order : orders)
                if (order.getTime() == null || !order.getTime().after(endTime))
                    inRange.add(order);
            return new Result(inRange.toArray(new Order[inRange.size()]));
        } catch (Throwable ex) {
            return failure(ex);
        }
    }

    /**
     * The current state of one order.
     */
    @Override
    public Result getSnapshot(String account, String orderId) {
        try {
            // The single-order reply is read like a list. An empty list gives code 4.
            Order[] orders = ordersOf(account, call("GET", "/brokerage/accounts/" + encode(account) + "/orders/" + encode(orderId), null));
            return orders.length > 0 ? new Result(orders[0]) : new Result(4);
        } catch (Throwable ex) {
            return failure(ex);
        }
    }

    /**
     * Preview: what the order would do and cost, before it is sent.
     */
    @Override
    public Result getQuoteFor(OrderRecord order) {
        try {
            // Builds the same request body as placement, so the preview matches what getQuoteInfo
            // would send.
            JSONArray list = call("POST", "/orderexecution/orderconfirm", orderRequest(order)).optJSONArray("Confirmations");
            // Only the first confirmation is used. With none, the preview has empty texts.
            JSONObject confirmation = list != null && list.length() > 0 ? list.getJSONObject(0) : new JSONObject();
            return new Result(new OrderPreview(confirmation.optString("SummaryMessage", ""),
                    confirmation.optString("EstimatedCostDisplay", ""),
                    confirmation.optString("Message", "")));
        } catch (Throwable ex) {
            return failure(ex);
        }
    }

    /**
     * Places the order; the value is the new order id.
     */
    @Override
    public Result getQuoteInfo(OrderRecord order) {
        try {
            return placeOrder(orderRequest(order));
        } catch (Throwable ex) {
            return failure(ex);
        }
    }

    private Result placeOrder(JSONObject request) throws Exception {
        // A 2xx reply can still carry errors, so they are checked before the order id is read.
        JSONObject reply = call("POST", "/orderexecution/orders", request);
        JSONArray errors = reply.optJSONArray("Errors");
        if (errors != null && errors.length() > 0) {
            JSONObject error = errors.getJSONObject(0);
            // The first error wins. Its numeric Error field becomes the code, or 100 when absent,
            // and its Message becomes the text.
            return new Result(error.optInt("Error", 100), error.optString("Message", null));
        }
        JSONArray placed = reply.optJSONArray("Orders");
        // The value is the first placed order's id. With no Orders it is null, which
        // getFundamentals treats as not placed.
        return new Result(placed != null && placed.length() > 0 ? placed.getJSONObject(0).getString("OrderID") : null);
    }

    /**
     * Cancels one order.
     */
    @Override
    public Result lookupTicker(String orderId) {
        try {
            // The reply body is ignored. Any non-2xx status throws in readReply, so reaching the
            // next line means the host accepted the cancel.
            call("DELETE", "/orderexecution/orders/" + encode(orderId), null);
            return new Result(Boolean.TRUE);
        } catch (Throwable ex) {
            return failure(ex);
        }
    }

    /**
     * Closes (part of) a position with a market order on the other side.
     */
    @Override
    public Result getFundamentals(CloseOrderRequest request) {
        try {
            // The position is looked up again by id to get the host's symbol and side, rather than
            // taking them from the request.
            String symbol = null;
            double held = 0;
            JSONArray list = call("GET", "/brokerage/accounts/" + encode(request.account) + "/positions", null).optJSONArray("Positions");
            for (int i = 0; list != null && i < list.length(); ++i) {
                JSONObject p = list.getJSONObject(i);
                if (p.optString("PositionID").equals(request.positionId)) {
                    symbol = p.getString("Symbol");
                    // Only the direction is kept: -1 for short, 1 for long. If several entries
                    // share the id, the last one decides.
                    held = "Short".equalsIgnoreCase(p.optString("LongShort")) ? -1 : 1;
                }
            }
            // An unknown position id gives code 4 without sending any order.
            if (symbol == null)
                return new Result(4);
            // The closing order is a day market order for the absolute volume, with no prices. It
            // is Sell for a long position and BuyToCover for a short one.
            Result result = placeOrder(orderRequest(request.account, symbol, Math.abs(request.volume), OrderType.Market,
                    held > 0 ? OrderAction.Sell : OrderAction.BuyToCover, TimeInForce.Day, 0, 0, null));
            // Errors pass through as they are. Otherwise the value is TRUE when an order id came
            // back and FALSE when none did.
            return result.isError() ? result : new Result(Boolean.valueOf(result.getValue() != null));
        } catch (Throwable ex) {
            return failure(ex);
        }
    }

    /**
     * What orders may be: sides, durations, asset and order types, the accounts, and the layout
     * that shows an order's details.
     */
    @Override
    public AccountState getAccountState() {
        // accounts is null before getMarketInfo has run and after the session ends. Only equities
        // are offered as asset types.
        return new AccountState(orderActions, timesInForce, new AssetType[] { AssetType.Equity }, orderTypes,
                getSession(), 1, accounts, null, true, LayoutRes.orderDetailsDefault, false);
    }

    //---------------------------------------------------------
    // market data of the broker's symbols
    //---------------------------------------------------------

    @Override
    public Result getTickers(SymbolDetails[] symbols) {
        try {
            StringBuilder codes = new StringBuilder();
            // Codes are URL-encoded one by one and joined by commas into a single path segment, so
            // one request serves all the symbols.
            for (SymbolDetails symbol : symbols)
                codes.append(codes.length() > 0 ? "," : "").append(encode(symbol.getProviderCode(getName())));
            JSONArray list = call("GET", "/marketdata/quotes/" + codes, null).optJSONArray("Quotes");
            ArrayList quotes = new ArrayList();
            for (int i = 0; list != null && i < list.length(); ++i) {
                JSONObject q = list.getJSONObject(i);
                // Each quote is matched to every requested symbol with the same provider code, so
                // a symbol asked for twice gets two quotes. Quotes that match no symbol are
                // dropped.
                for (SymbolDetails symbol : symbols)
                    if (symbol.getProviderCode(getName()).equals(q.optString("Symbol")))
                        quotes.add(new SymbolQuote(symbol.getCode(), q.optString("Last"), q.optString("NetChange"),
                                q.optString("NetChangePct"), q.optString("Bid"), q.optString("Ask"),
                                q.optString("High"), q.optString("Low")));
            }
            return new Result(quotes.toArray(new SymbolQuote[quotes.size()]));
        } catch (Throwable ex) {
            return failure(ex);
        }
    }

    private Result bars(SymbolDetails symbol, Timeframe timeframe, String range) {
        try {
            // Daily, Weekly and Monthly are sent as their own units. Every other timeframe goes as
            // minutes.
            String unit = timeframe == Timeframe.Daily ? "Daily" : timeframe == Timeframe.Weekly ? "Weekly"
                    : timeframe == Timeframe.Monthly ? "Monthly" : "Minute";
            // For example, Daily sends interval=1&unit=Daily. An intraday frame sends its length
            // from Timeframe.minutesOf with unit=Minute.
            int interval = Timeframe.isIntraday(timeframe) ? Timeframe.minutesOf(timeframe) : 1;
            // range is appended as is, so it must start with an ampersand.
            JSONArray list = call("GET", "/marketdata/barcharts/" + encode(symbol.getProviderCode(getName()))
                    + "?interval=" + interval + "&unit=" + unit + range, null).optJSONArray("Bars");
            // A reply without Bars gives an empty array. Missing fields become NaN, and a bad
            // TimeStamp gives a null time.
            PriceBar[] bars = new PriceBar[list != null ? list.length() : 0];
            for (int i = 0; i < bars.length; ++i) {
                JSONObject b = list.getJSONObject(i);
                bars[i] = new PriceBar(number(b, "Open"), number(b, "High"), number(b, "Low"), number(b, "Close"),
                        number(b, "TotalVolume"), parseTime(b.optString("TimeStamp")));
            }
            return new Result(bars);
        } catch (Throwable ex) {
            return failure(ex);
        }
    }

    @Override
    public Result getCandles(SymbolDetails symbol, Date date, Date now, Timeframe timeframe, boolean cachedOnly) {
        SimpleDateFormat format = isoFormat();
        // Both ends of the range are sent as UTC times.
        return bars(symbol, timeframe, "&firstdate=" + format.format(date) + "&lastdate=" + format.format(now));
    }

    @Override
    public Result getLatestCandles(SymbolDetails symbol, int count, Timeframe timeframe) {
        // Delegates to CandleFetcher and passes this broker as the service.
        return CandleFetcher.fetchCandles(symbol, count, timeframe, true, this);
    }

    /**
     * The last daily bar.
     */
    @Override
    public Result getLastPrice(SymbolDetails symbol) {
        // barsback=1 asks for just the latest daily bar. Errors from the request pass through.
        Result result = bars(symbol, Timeframe.Daily, "&barsback=1");
        if (result.isError())
            return result;
        PriceBar[] bars = (PriceBar[]) result.getValue();
        // The last element is taken in case more than one bar comes back. An empty reply gives
        // code -1.
        return bars.length > 0 ? new Result(bars[bars.length - 1]) : new Result(-1);
    }

    @Override
    public Result getRetryLimit(SymbolDetails symbol) {
        return new Result(3);
    }

    @Override
    public Result getAlerts(SymbolDetails symbol) {
        return new Result(new NewsItem[0]);
    }

    @Override
    public Result searchSymbols(String search) {
        return new Result(3);
    }

    @Override
    public Result findSymbol(String symbol) {
        return null;
    }

    //---------------------------------------------------------
    // what the broker is
    //---------------------------------------------------------

    @Override
    public String getName() {
        // This is the provider name in symbol keys and provider codes. Renaming it changes every
        // key built by buildSymbolCode and every provider-code lookup.
        return "TradeStation";
    }

    @Override
    public String getApiName() {
        // Returns the display title given to the constructor.
        return title;
    }

    /**
     * Locked until signed in.
     */
    @Override
    public boolean supportsStreaming() {
        return !getSession();
    }

    /**
     * Trades.
     */
    @Override
    public boolean requiresLogin() {
        return true;
    }

    /**
     * Previews orders.
     */
    @Override
    public boolean isDelayed() {
        return true;
    }

    @Override
    public boolean supportsSearch() {
        return false;
    }

    /**
     * Every category is polled.
     */
    @Override
    public boolean isAccountCompatible(DataCategory filter) {
        return false;
    }

    @Override
    public void setFilter(DataCategory filter) {
    }

    @Override
    public void addListener(CandleListener o) {
    }

    @Override
    public void subscribe(CandleListener listener, List subscribedToSymbols) {
    }

    @Override
    public void unsubscribe(CandleListener listener, List unsubscribedFromSymbols) {
    }

    @Override
    public void prefetch(SymbolDetails symbol, Timeframe interval) {
    }

    @Override
    public void setApiKey(String apiKey) {
    }

    @Override
    public boolean isRealtime() {
        return true;
    }

    @Override
    public SearchInfo createSearchInfo(String symbol) {
        // The result carries just the symbol, typed as a stock, under this broker's name.
        return new SearchInfo(symbol, "", "", InstrumentType.Stock.getLabel(), null, getName());
    }

    @Override
    public List getDefaultSymbols() {
        return new ArrayList();
    }

    @Override
    public Timeframe[] getSupportedIntervals(SymbolDetails symbol) {
        // Returns the shared static array, so every caller gets the same object.
        return intervals;
    }

    @Override
    public TimeRange[] getSupportedRanges(SymbolDetails symbol) {
        return ranges;
    }

    @Override
    public ChartType[] getChartStyles(SymbolDetails symbol) {
        return ChartType.values();
    }

    @Override
    public boolean supportsCandles(SymbolDetails symbol) {
        return false;
    }

    @Override
    public boolean isCacheable(SymbolDetails symbol) {
        return true;
    }

    @Override
    public boolean hasHistory(SymbolDetails symbol) {
        return true;
    }

    @Override
    public InstrumentType[] getAssetTypes() {
        return assetTypes;
    }

    @Override
    public String buildSymbolCode(String code, String exchange) {
        // Keys are built under this broker's name, the form that brokerSymbol reads back.
        return SymbolDetails.buildKey(getName(), code, exchange);
    }

    @Override
    public String resolveSymbol(String name, String exchange, String provider) {
        // Only names from this broker resolve. Any other provider, or none, gives null.
        return provider != null && provider.compareTo(getName()) == 0 ? name : null;
    }

    @Override
    public String normalizeSymbol(String symbol) {
        return symbol;
    }

    @Override
    public String toExchangeFormat(String symbol) {
        return symbol;
    }

    @Override
    public String getSearchKey(SearchInfo searchResult) {
        return searchResult.getSymbolCode();
    }

    @Override
    public boolean isSymbolValid(SymbolDetails symbol) {
        return belongsToExchange(symbol);
    }

    @Override
    public boolean belongsToExchange(SymbolDetails symbol) {
        // A symbol is this broker's when its data provider equals this broker's name.
        return getName().equals(symbol.getDataProvider());
    }

    @Override
    public boolean isSameSymbol(SymbolDetails symbol, SymbolDetails symbol1) {
        // Compares the codes stored for this broker, not the app's codes.
        return symbol.getProviderCode(getName()).equals(symbol1.getProviderCode(getName()));
    }

    @Override
    public SymbolDetails getBaseSymbol(SymbolDetails symbol) {
        return null;
    }

    /**
     * The broker's symbols are US symbols.
     */
    @Override
    public String getCategory(SymbolDetails symbol) {
        return belongsToExchange(symbol) ? "US" : null;
    }

    @Override
    public int getDecimals(int precision) {
        return -1;
    }
}
