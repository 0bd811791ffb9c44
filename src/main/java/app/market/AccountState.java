/*
 * Immutable snapshot of an account: arrays of order actions, time-in-force values, asset types and
 * order types, plus flags, a level, a revision, tags and a SymbolResolver. The constructor sets
 * everything once and the getters expose it; there are no setters.
 */
package app.market;

import com.ralvevex.ChartProCommon.Portfolio.AssetType;
import com.ralvevex.ChartProCommon.Portfolio.OrderAction;
import com.ralvevex.ChartProCommon.Portfolio.OrderType;
import com.ralvevex.ChartProCommon.Portfolio.TimeInForce;
import com.ralvevex.ChartProCommon.Service.SymbolDetails;

public class AccountState {
    /**
     * Callback that maps a symbol to order actions; the state only stores it and hands it out
     * through getService.
     */
    public interface SymbolResolver {
        public OrderAction[] resolve(SymbolDetails symbol);
    }

    /**
     * Arguments map to fields by position, not by name: orders become holdings, assets become lots
     * and service becomes the resolver. Field initializers such as active = false run before this
     * body, so the passed values win.
     */
    public AccountState(OrderAction[] orders, TimeInForce[] positions, AssetType[] assets, OrderType[] transfers, boolean active, int level, String[] tags, SymbolResolver service, boolean enabled, int revision, boolean locked) {
        this.holdings = orders;
        this.positions = positions;
        this.lots = assets;
        this.transfers = transfers;
        this.active = active;
        this.level = level;
        this.tags = tags;
        this.service = service;
        this.enabled = enabled;
        this.revision = revision;
        this.locked = locked;
    }

    private OrderAction[] holdings;
    private TimeInForce[] positions;
    private AssetType[] lots;
    private OrderType[] transfers;
    private boolean active = false;
    private boolean enabled = false;
    private int level = 0;
    private int revision;
    private String[] tags;
    private SymbolResolver service;
    private boolean locked = false;

    public boolean isActive() {
        return active;
    }


    public boolean isLocked() {
        return locked;
    }

    public int getLevel() {
        return level;
    }

    public int getRevision() {
        return revision;
    }

    public SymbolResolver getService() {
        return service;
    }

    public AssetType[] getLots() {
        return lots;
    }

    public TimeInForce[] getPositions() {
        return positions;
    }

    public String[] getTags() {
        return tags;
    }

    /**
     * Getters return the stored arrays themselves, so a caller's changes to an element show
     * through to every other holder of this state.
     */
    public OrderAction[] getHoldings() {
        return holdings;
    }

    public OrderType[] getTransfers() {
        return transfers;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
