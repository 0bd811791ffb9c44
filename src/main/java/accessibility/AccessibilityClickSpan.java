/*
 * Clickable text span that, when tapped, asks an accessibility node to perform a stored action,
 * passing this span's id in the action's argument bundle.
 */
package accessibility;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

public final class AccessibilityClickSpan extends ClickableSpan {
    private final int spanId;
    private final AccessibilityNodeInfoCompat listener;
    private final int actionId;

    public AccessibilityClickSpan(int spanId, AccessibilityNodeInfoCompat listener, int actionId) {
        this.spanId = spanId;
        this.listener = listener;
        this.actionId = actionId;
    }

    @Override
    public void onClick(View widget) {
        Bundle args = new Bundle();

        args.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", spanId);

        // The boolean result of performAction is ignored, so a click gives no feedback.
        listener.performAction(actionId, args);
    }
}
