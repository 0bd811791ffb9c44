/*
 * Identifies what an alert compares: either the symbol's own price, marked by
 * SYMBOL_PRICE_OPERAND, or a named curve of an indicator. It also holds a price field and whether
 * that field comes from the current or the previous bar. toString writes the reference as
 * '#'-separated text, and create parses that text back. createFromCurveOperand and getCurveOperand
 * handle the shorter indicator#curve form. writeToParcel and the private Parcel constructor carry
 * the reference between components in one fixed field order.
 */
package com.ralvevex.ChartProCommon.Chart.Alerts;

import android.os.Parcel;
import android.os.Parcelable;

import app.chart.PriceField;

public class AlertOperandReference implements Parcelable {

	public static final String SYMBOL_PRICE_OPERAND = "__symbol__";
	public static final String OPERAND_NAME_DELIMITER = "#";
	private String _source, _curveName;
	private PriceField _field;
	private BarTime _fieldTime;
	private boolean _useBarField;
	
	public enum BarTime {
		Current(0),
		Previous(1);
		
		private int value;
		
		private BarTime(int value) {
			this.value = value;
		}
		
		public int getValue() {
			return this.value;
		}
		
		/**
		 * Only 0 maps to Current; every other value, including unknown ones, becomes Previous.
		 */
		public static BarTime fromValue(int value) {
			return value == 0 ? BarTime.Current : BarTime.Previous;
		}
	}
	
	public AlertOperandReference(String source, String curveName, PriceField field, BarTime fieldTime) {
		_source = source;
		_curveName = curveName;
		_field = field;
		_fieldTime = fieldTime;
		_useBarField = true;
	}
	
	public AlertOperandReference(String source, PriceField field, BarTime time) {
		this(source,null,field,time);
		
	}
	
	/**
	 * Delegating sets _useBarField to true, so it must be cleared afterwards; such a reference
	 * prints as the bare source with no field or time.
	 */
	public AlertOperandReference(String source) {
		this(source,null,PriceField.Close,BarTime.Current);
		_useBarField = false;
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them: source, curve name, field code,
	 * bar-field flag, then bar time.
	 */
	private AlertOperandReference(Parcel parcel) {
		
		_source = parcel.readString();
		_curveName = parcel.readString();
		_field = PriceField.fromIndex(parcel.readInt());
		_useBarField = parcel.readByte() != 0;
		_fieldTime = BarTime.fromValue(parcel.readInt());
	}
	
	/**
	 * Accepts exactly two parts; for example, "SMA#main" gives source SMA and curve main. Any
	 * other split count is valid only if the whole text equals SYMBOL_PRICE_OPERAND; otherwise
	 * AlertException is thrown.
	 */
	public static AlertOperandReference createFromCurveOperand(String operand, PriceField field, BarTime barTime) throws AlertException {
		
		AlertOperandReference ref = null;
		
		if (operand.split(OPERAND_NAME_DELIMITER).length == 2) {
			
			String[] array = operand.split(OPERAND_NAME_DELIMITER);
			ref = new AlertOperandReference(array[0], array[1], field, barTime);
		}
		else {
			if (operand.compareTo(AlertOperandReference.SYMBOL_PRICE_OPERAND) ==0) {
				
				ref = new AlertOperandReference(AlertOperandReference.SYMBOL_PRICE_OPERAND, field, barTime);
			}
			else {
				throw new AlertException("Invalid operand");
			}
		}
		
		return ref;
	}
	
	public static String getCurveOperand(String indiName, String developerName) {
		
		return indiName + OPERAND_NAME_DELIMITER + developerName;
	}
	
	/**
	 * Reverses toString. For "SMA#main#3#1" the source is SMA, the curve is main, the field comes
	 * from index 3 and the time from 1, so Previous. For "__symbol__#3" there is no time part, so
	 * the time defaults to Current. A bare "__symbol__" yields a reference without a bar field.
	 * Non-numeric field or time parts make parseInt throw NumberFormatException.
	 */
	public static AlertOperandReference create(String operand) throws AlertException {
		
		AlertOperandReference ref = null;
		
		if (operand.compareTo(AlertOperandReference.SYMBOL_PRICE_OPERAND) == 0) {
			
			ref = new AlertOperandReference(AlertOperandReference.SYMBOL_PRICE_OPERAND);
		}
		else {
			String[] array = operand.split(OPERAND_NAME_DELIMITER);
			
			if (array.length >= 2) {
				String source = array[0];
				
				// A curve reference has source and curve before the field, so the field sits at
				// index 2 and the time at 3. A symbol price reference has no curve, which moves
				// both down by one.
				int timeOffset = 3, fieldOffset = 2;
				String curveName = null;
				if (source.compareTo(SYMBOL_PRICE_OPERAND) == 0) {
					timeOffset = 2;
					fieldOffset = 1;
				}
				else {
					curveName = array[1];
				}
				
				PriceField field = PriceField.fromIndex(Integer.parseInt(array[fieldOffset]));
				BarTime barTime = BarTime.Current;
				if (timeOffset < array.length)
					barTime = BarTime.fromValue(Integer.parseInt(array[timeOffset]));
				if (fieldOffset == 1)
					ref = new AlertOperandReference(source, field, barTime);
				else
					ref = new AlertOperandReference(source, curveName, field, barTime);
			}
			else {
				throw new AlertException("Cannot deserialize alert operand");
			}
		}
		
		return ref;
	}
	
	public boolean usingBarField() {
		return _useBarField;
	}
	
	public String getCurveName() {
		return _curveName;
	}
	
	public BarTime getBarFieldTime() {
		return _fieldTime;
	}
	
	public String getSource() {
		return _source;
	}
	
	public PriceField getField() {
		return _field;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(_source);
		parcel.writeString(_curveName);
		parcel.writeInt(_field.getCode());
		parcel.writeByte((byte)(_useBarField ? 1 : 0));
		parcel.writeInt(_fieldTime.getValue());
	}
	
	/**
	 * Produces the text that create reads back. The field is written as its code and the time as
	 * its numeric value, and these last two parts appear only when a bar field is used.
	 */
	@Override 
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append(_source);
		if (_curveName != null) {
			buffer.append(OPERAND_NAME_DELIMITER);
			buffer.append(_curveName);
		}
		if (_useBarField) {
			buffer.append(OPERAND_NAME_DELIMITER);
			buffer.append(_field.getCode());
			buffer.append(OPERAND_NAME_DELIMITER);
			buffer.append(_fieldTime.getValue());
		}
		
		return buffer.toString();
	}
	
	public static final Parcelable.Creator<AlertOperandReference> CREATOR =
		    new Parcelable.Creator<AlertOperandReference>() {
			
			 @Override
		     public AlertOperandReference createFromParcel(Parcel in) {
		         return new AlertOperandReference(in);
			 }
			 
			 @Override
		     public AlertOperandReference[] newArray(int size) {
		         return new AlertOperandReference[size];
			 }
		};
}
