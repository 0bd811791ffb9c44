/*
 * Draws a full-width bar 8 pixels tall, filled with a vertical gradient from dark gray at the top
 * to near black at the bottom.
 */
package com.ralvevex.ChartProCommon.Chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.view.View;

public class GradientBarView extends View {
    private Paint paint;
    private int startColor = Color.DKGRAY;
    private int endColor = Color.rgb(32, 32, 32);
    private Rect bounds;

    protected void updateBounds() {
        // Rebuilt on each draw because the width is known only after layout.
        bounds = new Rect(0, 0, getWidth(), 8);
    }

    protected void initPaint() {
        paint = new Paint();
        // The gradient spans exactly the 8-pixel height, so the mirror tiling never shows inside
        // the bar.
        paint.setShader(new LinearGradient(0f, 0f, 0f, 8f, startColor, endColor, Shader.TileMode.MIRROR));
        paint.setStyle(Paint.Style.FILL);
    }

    public GradientBarView(Context context) {
        super(context);

        initPaint();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = 8;
        setMeasuredDimension(width, height);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        updateBounds();

        canvas.drawRect(bounds, paint);
    }
}
