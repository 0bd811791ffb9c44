/*
 * Holds one named, typed indicator parameter with its current value and its layer order and
 * visibility, and converts it to and from a JSONObject. toJson writes six keys and stores the type
 * as its ElementType tag. fromJson reads back the name, value, type and UseInName.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators.Config;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 変数
 */
public class IndicatorElement {

	/**
	 * 名前
	 */
	private String name;

	/**
	 * 値
	 */
	private Object value;

	/**
	 * 型
	 */
	private ElementType type;

	/**
	 * インディケーター名に含めるか
	 */
	private boolean useInName;

	/**
	 * レイヤーの表示順
	 */
	private int zOrder;

	/**
	 * レイヤーの表示/非表示
	 */
	private boolean visible;

	/**
	 * JSONオブジェクトから変数を復元します。 
	 * @param json JSONオブジェクト
	 * @return 変数
	 */
	public static IndicatorElement fromJson(JSONObject json) throws JSONException{
        // ZOrder and Visible are not read here, so restored elements get -1 and true from the
        // four-argument constructor. A missing required key throws JSONException.
        return new IndicatorElement(json.getString("ElementName"),
        		json.get("ElementValue"),
        		ElementType.parse(json.getString("ElementType")),
        		json.getBoolean("UseInName"));
    }
	
	/**
	 * 変数のコピーを作成します。 
	 * @return 変数のコピー
	 */
	public IndicatorElement copy(){
		// The value object is passed by reference, so a mutable value is shared between the
		// original and the copy.
		return new IndicatorElement(getName(), getValue(), getType(), isUseInName(), zOrder, visible);
	}
	
	public ElementType getType() {
		return type;
	}
	public String getName() {
		return name;
	}
	public Object getValue() {
		return value;
	}
	public void setValue(Object value) {
		this.value = value;
	}
	public boolean isUseInName() {
		return useInName;
	}
	
	public int getZOrder(){
		return zOrder;
	}
	
	public boolean isVisible(){
		return visible;
	}

	public IndicatorElement(String name, Object value, ElementType type, boolean useInName) {
		// Defaults zOrder to -1 and visible to true.
		this(name, value, type, useInName, -1, true);
	}
	
	public IndicatorElement(String name, Object value, ElementType type, boolean useInName,
	int zOrder, boolean visible){
		this.name = name;
		this.value = value;
		this.type = type;
		this.useInName = useInName;
		this.zOrder = zOrder;
		this.visible = visible;
	}
	
	/**
	 * 変数をJSONオブジェクトに変換します。 
	 * @return JSONオブジェクト
	 */
	public JSONObject toJson() throws JSONException{
		JSONObject json = new JSONObject();
		json.put("ElementName", name);
		json.put("ElementType", ElementType.toTag(type));
		json.put("ElementValue", value);
		json.put("UseInName", useInName);
		json.put("ZOrder", zOrder);
		json.put("Visible", visible);
		return json;
	}
}
