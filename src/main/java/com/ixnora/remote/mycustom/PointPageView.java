package com.ixnora.remote.mycustom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of page dots, one a page, with the current page's dot marked. Span and size are in
 * pixels. An index outside the pages is kept and marks no dot.
 */
public class PointPageView extends View {

    private int pageSize;
    private int pageIndex;
    private int pointSpan;
    private int pointSize;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PointPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPageSize(int size) {
        pageSize = size;
        invalidate();
    }

    public void setPointSpan(int span) {
        pointSpan = span;
        invalidate();
    }

    public void setPointSize(int size) {
        pointSize = size;
        invalidate();
    }

    public void setPageIndex(int index) {
        pageIndex = index;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The row is centred; pointSpan is the distance between dot centres.
        float x = (getWidth() - (pageSize - 1) * pointSpan) / 2f;
        for (int i = 0; i < pageSize; i++) {
            paint.setColor(i == pageIndex ? Color.WHITE : Color.GRAY);
            canvas.drawCircle(x + i * pointSpan, getHeight() / 2f, pointSize, paint);
        }
    }
}
