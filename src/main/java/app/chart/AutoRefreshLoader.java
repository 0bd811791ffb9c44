package app.chart;

import com.ralvevex.ChartProCommon.Service.ChartManager;
import com.ralvevex.ChartProCommon.Service.ChartSetting;
import com.ralvevex.ChartProCommon.Service.DataCategory;
import com.ralvevex.ChartProCommon.Service.PriceBar;
import com.ralvevex.ChartProCommon.Service.ServiceRequestQueue;
import com.ralvevex.ChartProCommon.Service.SubscriptionHub;
import com.ralvevex.ChartProCommon.Service.SymbolDetails;
import com.ralvevex.ChartProCommon.Service.SymbolQuote;

import com.ralvevex.ChartProCommon.Service.DailyInfoResponseHandler;
import com.ralvevex.ChartProCommon.Service.HistoryResponseHandler;
import com.ralvevex.ChartProCommon.Service.QuoteResponseHandler;
import com.ralvevex.ChartProCommon.Service.TickListener;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Data series with automatic refresh:
 * - a worker thread polls at the refresh interval of the subscription hub
 * - intraday periods request the latest bars, other periods the daily info
 */
public class AutoRefreshLoader extends DataSeries implements HistoryResponseHandler, Runnable, DailyInfoResponseHandler, QuoteResponseHandler, TickListener
{
	/**
	 * defaultRefreshCount is the poll budget used when the hub has no refresh interval yet.
	 */
	protected final int pollIntervalMs = 60000, maxRefreshCount = 5, defaultRefreshCount = 120;
	private SubscriptionHub loader;
	private Thread worker;
	private boolean autoRefresh;
	private boolean running;
	private AutoRefreshLoader.PendingTask pendingTask;
	private int requestId, secondaryRequestId;
	/**
	 * Stays -1 until containsRange sets a budget. From -1 the countdown never reaches zero, so no
	 * pending task runs.
	 */
	private int remainingPolls = -1;
	private ServiceRequestQueue service2;
	
	public AutoRefreshLoader (ServiceRequestQueue service, boolean enable)
	{
		service2 = service;
		autoRefresh = enable;
	}
	
	private int computeRefreshCount ()
	{
		long interval = SubscriptionHub.getRefreshInterval();
		// This is the number of polls that fit into 120 seconds. For example, a 5000 ms interval
		// gives 24. An interval above 120000 ms gives 0.
		return interval > 0 ? (int)(120 * 1000 / interval) : defaultRefreshCount;
	}
	
	private int computeStepCount ()
	{
		int n = 2;
		
		if (isLoaded())
		{
			List<PriceBar> lastData = getLastN(0);
			
			if (lastData.size() > 0)
			{
				long lastTimestamp = lastData.get(lastData.size() - 1).time.getTime();
				long curTimestamp = Calendar.getInstance().getTime().getTime();
	
				// Truncated to whole minutes. For example, 17 minutes since the last bar with a
				// 5-minute period gives 17 / 5 rounded up = 4 bars.
				int minWait = (int)(((double)(curTimestamp - lastTimestamp)) / 60000);	// minutes difference between now and last bar
				int minPer = Timeframe.minutesOf(getPeriod());							// minutes per timeframe
				
				double bars = Math.ceil((double)minWait / minPer);		// bars needed to cover this amount of time
				// The rounded-up quotient is clamped to 2..5. For example, 3 minutes / 5 gives 1,
				// raised to 2, and 60 / 5 gives 12, capped at 5.
				n = Math.max(2, Math.min((int)bars, 5));	// amount of bars to be loaded (cap between 2 and 5)
			}
		}
		
		return n;
	}
	
	private void startLoading ()
	{
		// Starts at most one worker per cycle, and only when auto refresh is enabled.
		if (!running && autoRefresh)
		{
			running = true;
			worker = new Thread(this);
			worker.start();
			
			SymbolDetails service = getService();
			Timeframe tf = getPeriod();
            
            if (loader != null)
            {
                loader.unsubscribeAll();
                loader.stop();
                loader = null;
            }
            
            String provider = Timeframe.isIntraday(tf) ? service.getIntradayDataProvider() : service.getHistoryDataProvider();
            
            // A bar subscription is preferred over quotes. With neither, no loader is created and
            // the worker still polls.
            if (ChartManager.getInstance().hasEntry(provider, DataCategory.BarChart))
            {
                loader = new SubscriptionHub(service2);
                loader.subscribeOrderBook(new ChartSetting(service, 0, tf, true), this);
            }
            else if (ChartManager.getInstance().hasEntry(provider, DataCategory.Quotes))
            {
    			loader = new SubscriptionHub(service2);
                loader.setQuoteListener(this);
                loader.subscribeQuotes(new SymbolDetails[] { getService() });
                loader.start();
                loader.startRefreshThread();
            }
		}
	}
	
	private void runPendingTask ()
	{
		if (pendingTask != null)
			pendingTask.execute();
	}
	
	private void refreshOnce ()
	{
		if (!isLoaded())
		{
			// The post-decrement runs the pending task on the poll where the budget reaches zero.
			if (remainingPolls-- == 0)
				runPendingTask();
			return;
		}
		
		try
		{
			SymbolDetails service = getService();
			
			// Daily periods ask for the daily info. Intraday periods request the few latest bars,
			// and the reply is matched through secondaryRequestId.
			if (!Timeframe.isIntraday(getPeriod()))
			{
				service2.dailyInfo(service, this);
			}
			else 
			{
				int refreshCount = computeStepCount();
				secondaryRequestId = service2.lastBars(service, refreshCount, getPeriod(), this);
			}
		}
		catch (Throwable t)
		{
			t.printStackTrace(); // keep the worker thread running
		}
	}
	
	@Override
	public void onError (int requestId, int errorCode, String message)
	{
		// Errors are forwarded only for the main history request.
		if (requestId == this.requestId)
		{
			SeriesListener listener = getListener();
			
			if (listener != null)
				listener.onCountChanged(errorCode);
		}
	}
	
	@Override
	public void onTick (SymbolDetails service, Timeframe period, PriceBar bar)
	{
		SymbolDetails ourService = getService();
		
		// Bars apply only for the same symbol code and the same period instance.
		if (ourService != null && ourService.getCode().compareTo(service.getCode()) == 0 && getPeriod() == period)
			onBar(bar, period);
	}
	
	@Override
	public void destroy ()
	{
		super.destroy();
		
		// The worker stops at its next loop check. Subscriptions are released before the loader is
		// dropped.
		running = false;
		if (loader != null)
		{
			loader.unsubscribeAll();
			loader.stop();
			loader = null;
		}
	}
	
	@Override
	public void onHistory(int requestId, PriceBar[] data)
	{
		// The main history reply replaces the data and triggers an immediate refresh.
		if (requestId == this.requestId)
		{
			setData(data);
			refreshOnce();
		}
		else if (requestId == this.secondaryRequestId)
		{
			PriceBar lastBar = getLastBar();
			Timeframe period = getPeriod();
			SymbolDetails service = getService();
					
			// True only for an intraday period other than 1 minute, where intraday and history
			// come from the same provider and a last bar exists.
			boolean intradayAfterLastBar = service != null && 
											service.getIntradayDataProvider() != null && 
											service.getHistoryDataProvider() != null && 
											service.getIntradayDataProvider().compareTo(service.getHistoryDataProvider()) == 0 && 
											Timeframe.isIntraday(period) && 
											period != Timeframe.Intraday1Minute &&
											lastBar != null;
					
			if (data.length > 0)
			{
				// Every bar except the newest is applied unconditionally.
				for (int i = 0; i < data.length - 1; ++i)
					onBar(data[i], getPeriod());
							
				if (!intradayAfterLastBar || data[data.length - 1].time.getTime() != lastBar.time.getTime())
					onBar(data[data.length - 1], getPeriod());
				
				if (intradayAfterLastBar && data[data.length - 1].time.getTime() == lastBar.time.getTime())
				{
					// the newest bar is still the last known bar; load the daily info instead
					service2.dailyInfo(service, this);
				}
			}
			else if (intradayAfterLastBar)
			{
				// use daily info as fallback
				service2.dailyInfo(service, this);
			}
		}
	}
	
	@Override
	public void onQuotes (SymbolQuote[] quotes)
	{
		// Only the first quote is used. An empty array would throw ArrayIndexOutOfBoundsException.
		onTick(quotes[0].getClose(), quotes[0].getVolume(), quotes[0].getDate());
	}
	
	@Override
	public boolean containsRange (Date from, Date to)
	{
		boolean wasLoaded = isLoaded();
		
		// quickly update the chart
		if (wasLoaded)
			refreshOnce();
		clearLoaded();
		
		// reload starting at the last loaded bar
		List<PriceBar> data = getInitialData();
		// The reload starts at the time of the last initial bar. Without initial data it starts at
		// the requested start.
		Date realFrom = data != null && data.size() > 0 ? data.get(data.size() - 1).time : from;
		
		// retry the requested range if the series is not loaded in time
		remainingPolls = computeRefreshCount();
		// If the series is still unloaded when the budget runs out, the original range is
		// requested again.
		pendingTask = new RangeTask(from, to, this);
		
		// load the range
		requestId = service2.history(new ChartSetting(getService(), realFrom, to, getPeriod(), isEnabled()), this);
		
		return true;
	}

	@Override
	public void run ()
	{
		// Ends once destroy or configure clears running, or a newer worker replaces this one.
		while (running && autoRefresh && worker == Thread.currentThread())
		{
			long interval = SubscriptionHub.getRefreshInterval();
			
			if (interval > 0)
				refreshOnce();

			// Waits on the worker's monitor so the notifyAll in configure can wake it early.
			synchronized (worker)
			{
				try
				{
					if (interval > 0)
						worker.wait(interval);
					else
						worker.wait(1000);	// no interval set yet; check again shortly
				}
				catch (Throwable t) { }
			}
		}
	}
	
	@Override
	public void configure (SymbolDetails service, Timeframe period, boolean changePeriod, SeriesListener listener, List data)
	{
		if (running)
		{
			// Stops the current worker first. Because running is now false, startLoading below
			// starts a fresh one.
			running = false;
			
			synchronized (worker)
			{
				try
				{
					worker.notifyAll();
				}
				catch (Throwable t) { }
			}
		}
		
		super.configure(service, period, changePeriod, listener, data);
	
		startLoading();
	}

	@Override
	public void onDailyInfo(int requestId, PriceBar bar)
	{
		// New bars are applied as daily bars regardless of the series period.
		onBar(bar, Timeframe.Daily);
	}
	
	/**
	 * A deferred action that refreshOnce runs when the poll budget runs out.
	 */
	abstract class PendingTask
	{
		protected AutoRefreshLoader owner;
		
		public PendingTask (AutoRefreshLoader owner)
		{
			this.owner = owner;
		}
		
		public abstract void execute ();
	}
	
	class RangeTask extends AutoRefreshLoader.PendingTask
	{
		private Date from, to;
		
		public RangeTask (Date from, Date to, AutoRefreshLoader owner)
		{
			super(owner);
			
			this.from = from;
			this.to = to;
		}
		
		@Override
		public void execute ()
		{
			// Re-requesting resets the poll budget and replaces the pending task.
			owner.containsRange(from, to);
		}
	}
}
