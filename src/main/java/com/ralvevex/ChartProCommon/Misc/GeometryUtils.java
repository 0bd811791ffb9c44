package com.ralvevex.ChartProCommon.Misc;

import android.graphics.PointF;
import android.graphics.RectF;

/**
 * Tolerance and hit tests for chart geometry.
 */
public class GeometryUtils {
    public static final float EPSILON = 0.00001f;

    /**
     * True when any part of the segment a-b lies inside or on the rectangle. The segment is
     * clipped against the four edges (Liang-Barsky).
     */
    public static boolean segmentIntersectsRect(PointF a, PointF b, RectF r) {
        float dx = b.x - a.x;
        float dy = b.y - a.y;
        float[] p = {-dx, dx, -dy, dy};
        float[] q = {a.x - r.left, r.right - a.x, a.y - r.top, r.bottom - a.y};
        float t0 = 0, t1 = 1;

        for (int i = 0; i < 4; i++) {
            if (Math.abs(p[i]) < EPSILON) {
                // Parallel to this edge: outside if it lies beyond it.
                if (q[i] < 0) {
                    return false;
                }
            } else {
                float t = q[i] / p[i];
                if (p[i] < 0) {
                    t0 = Math.max(t0, t);
                } else {
                    t1 = Math.min(t1, t);
                }
                if (t0 > t1) {
                    return false;
                }
            }
        }
        return true;
    }
}
