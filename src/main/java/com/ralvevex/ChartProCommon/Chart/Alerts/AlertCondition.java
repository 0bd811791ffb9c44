/*
 * One comparison between two operands, where each operand is either a fixed number or a reference
 * that the alert's bundle resolves at evaluation time. NaN marks a fixed value as absent, and any
 * NaN operand makes the condition false. A breakout margin widens the ordering comparisons, and
 * the logical operator tells Alert.tickReceived how to fold this result into its running result.
 * Conditions serialize to JSON and to a Parcel, leaving out absent operands in JSON.
 */
package com.ralvevex.ChartProCommon.Chart.Alerts;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralvevex.ChartProCommon.Misc.GeometryUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AlertCondition implements Parcelable {
    private static final String CONDITION_OPERATOR_KEY = "condOperator";
    private static final String OPERAND1_REF_KEY = "op1Ref";
    private static final String OPERAND1_KEY = "op1";
    private static final String OPERATOR_KEY = "operator";
    private static final String OPERAND2_REF_KEY = "op2Ref";
    private static final String OPERAND2_KEY = "op2";
    private static final String BREAKOUT_BY_KEY = "breakoutBy";

    /**
     * How this condition joins the running result in Alert.tickReceived; JSON without it defaults
     * to And.
     */
    private LogicalOperator _conditionOperator;
    private AlertOperandReference _operand1Reference;
    /**
     * Used only when _operand1Reference is null; a reference always takes priority over this
     * value.
     */
    private double _operand1;
    private AlertOperandReference _operand2Reference;
    private double _operand2;
    private ComparisonOperator _operator;
    /**
     * Margin that the first operand must clear beyond the second for Greater and Less and their
     * Equal forms; Equal ignores it.
     */
    private double _breakout;

    /**
     * Example with operand2 = 100 and breakout 2: Greater needs operand1 above 102, so 102.5
     * triggers and 101 does not; Less needs it below 98; the Equal forms shift the bound by
     * EPSILON so 102 or 98 itself counts.
     */
    protected boolean shouldTrigger(double operand1, double operand2) {
        if (Double.isNaN(operand1) || Double.isNaN(operand2)) {
            return false;
        }

        boolean result = false;
        switch (_operator) {
            case Equal:
                // Exact double equality would fail on rounding noise, so values within EPSILON of
                // each other count as equal.
                result = Math.abs(operand1 - operand2) < GeometryUtils.EPSILON;
                break;
            case Greater:
                result = operand1 > operand2 + _breakout;
                break;
            case GreaterEqual:
                result = operand1 > operand2 + _breakout - GeometryUtils.EPSILON;
                break;
            case Less:
                result = operand1 < operand2 - _breakout;
                break;
            case LessEqual:
                result = operand1 < operand2 - _breakout + GeometryUtils.EPSILON;
                break;
        }
        return result;
    }

    /**
     * Takes both forms of each operand; the public constructors fill the unused form with NaN or
     * null.
     */
    protected AlertCondition(
            LogicalOperator conditionOperator,
            AlertOperandReference operand1Reference,
            double operand1,
            AlertOperandReference operand2Reference,
            double operand2,
            ComparisonOperator operator,
            double breakout) {
        _conditionOperator = conditionOperator;
        _operand1Reference = operand1Reference;
        _operand1 = operand1;
        _operand2Reference = operand2Reference;
        _operand2 = operand2;
        _operator = operator;
        _breakout = breakout;
    }

    /**
     * Both sides come from references, so both fixed values are NaN.
     */
    public AlertCondition(
            LogicalOperator conditionOperator,
            AlertOperandReference operand1,
            AlertOperandReference operand2,
            ComparisonOperator operator,
            double breakout) {
        this(conditionOperator, operand1, Double.NaN, operand2, Double.NaN, operator, breakout);
    }

    /**
     * Compares a referenced value against a fixed number.
     */
    public AlertCondition(
            LogicalOperator conditionOperator,
            AlertOperandReference operand1,
            double operand2,
            ComparisonOperator operator,
            double breakout) {
        this(conditionOperator, operand1, Double.NaN, null, operand2, operator, breakout);
    }

    /**
     * Compares a fixed number against a referenced value.
     */
    public AlertCondition(
            LogicalOperator conditionOperator,
            double operand1,
            AlertOperandReference operand2,
            ComparisonOperator operator,
            double breakout) {
        this(conditionOperator, null, operand1, operand2, Double.NaN, operator, breakout);
    }

    private AlertCondition(Parcel in) {
        _conditionOperator = LogicalOperator.fromCode(in.readInt());
        _operand1Reference = in.readParcelable(AlertOperandReference.class.getClassLoader());
        _operand1 = in.readDouble();
        _operand2Reference = in.readParcelable(AlertOperandReference.class.getClassLoader());
        _operand2 = in.readDouble();
        _operator = ComparisonOperator.fromValue(in.readInt());
        _breakout = in.readDouble();
    }

    public static final Creator<AlertCondition> CREATOR = new Creator<AlertCondition>() {

        @Override
        public AlertCondition createFromParcel(Parcel source) {
            return new AlertCondition(source);
        }

        @Override
        public AlertCondition[] newArray(int size) {
            return new AlertCondition[size];
        }
    };

    /**
     * A non-null reference requires the alert to have a bundle at this point; without a reference
     * the fixed value, possibly NaN, is returned.
     */
    private double calculateOperand(IAlert alert, AlertOperandReference operandReference, double defaultValue) {
        return (operandReference != null) ? alert.getBundle().resolveOperand(alert, operandReference) : defaultValue;
    }

    public boolean shouldTrigger(IAlert alert) {
        double operand1 = calculateOperand(alert, _operand1Reference, _operand1);
        double operand2 = calculateOperand(alert, _operand2Reference, _operand2);
        return shouldTrigger(operand1, operand2);
    }

    /**
     * Only the operator key is required; the logical operator defaults to And, missing operands
     * become NaN or null, and a missing breakout becomes 0.
     */
    public static AlertCondition createFromObject(JSONObject object) throws AlertException, JSONException {
        LogicalOperator conditionOperator =
                object.has(CONDITION_OPERATOR_KEY) ? LogicalOperator.fromCode(object.getInt(CONDITION_OPERATOR_KEY)) : LogicalOperator.And;

        AlertOperandReference operand1Ref = object.has(OPERAND1_REF_KEY) ? AlertOperandReference.create(object.getString(OPERAND1_REF_KEY)) : null;

        double operand1 = object.has(OPERAND1_KEY) ? object.getDouble(OPERAND1_KEY) : Double.NaN;

        AlertOperandReference operand2Ref = object.has(OPERAND2_REF_KEY) ? AlertOperandReference.create(object.getString(OPERAND2_REF_KEY)) : null;
        double operand2 = object.has(OPERAND2_KEY) ? object.getDouble(OPERAND2_KEY) : Double.NaN;

        ComparisonOperator operator = ComparisonOperator.fromValue(object.getInt(OPERATOR_KEY));
        double breakout = object.has(BREAKOUT_BY_KEY) ? object.getDouble(BREAKOUT_BY_KEY) : 0;

        return new AlertCondition(conditionOperator, operand1Ref, operand1, operand2Ref, operand2, operator, breakout);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public double getBreakout() {
        return _breakout;
    }

    public LogicalOperator getConditionOperator() {
        return _conditionOperator;
    }

    public double getOperand1() {
        return _operand1;
    }

    public AlertOperandReference getOperand1Reference() {
        return _operand1Reference;
    }

    public double getOperand2() {
        return _operand2;
    }

    public AlertOperandReference getOperand2Reference() {
        return _operand2Reference;
    }

    public ComparisonOperator getOperator() {
        return _operator;
    }

    /**
     * Null references and NaN values are left out, and createFromObject turns their absence back
     * into null and NaN.
     */
    public JSONObject toObject() throws JSONException {
        JSONObject result = new JSONObject();
        result.put(CONDITION_OPERATOR_KEY, _conditionOperator.getCode());
        if (_operand1Reference != null) {
            result.put(OPERAND1_REF_KEY, _operand1Reference.toString());
        }
        // JSONObject.put rejects NaN with a JSONException, so the check is needed, not just a way
        // to save space.
        if (!Double.isNaN(_operand1)) {
            result.put(OPERAND1_KEY, _operand1);
        }
        if (_operand2Reference != null) {
            result.put(OPERAND2_REF_KEY, _operand2Reference.toString());
        }
        if (!Double.isNaN(_operand2)) {
            result.put(OPERAND2_KEY, _operand2);
        }
        result.put(OPERATOR_KEY, _operator.getValue());
        result.put(BREAKOUT_BY_KEY, _breakout);
        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(_conditionOperator.getCode());
        dest.writeParcelable(_operand1Reference, flags);
        dest.writeDouble(_operand1);
        dest.writeParcelable(_operand2Reference, flags);
        dest.writeDouble(_operand2);
        dest.writeInt(_operator.getValue());
        dest.writeDouble(_breakout);
    }
}
