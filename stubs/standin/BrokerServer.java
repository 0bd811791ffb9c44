package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the broker's hosts (TradeStation's sign-in and web API), which can't be reached here. MarketDataServer
 * starts it on its own base URL; as NetworkUtils.hostUrl keeps only the path, it answers the sign-in's /authorize (a
 * redirect carrying a code) and /oauth/token (tokens for a code or a refresh token) and the API's /v3/... calls for
 * live and simulated trading alike. It keeps one user's accounts, cash, positions and orders in memory. A preview
 * (orderconfirm) estimates the cost; placing checks cash and holdings. Market orders fill at once at the market-data
 * stand-in's price of the symbol (its quote computation); limit and stop orders stay open until that price reaches
 * them, checked whenever the account is read. Replies are the JSON that provider.TradeStationBroker parses; refused
 * orders carry the broker's error codes (102 rejected, 103 oversell, 107 invalid data). expireTokens() makes every
 * access token stale, as time would.
 */
public final class BrokerServer {
    /** An order and, once filled, its fill. */
    static final class Order {
        String id, account, symbol, type, action, duration, status = "OPN";
        double quantity, limit, stop, filledPrice, filled;
        long opened;
    }

    /** The signed quantity and average price of one symbol in an account. */
    static final class Holding {
        String id;
        double quantity, price;
        long time;
    }

    static final class Account {
        final String id;
        double cash;
        final Map<String, Holding> holdings = new LinkedHashMap<>();
        final List<Order> orders = new ArrayList<>();
        Account(String id, double cash) { this.id = id; this.cash = cash; }
    }

    private final MarketDataServer market;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Set<String> codes = new HashSet<>(), accessTokens = new HashSet<>(), refreshTokens = new HashSet<>();
    private int counter = 1000;

    BrokerServer(MarketDataServer market, HttpServer server) {
        this.market = market;
        accounts.put("11482001", new Account("11482001", 100000));
        accounts.put("11482002", new Account("11482002", 25000));
        server.createContext("/authorize", this::handle);
        server.createContext("/oauth/token", this::handle);
        server.createContext("/v3/", this::handle);
    }

    /** Makes every access token stale; the refresh tokens still get new ones. */
    public synchronized void expireTokens() { accessTokens.clear(); }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath(), method = ex.getRequestMethod();
        Map<String, String> q = MarketDataServer.parseQuery(ex.getRequestURI().getRawQuery());
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        String reply;
        synchronized (this) {
            try {
                if (path.equals("/authorize")) {
                    String code = "c" + (++counter);
                    codes.add(code);
                    ex.getResponseHeaders().set("Location", q.get("redirect_uri") + "?code=" + code);
                    ex.sendResponseHeaders(302, -1);
                    ex.close();
                    return;
                }
                if (path.equals("/oauth/token")) reply = token(MarketDataServer.parseQuery(body));
                else {
                    String auth = ex.getRequestHeaders().getFirst("Authorization");
                    if (auth == null || !accessTokens.contains(auth.replace("Bearer ", "")))
                        throw new MarketDataServer.HttpError(401, "{\"Message\":\"Unauthorized\"}");
                    reply = api(method, path.substring(3), q, body, System.currentTimeMillis());
                }
            } catch (MarketDataServer.HttpError e) {
                status = e.status;
                reply = e.getMessage();
            }
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    private String token(Map<String, String> form) {
        String grant = form.get("grant_type");
        boolean known = "authorization_code".equals(grant) ? codes.remove(form.get("code"))
                : "refresh_token".equals(grant) && refreshTokens.contains(form.get("refresh_token"));
        if (!known)
            throw new MarketDataServer.HttpError(400, "{\"error\":\"invalid_grant\",\"error_description\":\"Unknown or used grant\"}");
        String access = "a" + (++counter), refresh = "refresh_token".equals(grant) ? form.get("refresh_token") : "r" + (++counter);
        accessTokens.add(access);
        refreshTokens.add(refresh);
        return "{\"access_token\":\"" + access + "\",\"refresh_token\":\"" + refresh + "\",\"userid\":\"standin\",\"expires_in\":1200}";
    }

    private String api(String method, String path, Map<String, String> q, String body, long now) {
        String[] p = path.substring(1).split("/");
        if (path.equals("/brokerage/accounts")) {
            StringBuilder sb = new StringBuilder("{\"Accounts\":[");
            for (Account a : accounts.values())
                sb.append(sb.length() > 13 ? "," : "").append("{\"AccountID\":\"").append(a.id).append("\",\"AccountType\":\"Margin\",\"Currency\":\"USD\",\"Status\":\"Active\"}");
            return sb.append("]}").toString();
        }
        if (p[0].equals("brokerage") && p.length >= 4) {
            Account a = accounts.get(p[2]);
            if (a == null) throw new MarketDataServer.HttpError(404, "{\"Message\":\"Account not found\"}");
            update(a, now);
            if (p[3].equals("balances")) return balances(a, now);
            if (p[3].equals("positions")) return positions(a, now);
            List<Order> list = new ArrayList<>();
            long today = now - now % MarketDataServer.DAY;
            for (Order o : a.orders) {
                if (p[3].equals("orders") && (p.length == 4 ? o.opened >= today || o.status.equals("OPN") : o.id.equals(p[4]))) list.add(o);
                if (p[3].equals("historicalorders") && o.opened >= since(q.get("since"))) list.add(o);
            }
            if (p.length == 5 && list.isEmpty()) throw new MarketDataServer.HttpError(404, "{\"Message\":\"Order not found\"}");
            return orders(list);
        }
        if (path.equals("/orderexecution/orderconfirm") || path.equals("/orderexecution/orders") && method.equals("POST"))
            return place(body, path.endsWith("orderconfirm"), now);
        if (path.startsWith("/orderexecution/orders/") && method.equals("DELETE")) {
            for (Account a : accounts.values()) {
                update(a, now);
                for (Order o : a.orders)
                    if (o.id.equals(p[2])) {
                        if (!o.status.equals("OPN"))
                            throw new MarketDataServer.HttpError(400, "{\"Message\":\"Too late to cancel: the order is " + o.status + "\"}");
                        o.status = "CAN";
                        return "{\"OrderID\":\"" + o.id + "\",\"Message\":\"Cancel request sent\"}";
                    }
            }
            throw new MarketDataServer.HttpError(404, "{\"Message\":\"Order not found\"}");
        }
        if (path.startsWith("/marketdata/quotes/")) {
            StringBuilder sb = new StringBuilder("{\"Quotes\":[");
            for (String s : MarketDataServer.decode(p[2]).split(",")) {
                MarketDataServer.Instrument in = instrument(s);
                if (in == null) continue;
                double[] qt = market.quote(in, now);
                sb.append(sb.length() > 11 ? "," : "").append("{\"Symbol\":").append(MarketDataServer.json(s))
                  .append(",\"Last\":\"").append(MarketDataServer.num(qt[0])).append("\",\"NetChange\":\"").append(MarketDataServer.num(qt[1]))
                  .append("\",\"NetChangePct\":\"").append(MarketDataServer.num(qt[2])).append("\",\"Bid\":\"").append(MarketDataServer.num(qt[0] * 0.9995))
                  .append("\",\"Ask\":\"").append(MarketDataServer.num(qt[0] * 1.0005)).append("\",\"High\":\"").append(MarketDataServer.num(qt[4]))
                  .append("\",\"Low\":\"").append(MarketDataServer.num(qt[5])).append("\"}");
            }
            return sb.append("]}").toString();
        }
        throw new MarketDataServer.HttpError(404, "{\"Message\":\"Unknown call\"}");
    }

    /** Checks and previews an order, or places it: a market order fills at once, others when the price reaches them. */
    private String place(String body, boolean preview, long now) {
        Order o = new Order();
        o.account = field(body, "AccountID");
        o.symbol = field(body, "Symbol");
        o.type = field(body, "OrderType");
        o.action = field(body, "TradeAction");
        o.duration = field(body, "Duration");
        o.quantity = number(field(body, "Quantity"));
        o.limit = number(field(body, "LimitPrice"));
        o.stop = number(field(body, "StopPrice"));
        Account a = accounts.get(o.account);
        MarketDataServer.Instrument in = instrument(o.symbol);
        String error = a == null || in == null || !(o.quantity > 0) ? "107" : null;
        double price = in != null ? market.quote(in, now)[0] : 0;
        if (error == null && !preview) {
            update(a, now);
            Holding h = a.holdings.get(o.symbol);
            double held = h != null ? h.quantity : 0;
            if (o.action.equals("SELL") && held < o.quantity || o.action.equals("BUYTOCOVER") && -held < o.quantity) error = "103";
            else if (o.action.startsWith("BUY") && o.quantity * price > a.cash) error = "102";
        }
        if (preview) {
            if (error != null) throw new MarketDataServer.HttpError(400, "{\"Message\":\"Invalid account, symbol or quantity\"}");
            return "{\"Confirmations\":[{\"SummaryMessage\":\"" + o.action + " " + (long) o.quantity + " " + o.symbol + " @ " + o.type
                    + "\",\"EstimatedCostDisplay\":\"$" + String.format(Locale.US, "%,.2f", o.quantity * price)
                    + "\",\"Message\":\"Account " + o.account + ", " + o.duration + "\"}]}";
        }
        if (error != null) return "{\"Errors\":[{\"Error\":" + error + "}]}";
        o.id = Integer.toString(++counter);
        o.opened = now;
        a.orders.add(o);
        update(a, now);
        return "{\"Orders\":[{\"OrderID\":\"" + o.id + "\",\"Message\":\"Sent order: " + o.action + " " + (long) o.quantity + " " + o.symbol + "\"}]}";
    }

    /** Fills the open orders of an account that the current prices reach. */
    private void update(Account a, long now) {
        for (Order o : a.orders) {
            if (!o.status.equals("OPN")) continue;
            double price = market.quote(instrument(o.symbol), now)[0];
            boolean buy = o.action.startsWith("BUY");
            boolean stopHit = !o.type.startsWith("Stop") || (buy ? price >= o.stop : price <= o.stop);
            boolean limitHit = !o.type.endsWith("Limit") || (buy ? price <= o.limit : price >= o.limit);
            if (!stopHit || !limitHit) continue;
            double signed = buy ? o.quantity : -o.quantity;
            Holding h = a.holdings.get(o.symbol);
            if (h == null) {
                h = new Holding();
                h.id = Integer.toString(++counter);
                h.time = now;
                a.holdings.put(o.symbol, h);
            }
            if (h.quantity == 0 || Math.signum(h.quantity) == Math.signum(signed))
                h.price = (h.price * Math.abs(h.quantity) + price * o.quantity) / (Math.abs(h.quantity) + o.quantity);
            else if (Math.abs(signed) > Math.abs(h.quantity))
                h.price = price;
            h.quantity += signed;
            if (h.quantity == 0) a.holdings.remove(o.symbol);
            a.cash -= signed * price;
            o.status = "FLL";
            o.filledPrice = price;
            o.filled = o.quantity;
        }
    }

    private String balances(Account a, long now) {
        double value = 0, profit = 0;
        for (Map.Entry<String, Holding> e : a.holdings.entrySet()) {
            double price = market.quote(instrument(e.getKey()), now)[0];
            value += e.getValue().quantity * price;
            profit += e.getValue().quantity * (price - e.getValue().price);
        }
        return "{\"Balances\":[{\"AccountID\":\"" + a.id + "\",\"CashBalance\":\"" + MarketDataServer.num(a.cash) + "\",\"Equity\":\""
                + MarketDataServer.num(a.cash + value) + "\",\"MarketValue\":\"" + MarketDataServer.num(value)
                + "\",\"TodaysProfitLoss\":\"" + MarketDataServer.num(profit) + "\"}]}";
    }

    private String positions(Account a, long now) {
        StringBuilder sb = new StringBuilder("{\"Positions\":[");
        for (Map.Entry<String, Holding> e : a.holdings.entrySet()) {
            Holding h = e.getValue();
            MarketDataServer.Instrument in = instrument(e.getKey());
            sb.append(sb.length() > 14 ? "," : "").append("{\"AccountID\":\"").append(a.id).append("\",\"Symbol\":")
              .append(MarketDataServer.json(e.getKey())).append(",\"Exchange\":").append(MarketDataServer.json(in.exchange))
              .append(",\"Quantity\":\"").append((long) Math.abs(h.quantity)).append("\",\"LongShort\":\"").append(h.quantity > 0 ? "Long" : "Short")
              .append("\",\"AveragePrice\":\"").append(MarketDataServer.num(h.price)).append("\",\"Last\":\"")
              .append(MarketDataServer.num(market.quote(in, now)[0])).append("\",\"PositionID\":\"").append(h.id)
              .append("\",\"Timestamp\":\"").append(iso(h.time)).append("\"}");
        }
        return sb.append("]}").toString();
    }

    private String orders(List<Order> list) {
        StringBuilder sb = new StringBuilder("{\"Orders\":[");
        for (Order o : list) {
            MarketDataServer.Instrument in = instrument(o.symbol);
            sb.append(sb.length() > 11 ? "," : "").append("{\"AccountID\":\"").append(o.account).append("\",\"OrderID\":\"").append(o.id)
              .append("\",\"OrderType\":\"").append(o.type).append("\",\"Duration\":\"").append(o.duration)
              .append("\",\"Status\":\"").append(o.status).append("\",\"Exchange\":").append(MarketDataServer.json(in.exchange))
              .append(",\"Routing\":\"Intelligent\",\"OpenedDateTime\":\"").append(iso(o.opened)).append('"')
              .append(o.limit > 0 ? ",\"LimitPrice\":\"" + MarketDataServer.num(o.limit) + "\"" : "")
              .append(o.stop > 0 ? ",\"StopPrice\":\"" + MarketDataServer.num(o.stop) + "\"" : "")
              .append(o.filled > 0 ? ",\"FilledPrice\":\"" + MarketDataServer.num(o.filledPrice) + "\"" : "")
              .append(",\"CommissionFee\":\"0\",\"Legs\":[{\"Symbol\":").append(MarketDataServer.json(o.symbol))
              .append(",\"AssetType\":\"STOCK\",\"BuyOrSell\":\"").append(o.action).append("\",\"QuantityOrdered\":\"").append((long) o.quantity)
              .append("\",\"ExecQuantity\":\"").append((long) o.filled).append("\",\"QuantityRemaining\":\"")
              .append(o.status.equals("OPN") ? (long) o.quantity : 0).append('"')
              .append(o.filled > 0 ? ",\"ExecutionPrice\":\"" + MarketDataServer.num(o.filledPrice) + "\"" : "").append("}]}");
        }
        return sb.append("]}").toString();
    }

    /** An instrument by its ticker or its Yahoo code. */
    private static MarketDataServer.Instrument instrument(String symbol) {
        MarketDataServer.Instrument in = MarketDataServer.byGoogle(null, symbol);
        return in != null ? in : MarketDataServer.byYahoo(symbol);
    }

    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    private static double number(String s) {
        try { return Double.parseDouble(s); } catch (NumberFormatException e) { return Double.NaN; }
    }

    private static long since(String date) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f.parse(date).getTime();
        } catch (Exception e) {
            throw new MarketDataServer.HttpError(400, "{\"Message\":\"Invalid since date\"}");
        }
    }

    private static String iso(long time) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(time));
    }
}
