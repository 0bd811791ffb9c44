/*
 * Plain JUnit tests of how an alert decides to fire, with no Android runtime involved. One test
 * builds single conditions with literal operands and checks each ComparisonOperator against a
 * threshold and breakout. The other feeds ticks to Alert objects whose conditions have known
 * results. It checks the And/Or join, the trigger listener, getLastTickTime, the run-once
 * deactivation, and that a tick no newer than the last triggering one is skipped.
 */
package com.ralvevex.ChartProCommon.Chart.Alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.Date;

/** The rules an alert is checked by: the comparison operators with their breakout, and the And/Or join. */
public class AlertConditionTest {

    /**
     * Both references are null, so the literal values are compared as given; no alert is needed to
     * resolve them, hence the null argument.
     */
    private static boolean check(double op1, ComparisonOperator op, double op2, double breakout) {
        return new AlertCondition(LogicalOperator.And, null, op1, null, op2, op, breakout).shouldTrigger((IAlert) null);
    }

    /**
     * 1 compared with 0.5 using Greater gives true, and 0 gives false, so the condition's result
     * is fixed; breakout 0 keeps it exact.
     */
    private static AlertCondition fixed(LogicalOperator join, boolean result) {
        return new AlertCondition(join, null, result ? 1 : 0, null, 0.5, ComparisonOperator.Greater, 0);
    }

    @Test
    public void operatorsCompareWithTheBreakoutAwayFromTheThreshold() {
        // With a breakout of 2 around 100, Less needs op1 below 98 (97 passes, 99 fails), and
        // LessEqual needs op1 at most 98. GreaterEqual needs at least 102, and Greater needs more
        // than 102.
        assertTrue(check(97, ComparisonOperator.Less, 100, 2));
        assertFalse(check(99, ComparisonOperator.Less, 100, 2));
        assertTrue(check(98, ComparisonOperator.LessEqual, 100, 2));
        assertFalse(check(98.1, ComparisonOperator.LessEqual, 100, 2));
        assertTrue(check(102, ComparisonOperator.GreaterEqual, 100, 2));
        assertFalse(check(101.9, ComparisonOperator.GreaterEqual, 100, 2));
        assertFalse(check(102, ComparisonOperator.Greater, 100, 2));
        assertTrue(check(102.1, ComparisonOperator.Greater, 100, 2));
        // Equal ignores the breakout and allows only a tiny tolerance.
        assertTrue(check(100.000001, ComparisonOperator.Equal, 100, 2));
        assertFalse(check(101, ComparisonOperator.Equal, 100, 2));
        // A missing operand never triggers.
        assertFalse(check(Double.NaN, ComparisonOperator.Less, 100, 0));
        // Stored operator codes map back to the same operators.
        for (ComparisonOperator op : ComparisonOperator.values())
            assertEquals(op, ComparisonOperator.fromValue(op.getValue()));
    }

    @Test
    public void conditionsJoinWithAndOrOnNewerTicksAndRunOnceDeactivates() {
        Alert andAlert = new Alert(null, "a", "m", "", false,
                Arrays.asList(fixed(LogicalOperator.And, true), fixed(LogicalOperator.And, false)));
        // True And false does not fire, and getLastTickTime stays 0 because no tick triggered.
        andAlert.tickReceived(new Date(1000));
        assertEquals(0, andAlert.getLastTickTime());

        // This counter is shared by both listeners below, so counts add up: orAlert fires once,
        // and repeating adds to that.
        int[] fired = {0};
        // False, then Or true, fires. The run-once flag (true here) then makes the alert inactive.
        Alert orAlert = new Alert(null, "o", "m", "", true,
                Arrays.asList(fixed(LogicalOperator.And, false), fixed(LogicalOperator.Or, true)));
        orAlert.setOnAlertTriggerListener(alert -> fired[0]++);
        orAlert.tickReceived(new Date(1000));
        assertEquals(1, fired[0]);
        assertEquals(1000, orAlert.getLastTickTime());
        assertFalse(orAlert.isActive());
        // Inactive now, it stays quiet on newer ticks.
        orAlert.tickReceived(new Date(2000));
        assertEquals(1, fired[0]);

        Alert repeating = new Alert(null, "r", "m", "", false, Arrays.asList(fixed(LogicalOperator.And, true)));
        repeating.setOnAlertTriggerListener(alert -> fired[0]++);
        // The second tick has the same time, 1000, so only one of the two fires, taking the count
        // from 1 to 2. The newer tick at 2000 fires again because this alert is not run-once,
        // giving 3.
        repeating.tickReceived(new Date(1000));
        repeating.tickReceived(new Date(1000));
        assertEquals("a tick no newer than the last one is not checked again", 2, fired[0]);
        repeating.tickReceived(new Date(2000));
        assertEquals(3, fired[0]);
    }
}
