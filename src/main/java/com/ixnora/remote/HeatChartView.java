package com.ixnora.remote;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Bar chart of a sequence in the sequence editor. Each bar's height is its heat value out of 100,
 * drawn in the colour its paint index names: 0 fan only, 1 turbo, 2 heat, 3 cool. A line marks
 * every hour.
 */
public class HeatChartView extends View {

    // 72 bars cover 3, 6, 9 or 12 hours at 24, 12, 8 or 6 bars per hour.
    private static final int NBARS = 72;
    private static final int[] barcolors = {Color.GRAY, Color.RED, 0xFFFF8000, Color.BLUE};

    private int barsPerHour = 12;
    private int[] heatbars = new int[NBARS];
    private int[] barpaints = new int[NBARS];
    private Paint paint = new Paint();

    public HeatChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getNbars() {
        return NBARS;
    }

    public void setChart(int barsPerHour, int[] heatbars, int[] coolbars, int[] barpaints) {
        this.barsPerHour = barsPerHour;
        this.heatbars = heatbars;
        this.barpaints = barpaints;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float barwidth = (float) getWidth() / NBARS;
        int height = getHeight();
        for (int i = 0; i < NBARS; i++) {
            paint.setColor(barcolors[barpaints[i]]);
            canvas.drawRect(i * barwidth, height - height * heatbars[i] / 100f, (i + 1) * barwidth, height, paint);
        }
        paint.setColor(Color.WHITE);
        for (int i = barsPerHour; i < NBARS; i += barsPerHour) {
            canvas.drawLine(i * barwidth, 0, i * barwidth, height, paint);
        }
    }
}
