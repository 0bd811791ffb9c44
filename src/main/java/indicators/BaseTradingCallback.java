/*
 * Abstract base that implements TradingCallback and adds no members.
 */
package indicators;

import variant.TradingCallback;

public abstract class BaseTradingCallback implements TradingCallback {
}
