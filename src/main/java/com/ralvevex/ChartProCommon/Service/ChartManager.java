/*
 * Keeps one process-wide registry of MarketService portfolios and answers chart and symbol
 * questions by finding a portfolio by name and delegating to it, with a fixed fallback when no
 * name matches. The portfolio list and selection are guarded by this object's monitor, and
 * listeners by their own list's lock. whenLoaded hooks a portfolio's update callback to
 * loadAndNotify, which first registers login-requiring portfolios in UserDataStore and the
 * workspace, then tells ChangeListeners which portfolio changed.
 */
package com.ralvevex.ChartProCommon.Service;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import app.market.AccountState;
import app.market.MarketService;
import com.ralvevex.ChartProCommon.UserDataStore;
import com.ralvevex.ChartProCommon.WorkspaceManager;
import com.ralvevex.ChartProCommon.Chart.ChartType;
import com.ralvevex.ChartProCommon.Chart.TimeRange;

import app.chart.Timeframe;

public class ChartManager {
	/**
	 * Created eagerly when the class loads, so getInstance needs no locking.
	 */
	private static ChartManager instance = new ChartManager();

	public static ChartManager getInstance() {
		return instance;
	}

	/**
	 * Copies the listeners under their lock and calls each one outside it, so a listener may add
	 * or remove listeners from onChanged without a ConcurrentModificationException or blocking
	 * registration elsewhere.
	 */
	protected void notifyListeners(String source) {
		ArrayList<ChangeListener> clone;
		synchronized (listeners) {
			clone = new ArrayList<ChangeListener>(listeners);
		}
		for (ChangeListener l : clone) {
			l.onChanged(source);
		}
	}
	/**
	 * Insertion order matters: lookups return the first match.
	 */
	private ArrayList portfolios = new ArrayList();
	private List listeners = new ArrayList();
	/**
	 * Only addPortfolio, for a portfolio entering an empty list, and clear assign this.
	 */
	private MarketService selected;

	public void removeListener(ChangeListener l) {
		synchronized (listeners) {
			listeners.remove(l);
		}
	}
	/**
	 * Returns false for an unknown name, otherwise the portfolio's supportsStreaming answer; the
	 * lookups below follow the same find-then-delegate pattern with a fixed default.
	 */
	public boolean isLocked(String name) {
		MarketService portfolio;
		portfolio = findPortfolio(name);
		return portfolio == null ? false : portfolio.supportsStreaming();
	}

	public void setValue(String name, String key) {
		MarketService portfolio;
		if ((portfolio = findPortfolio(name)) != null)
			portfolio.setApiKey(key);
	}

	/**
	 * For every non-streaming portfolio that requires login and is not yet in UserDataStore, adds
	 * it there and points the workspace's selectedPortfolio at the last index, taking the new
	 * entry to be last; e.g. with 3 names after the add, 2 is stored.
	 */
	public void ensureSelectedPortfolio() {
		MarketService item;
		JSONObject workspace;
		Iterator iterator;

		// Walks a copy of the portfolio list taken under this object's lock.
		for (iterator = snapshot().iterator(); iterator.hasNext();) {
			item = (MarketService) iterator.next();
			if (!item.supportsStreaming() && item.requiresLogin()) {
				if (UserDataStore.findPortfolioIndex(item.getName()) < 0) {
					UserDataStore.addPortfolio(item.getApiName(), item.getName());
					try {
						workspace = WorkspaceManager.getInstance().getWorkspace();
						workspace.put("selectedPortfolio",
								UserDataStore.getPortfolioNames().size() - 1);
						WorkspaceManager.getInstance().applyWorkspace(workspace);
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			};
		}
	}

	/**
	 * The portfolio is chosen by b's data provider, not a's.
	 */
	public boolean isAllowed(SymbolDetails a, SymbolDetails b) {
		MarketService portfolio;
		portfolio = findPortfolio(b.getDataProvider());
		return portfolio == null ? false : portfolio.isSameSymbol(a, b);
	}

	public boolean isBlocked(String name) {
		MarketService portfolio;
		portfolio = findPortfolio(name);
		return portfolio == null ? false : portfolio.supportsSearch();
	}

	public boolean containsItem(String name, SymbolDetails s) {
		MarketService portfolio;
		portfolio = findPortfolio(name);
		return portfolio == null ? false : portfolio.hasHistory(s);
	}

	public boolean isRunning(String name) {
		MarketService portfolio;
		portfolio = findPortfolio(name);
		return portfolio == null ? false : portfolio.isDelayed();
	}

	public boolean isLoaded(String portfolioName) {
		MarketService connection = findPortfolio(portfolioName);
		return connection != null && connection.requiresLogin();
	}

	public boolean hasEntry(String portfolioName, DataCategory category) {
		MarketService connection = findPortfolio(portfolioName);
		return connection != null && connection.isAccountCompatible(category);
	}

	public SymbolDetails findItem(String portfolioName, SymbolDetails symbol) {
		MarketService connection = findPortfolio(portfolioName);
		return connection != null ? connection.getBaseSymbol(symbol) : null;
	}

	public String resolveName(String portfolioName, String input) {
		MarketService connection = findPortfolio(portfolioName);
		return connection == null ? input : connection.toExchangeFormat(input);
	}

	/**
	 * A listener already present by equals is not added again, so it is notified once per change.
	 */
	public void addListener(ChangeListener changeListener) {
		synchronized (listeners) {
			if (!listeners.contains(changeListener))
				listeners.add(changeListener);
		}
	}

	/**
	 * Duplicates by equals are ignored; the portfolio that enters an empty list becomes selected.
	 */
	public synchronized void addPortfolio(MarketService portfolio) {
		if (!portfolios.contains(portfolio)) {
			if (portfolios.size() == 0)
				selected = portfolio;
			portfolios.add(portfolio);
		}
	}

	/**
	 * Listeners are kept and not notified.
	 */
	public synchronized void clear() {
		portfolios.clear();
		selected = null;
	}

	public String resolveSearchCode(String portfolioName, SearchInfo item) {
		MarketService connection = findPortfolio(portfolioName);
		return connection == null ? item.getSymbolCode() : connection.getSearchKey(item);
	}

	public SearchInfo findSearchInfo(String portfolioName, String searchQuery) {
		MarketService connection = findPortfolio(portfolioName);
		return connection == null ? null : connection.createSearchInfo(searchQuery);
	}

	public String resolveValue(String portfolioName, String symbol, String exchangeCode) {
		MarketService connection = findPortfolio(portfolioName);
		return connection == null ? symbol : connection.buildSymbolCode(symbol, exchangeCode);
	}

	public synchronized List getNames() {
		MarketService item;
		ArrayList names = new ArrayList();
		for (Iterator i = portfolios.iterator(); i.hasNext();) {
			item = (MarketService)i.next();
			names.add(item.getName());
		}
		return names;
	}
	/**
	 * Copy taken under the lock so callers can iterate while other threads add or clear
	 * portfolios.
	 */
	synchronized List snapshot() {
		return new ArrayList(portfolios);
	}
	public String getCode(String portfolioName) {
		MarketService portfolio;
		portfolio = findPortfolio(portfolioName);
		return portfolio == null ? "" : portfolio.getApiName();
	}

	/**
	 * Returns the name of the first portfolio, in insertion order, whose asset types contain
	 * assetType by identity, or null; the inner break leaves only the type loop, and the outer
	 * check ends the scan.
	 */
	public synchronized String findNameOf(InstrumentType assetType) {
		MarketService connection;
		InstrumentType[] types;
		String portfolioName = null;

		for (Iterator iterator = portfolios.iterator(); iterator.hasNext();) {
			connection = (MarketService)iterator.next();
			types = connection.getAssetTypes();
			for (int i = 0; i < types.length; i++) {
				if (types[i] == assetType) {
					portfolioName = connection.getName();
					break;
				}
			}
			if (portfolioName != null) {
				break;
			}
		}
		return portfolioName;
	}

	public synchronized String getSelectedName() {
		return selected != null ? selected.getName() : null;
	}

	public int getIndexOf(String portfolioName, int decimals) {
		MarketService connection = findPortfolio(portfolioName);
		return connection == null ? -1 : connection.getDecimals(decimals);
	}

	public String describeItem(SymbolDetails symbol) {
		MarketService connection = findPortfolio(symbol.getDataProvider());
		return connection == null ? null : connection.getCategory(symbol);
	}

	public AccountState getDetails(String portfolioName) {
		MarketService connection = findPortfolio(portfolioName);
		return connection == null ? null : connection.getAccountState();
	}

	/**
	 * Exact, case-sensitive match via compareTo, and a null name returns null; callers hold the
	 * lock only for this scan, so their delegated portfolio call runs unlocked.
	 */
	public synchronized MarketService findPortfolio(String accountName) {
		MarketService connection;

		if (accountName != null) {
			for (Iterator iterator = portfolios.iterator(); iterator.hasNext();) {
				connection = (MarketService)iterator.next();
				if (connection.getName().compareTo(accountName) == 0) {
					return connection;
				}
			}
		}
		return null;
	}

	/**
	 * code must not be null, as it goes to String.compareTo; matches the API name and returns the
	 * display name.
	 */
	public synchronized String findNameByCode(String code) {
		MarketService portfolio;
		for (Iterator i = portfolios.iterator(); i.hasNext();) {
			portfolio = (MarketService)i.next();
			if (portfolio.getApiName().compareTo(code) == 0) {
				return portfolio.getName();
			}
		}
		return null;
	}

	public Timeframe[] getAvailablePeriods(String portfolioName, SymbolDetails symbol) {
		MarketService connection;
		connection = findPortfolio(portfolioName);
		return connection == null ? Timeframe.values() : connection.getSupportedIntervals(symbol);
	}

	/**
	 * An intraday period looks up the symbol's intraday provider, any other its history provider;
	 * an unknown provider yields every TimeRange.
	 */
	public TimeRange[] getAvailableCharts(SymbolDetails symbol, Timeframe period) {
		MarketService connection;
		connection = findPortfolio(Timeframe.isIntraday(period) ?
				symbol.getIntradayDataProvider() :
				symbol.getHistoryDataProvider());
		return connection == null ? TimeRange.values() : connection.getSupportedRanges(symbol);
	}

	public ChartType[] getAvailableStyles(String portfolioName, SymbolDetails symbol) {
		MarketService connection = findPortfolio(portfolioName);
		return connection == null ? ChartType.values() : connection.getChartStyles(symbol);
	}

	public String resolveCode(String portfolioName, String raw) {
		MarketService connection = findPortfolio(portfolioName);
		return connection == null ? raw : connection.normalizeSymbol(raw);
	}

	/**
	 * Returns a fresh empty list, not null, for an unknown portfolio.
	 */
	public List getItems(String portfolioName) {
		MarketService connection = findPortfolio(portfolioName);
		return connection == null ? (new ArrayList()) : connection.getDefaultSymbols();
	}

	public boolean isSupported(String portfolioName, SymbolDetails symbol) {
		MarketService connection = findPortfolio(portfolioName);
		return connection != null && connection.isSymbolValid(symbol);
	}

	public boolean isAvailable(String portfolioName, SymbolDetails symbol) {
		MarketService connection = findPortfolio(portfolioName);
		return connection != null && connection.belongsToExchange(symbol);
	}

	/**
	 * For an unknown name nothing is registered, so runnable never runs.
	 */
	public void whenLoaded(final String portfolioName, final Runnable runnable) {
		MarketService portfolio;
		portfolio = findPortfolio(portfolioName);
		if (portfolio != null) {
			portfolio.runOnUpdate(new Runnable() {
				@Override
				public void run() {
					loadAndNotify(portfolioName, runnable);
				}
			});
		}
	}
	/**
	 * Syncs portfolios into UserDataStore first so listeners see the updated workspace. Only
	 * non-streaming portfolios notify listeners, with portfolioName as source; runnable runs on
	 * the calling thread either way, but not for an unknown name.
	 */
	public void loadAndNotify(String portfolioName, Runnable runnable) {
		MarketService portfolio;
		ensureSelectedPortfolio();
		if ((portfolio = findPortfolio(portfolioName)) != null) {
			if (!portfolio.supportsStreaming()) {
				notifyListeners(portfolioName);
			}
			if (runnable != null)
				runnable.run();
		}
	}

	public interface ChangeListener {
		void onChanged(String source);
	}
}
