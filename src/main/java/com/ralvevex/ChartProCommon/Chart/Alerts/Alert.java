/*
 * Evaluates a named set of conditions against each incoming tick and, when their combined result
 * is true, records the tick time and notifies a registered listener. When it is a run-once alert,
 * that first trigger also deactivates it. The alert round-trips through JSON (toObject /
 * createFromObject) and through an Android Parcel (writeToParcel / CREATOR), and each pair must
 * keep its keys or field order in step. The bundle and listener are runtime-only: neither is
 * written to JSON or to the parcel, so both must be set again after restoring. The bundle must be
 * set before any tick arrives if a condition uses operand references.
 */
package com.ralvevex.ChartProCommon.Chart.Alerts;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralvevex.ChartProCommon.Chart.ChartSettingsItem;
import com.ralvevex.ChartProCommon.Service.SymbolDetails;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Alert implements IAlert, Comparable<IAlert> {
    private static final String NAME_KEY = "name";
    private static final String MESSAGE_KEY = "message";
    private static final String ALERT_CONDITIONS_KEY = "conditions";
    private static final String CLASS_NAME_KEY = "class";
    private static final String IS_ACTIVE_KEY = "active";
    private static final String LAST_TICK_TIME_KEY = "lastTick";
    private static final String SETTINGS_KEY = "settings";
    private static final String NOTIFICATION_URI_KEY = "notificationUri";
    private static final String RUN_ONCE_KEY = "runOnce";

    /**
     * Full form, including the active flag and last tick time, which createFromObject reads back.
     */
    @Override
    public JSONObject toObject() throws JSONException {
        return toObject(false);
    }

    /**
     * With ignoreIsActiveFlag true, the active flag and last tick time are left out, so two alerts
     * that differ only in runtime state serialize to the same text.
     */
    private JSONObject toObject(boolean ignoreIsActiveFlag) throws JSONException {
        JSONObject result = new JSONObject();
        JSONArray conditions = new JSONArray();

        for (AlertCondition condition : _conditions) {
            conditions.put(condition.toObject());
        }

        // Stores the runtime class name, so a subclass instance records its own type rather than
        // Alert.
        result.put(CLASS_NAME_KEY, getClass().getName());
        result.put(NAME_KEY, _name);
        result.put(MESSAGE_KEY, _message);
        result.put(NOTIFICATION_URI_KEY, _notificationUri);
        result.put(RUN_ONCE_KEY, _runOnce);
        result.put(ALERT_CONDITIONS_KEY, conditions);
        if (!ignoreIsActiveFlag) {
            result.put(IS_ACTIVE_KEY, _active);
            result.put(LAST_TICK_TIME_KEY, _lastTickTime);
        }
        // Quote-driven alerts have no settings; a null value leaves the key out.
        result.put(SETTINGS_KEY, _settings != null ? _settings.toJSON() : null);

        return result;
    }

    /**
     * New alerts start active; deactivate() or a run-once trigger clears this, and from then on
     * tickReceived ignores every tick.
     */
    private boolean _active = true;
    private boolean _runOnce;
    private Collection<AlertCondition> _conditions;
    /**
     * Time in milliseconds of the last tick that triggered the alert, not of the last tick seen;
     * it stays 0 until the first trigger.
     */
    private long _lastTickTime;
    private String _name;
    private String _message;
    private String _notificationUri;
    /**
     * Supplies the symbol for compareTo and resolves operand references for conditions; it is not
     * serialized, so it is null after restoring until setBundle is called.
     */
    private transient AlertBundle _bundle;
    private ChartSettingsItem _settings;
    /**
     * Guarded by the object lock together with onAlertTrigger, so a listener swap cannot
     * interleave with a trigger.
     */
    private transient AlertTriggerListener _listener;

    /**
     * Clears the active flag before calling the listener, so the listener of a run-once alert
     * already sees isActive() return false.
     */
    protected synchronized void onAlertTrigger() {
        if (_runOnce) {
            _active = false;
        }

        if (_listener != null) {
            _listener.onTrigger(this);
        }
    }

    /**
     * Orders by symbol display name, but only when both alerts have a bundle with a symbol;
     * otherwise, or on a tie, it orders by alert name.
     */
    @Override
    public int compareTo(IAlert other) {
        AlertBundle thisBundle = getBundle();
        AlertBundle thatBundle = other.getBundle();

        SymbolDetails thisSymbol = thisBundle != null ? thisBundle.getSymbol() : null;
        SymbolDetails thatSymbol = thatBundle != null ? thatBundle.getSymbol() : null;

        int result = 0;

        if (thisSymbol != null && thatSymbol != null) {
            result = thisSymbol.getDisplayName().compareTo(thatSymbol.getDisplayName());
        }

        if (result == 0) {
            result = getName().compareTo(other.getName());
        }

        return result;
    }

    public Alert(
            ChartSettingsItem settings,
            String name,
            String message,
            String notificationUri,
            boolean runOnce,
            Collection<AlertCondition> conditions) {
        _settings = settings;
        _name = name;
        _message = message;
        _notificationUri = notificationUri;
        _runOnce = runOnce;
        _conditions = conditions;
    }

    /**
     * Name, message, conditions and the active flag are required, and getString or getBoolean
     * throws JSONException when any is missing; runOnce defaults to true and a missing settings
     * object is replaced by defaultSettings.
     */
    public static Alert createFromObject(JSONObject object, ChartSettingsItem defaultSettings) throws AlertException, JSONException {
        String name = object.getString(NAME_KEY);
        String message = object.getString(MESSAGE_KEY);
        String notificationUri = object.has(NOTIFICATION_URI_KEY) ? object.getString(NOTIFICATION_URI_KEY) : "";
        boolean runOnce = object.has(RUN_ONCE_KEY) ? object.getBoolean(RUN_ONCE_KEY) : true;
        JSONArray conditions = object.getJSONArray(ALERT_CONDITIONS_KEY);
        boolean isActive = object.getBoolean(IS_ACTIVE_KEY);
        ChartSettingsItem settings = object.has(SETTINGS_KEY) ? ChartSettingsItem.fromJSON(object.getJSONObject(SETTINGS_KEY)) : defaultSettings;

        ArrayList<AlertCondition> conds = new ArrayList<AlertCondition>();
        for (int i = 0; i < conditions.length(); i++) {
            conds.add(AlertCondition.createFromObject(conditions.getJSONObject(i)));
        }

        // The constructor always makes an active alert, so the stored flag is applied afterwards;
        // lastTick stays 0 when absent.
        Alert result = new Alert(settings, name, message, notificationUri, runOnce, conds);
        result._active = isActive;
        if (object.has(LAST_TICK_TIME_KEY)) {
            result._lastTickTime = object.getLong(LAST_TICK_TIME_KEY);
        }
        return result;
    }

    public void deactivate() {
        _active = false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        // Equality compares the JSON text without the active flag and last tick time, so key order
        // from toObject must stay stable; any serialization failure yields false.
        if (o != null && o instanceof Alert) {
            Alert that = (Alert)o;

            try {
                return this.toObject(true).toString().compareTo(that.toObject(true).toString()) == 0;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public AlertBundle getBundle() {
        return _bundle;
    }

    public Collection<AlertCondition> getConditions() {
        return _conditions;
    }

    @Override
    public long getLastTickTime() {
        return _lastTickTime;
    }

    @Override
    public String getMessage() {
        return _message;
    }

    @Override
    public String getName() {
        return _name;
    }

    @Override
    public String getNotificationUri() {
        return _notificationUri;
    }

    @Override
    public ChartSettingsItem getSettings() {
        return _settings;
    }

    @Override
    public boolean isActive() {
        return _active;
    }

    @Override
    public void setBundle(AlertBundle bundle) {
        _bundle = bundle;
    }

    @Override
    public void setLastTickTime(long time) {
        _lastTickTime = time;
    }

    @Override
    public void setName(String name) {
        _name = name;
    }

    @Override
    public synchronized void setOnAlertTriggerListener(AlertTriggerListener listener) {
        _listener = listener;
    }

    public boolean shouldRunOnlyOnce() {
        return _runOnce;
    }

    /**
     * Synchronized so that evaluation, the tick-time update and the trigger happen as one step per
     * alert.
     */
    @Override
    public synchronized void tickReceived(Date tickTime) {
        if (_active) {
            // only if tick time is greater than last tick time
            if (tickTime.getTime() > _lastTickTime) {
                // Conditions are folded left to right with no precedence, starting from true; for
                // example [And true, And false] gives false, and [And false, Or true] gives true
                // because Or is applied last.
                boolean result = true;

                // compute the result
                for (AlertCondition condition : _conditions) {
                    // Every condition is evaluated, even after the result is settled, since the
                    // fold has no early exit.
                    boolean conditionResult = condition.shouldTrigger(this);
                    switch (condition.getConditionOperator()) {
                        case And:
                            result &= conditionResult;
                            break;
                        case Or:
                            result |= conditionResult;
                            break;
                    }
                }

                // trigger the alert
                if (result) {
                    // Recorded only on a trigger, so later ticks are compared against the last
                    // trigger time.
                    _lastTickTime = tickTime.getTime();
                    onAlertTrigger();
                }
            }
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(_settings, flags);
        dest.writeString(_name);
        dest.writeString(_message);
        dest.writeString(_notificationUri);
        dest.writeByte((byte)(_runOnce ? 1 : 0));
        dest.writeParcelableArray(_conditions.toArray(new AlertCondition[_conditions.size()]), flags);
        dest.writeByte((byte)(_active ? 1 : 0));
        dest.writeLong(_lastTickTime);
    }

    /**
     * Reads fields in the same order writeToParcel wrote them; the conditions array is read before
     * the active flag because it was written first.
     */
    private Alert(Parcel source) {
        _settings = (ChartSettingsItem) source.readParcelable(ChartSettingsItem.class.getClassLoader());
        _name = source.readString();
        _message = source.readString();
        _notificationUri = source.readString();
        _runOnce = source.readByte() != 0;
        Parcelable[] conditions = source.readParcelableArray(AlertCondition.class.getClassLoader());
        _active = source.readByte() != 0;
        _lastTickTime = source.readLong();

        // Conditions come back as a plain array and are copied into an ArrayList so the collection
        // is mutable like one built from JSON.
        _conditions = new ArrayList<AlertCondition>();
        for (int i = 0; i < conditions.length; i++) {
            _conditions.add((AlertCondition)conditions[i]);
        }
    }

    public static final Parcelable.Creator<Alert> CREATOR = new Parcelable.Creator<Alert>() {
        @Override
        public Alert createFromParcel(Parcel source) {
            return new Alert(source);
        }

        @Override
        public Alert[] newArray(int size) {
            return new Alert[size];
        }
    };
}
