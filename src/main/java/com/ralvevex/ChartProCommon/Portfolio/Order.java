package com.ralvevex.ChartProCommon.Portfolio;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralvevex.ChartProCommon.Service.OptionType;

import java.io.Serializable;
import java.util.Date;

/**
 * Represents an order
 */
public class Order implements Serializable, Parcelable
{
    /**
	 * To make Java happy
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Data provider
	 */
	private String _dataProvider;
	
	/**
	 * Account
	 */
	private String _account;
	
	/**
	 * Order id
	 */
	private String _id;
	
	/**
	 * Symbol
	 */
	private String _symbol;
	
	/**
	 * Order type
	 */
	private OrderType _type;
	
	/**
	 * Order class (stock option)
	 */
	private AssetType _class;
	
	/**
	 * Order side (buy/sell)
	 */
	private OrderAction _side;
	
	/**
	 * Duration
	 */
	private TimeInForce _duration;
	
	/**
	 * Order price (limit)
	 */
	private double _price;
	
	/**
	 * Order quantity
	 */
	private double _quantity;
	
	/**
	 * Expiration date
	 */
	private String _expirationDate;
	
	/**
	 * Exchange
	 */
	private String _exchange;
	
	/**
	 * Status
	 */
	private OrderStatus _status;
	
	/**
	 * Average fill price
	 */
	private double _avgFillPrice;
	
	/**
	 * Executed quantity
	 */
	private double _executedQuantity;
	
	/**
	 * Execution exchange
	 */
	private String _executionExchange;
	
	/**
	 * Last price
	 */
	private double _lastPrice;
	
	/**
	 * Last quantity
	 */
	private double _lastQuantity;
	
	/**
	 * Remaining quantity
	 */
	private double _remainingQuantity;
	
	/**
	 * Stop price
	 */
	private double _stopPrice;
	
	/**
	 * Option type (put/call)
	 */
	private OptionType _optionType;
	
	/**
	 * Number of legs
	 */
	private short _numLegs;
	
	/**
	 * Strategy
	 */
	private String _strategy;
	
	/**
	 * Order time
	 */
	private Date _time;
	
	/**
	 * Commission
	 */
	private double _commission;
	
	/**
	 * Constructor with all parameters 
	 */
	public Order(String dataProvider,
			     String account,
			     String id,
			     String symbol,
			     OrderType type,
			     AssetType orderClass,
			     OrderAction side,
			     TimeInForce duration,
			     double price,
			     double quantity,
			     String expirationDate,
			     String exchange,
			     OrderStatus status,
			     double avgFillPrice,
			     double executedQuantity,
			     String executionExchange,
			     double lastPrice,
			     double lastQuantity,
			     double remainingQuantity,
			     double stopPrice,
			     OptionType optionType,
			     short numLegs,
			     String strategy,
			     Date time,
			     double commission)
	{
		// Init fields
		_dataProvider = dataProvider;
		_account = account;
		_id = id;
		_symbol = symbol;
		_type = type;
		_class = orderClass;
		_side = side;
		_duration = duration;
		_price = price;
		_quantity = quantity;
		_expirationDate = expirationDate;
		_exchange = exchange;
		_status = status;
		_avgFillPrice = avgFillPrice;
		_executedQuantity = executedQuantity;
		_executionExchange = executionExchange;
		_lastPrice = lastPrice;
		_lastQuantity = lastQuantity;
		// Stored as given, not derived from quantity minus executedQuantity. isFinalStatus treats
		// a PartiallyFilled order as final once this is below 1e-06; for example, quantity 100,
		// executed 100, remaining 0.
		_remainingQuantity = remainingQuantity;
		_stopPrice = stopPrice;
		_optionType = optionType;
		_numLegs = numLegs;
		_strategy = strategy;
		// The Date is kept by reference, not copied, so later changes the caller makes to it show
		// through getTime().
		_time = time;
		_commission = commission;
	}
	
	/**
	 * Creates an order based on the parcel passed
	 * @param	p	Parcel
	 */
	private Order(Parcel p)
	{
		// Init fields
		_dataProvider = p.readString();
		_account = p.readString();
		_id = p.readString();
		_symbol = p.readString();
		// Enum codes travel as one signed byte and are widened back to short before lookup, so
		// only codes from -128 to 127 survive the round trip. A code of 200 is written as -56 and
		// comes back as -56.
		_type = OrderType.fromCode((short)p.readByte());
		_class = AssetType.fromCode((short)p.readByte());
		_side = OrderAction.fromCode((short)p.readByte());
		_duration = TimeInForce.fromCode((short)p.readByte());
		_price = p.readDouble();
		_quantity = p.readDouble();		
		_expirationDate = p.readString();
		_exchange = p.readString();
		_status = OrderStatus.fromCode((short)p.readByte());
		_avgFillPrice = p.readDouble();
		_executedQuantity = p.readDouble();
		_executionExchange = p.readString();
		_lastPrice = p.readDouble();
		_lastQuantity = p.readDouble();
		_remainingQuantity = p.readDouble();
		_stopPrice = p.readDouble();
		_optionType = OptionType.fromCode((short)p.readByte());
		// numLegs is narrowed to one byte as well, so 130 legs would come back as -126.
		_numLegs = (short)p.readByte();
		_strategy = p.readString();
		long t = p.readLong();
		// A zero or negative timestamp means no time. writeToParcel sends 0 for a null Date, so
		// null survives the trip, but a Date at or before the epoch also comes back as null.
		_time = t > 0 ? new Date(t) : null;
		_commission = p.readDouble();
	}

	/**
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() 
	{
		// No file descriptors are written, so there are no special contents to flag.
		return 0;
	}

	/**
	 * @return the account
	 */
	public String getAccount() 
	{
		return _account;
	}

	/**
	 * @return the avgFillPrice
	 */
	public double getAvgFillPrice() 
	{
		return _avgFillPrice;
	}

	/**
	 * @return the commission
	 */
	public double getCommission() 
	{
		return _commission;
	}

	/**
	 * @return the dataProvider
	 */
	public String getDataProvider() 
	{
		return _dataProvider;
	}

	/**
	 * @return the duration
	 */
	public TimeInForce getDuration() 
	{
		return _duration;
	}

	/**
	 * @return the exchange
	 */
	public String getExchange() 
	{
		return _exchange;
	}

	/**
	 * @return the executedQuantity
	 */
	public double getExecutedQuantity() 
	{
		return _executedQuantity;
	}

	/**
	 * @return the executionExchange
	 */
	public String getExecutionExchange() 
	{
		return _executionExchange;
	}

	/**
	 * @return the expirationDate
	 */
	public String getExpirationDate() 
	{
		return _expirationDate;
	}

	/**
	 * @return the id
	 */
	public String getId() 
	{
		return _id;
	}

	/**
	 * @return the lastPrice
	 */
	public double getLastPrice() 
	{
		return _lastPrice;
	}

	/**
	 * @return the lastQuantity
	 */
	public double getLastQuantity() 
	{
		return _lastQuantity;
	}

	/**
	 * @return the numLegs
	 */
	public short getNumLegs() 
	{
		return _numLegs;
	}

	/**
	 * @return the optionType
	 */
	public OptionType getOptiontype() 
	{
		return _optionType;
	}

	/**
	 * @return the orderClass
	 */
	public AssetType getOrderClass() 
	{
		return _class;
	}

	/**
	 * @return the price
	 */
	public double getPrice() 
	{
		return _price;
	}

	/**
	 * @return the quantity
	 */
	public double getQuantity() 
	{
		return _quantity;
	}

	/**
	 * @return the remainingQuantity
	 */
	public double getRemainingQuantity() 
	{
		return _remainingQuantity;
	}

	/**
	 * @return the side
	 */
	public OrderAction getSide() 
	{
		return _side;
	}

	/**
	 * @return the status
	 */
	public OrderStatus getStatus() 
	{
		return _status;
	}

	/**
	 * @return the stopPrice
	 */
	public double getStopPrice() 
	{
		return _stopPrice;
	}

	/**
	 * @return the strategy
	 */
	public String getStrategy() 
	{
		return _strategy;
	}

	/**
	 * @return the symbol
	 */
	public String getSymbol() 
	{
		return _symbol;
	}

	/**
	 * @return the time
	 */
	public Date getTime() 
	{
		return _time;
	}

	/**
	 * @return the type
	 */
	public OrderType getType() 
	{
		return _type;
	}

	/**
	 * Determines whether the order is in a final status
	 * @return	true if final status	
	 */
	public boolean isFinalStatus()
	{
		// Check status
		return (_status == OrderStatus.Canceled || 
				_status == OrderStatus.Expired || 
				_status == OrderStatus.Filled || 
				_status == OrderStatus.Rejected || 
				(_status == OrderStatus.PartiallyFilled && _remainingQuantity < 1e-06));  
	}

	/**
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		// Write order must match the Parcel constructor field for field. The stream carries no
		// names, so adding, removing or reordering a field means changing both methods together.
		dest.writeString(_dataProvider);
		dest.writeString(_account);
		dest.writeString(_id);
		dest.writeString(_symbol);
		// Every enum field must be non-null here because getCode() is called without a check. An
		// order built with a null type, class, side, duration, status or option type cannot be
		// parcelled.
		dest.writeByte((byte)_type.getCode());
		dest.writeByte((byte)_class.getCode());
		dest.writeByte((byte)_side.getCode());
		dest.writeByte((byte)_duration.getCode());
		dest.writeDouble(_price);
		dest.writeDouble(_quantity);
		dest.writeString(_expirationDate);
		dest.writeString(_exchange);
		dest.writeByte((byte)_status.getCode());
		dest.writeDouble(_avgFillPrice);
		dest.writeDouble(_executedQuantity);
		dest.writeString(_executionExchange);
		dest.writeDouble(_lastPrice);
		dest.writeDouble(_lastQuantity);
		dest.writeDouble(_remainingQuantity);
		dest.writeDouble(_stopPrice);
		dest.writeByte((byte)_optionType.getCode());
		dest.writeByte((byte)_numLegs);
		dest.writeString(_strategy);
		// A null time is sent as 0, which the reader turns back into null.
		dest.writeLong(_time != null ? _time.getTime() : 0);
		dest.writeDouble(_commission);
	}

	/**
	 * For generating the object 
	 */
	public static final Creator<Order> CREATOR
			= new Creator<Order>() 
	{
		/**
		 * Reads from parcel
		 * @param	p	Parcel the object was serialized into
		 * @return	Serialized object
		 */
		@Override
		public Order createFromParcel(Parcel p) 
		{
			// Delegates to the private constructor, which reads the fields in write order.
			return new Order(p);
		}
		
		/**
		 * Array size defined
		 * @param	s	Expected array size 
		 * @return	Order[] array of given size
		 */
		@Override
		public Order[] newArray(int s) 
		{
			// The new array starts filled with nulls.
			return new Order[s];
		}
	};

}
