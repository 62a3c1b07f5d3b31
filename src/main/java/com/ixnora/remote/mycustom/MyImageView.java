/*
 * ImageView that, on its first pre-draw pass, resizes itself to a 2:3 width-to-height box based on
 * the height layout gave it, then sets padding proportional to that box.
 */
package com.ixnora.remote.mycustom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

@SuppressLint("AppCompatCustomView")
public class MyImageView extends ImageView {

    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        getViewTreeObserver().addOnPreDrawListener(
            new ViewTreeObserver.OnPreDrawListener() {

                public boolean onPreDraw() {
                    // Removing the listener first makes the resize run once; otherwise each
                    // setLayoutParams would cause another layout and another resize.
                    getViewTreeObserver().removeOnPreDrawListener(this);
                    int height = getHeight();

                    // Integer math: a height of 300 gives width 200 and padding 7 left and right,
                    // 9 top, 13 bottom.
                    int w = height*2/3;
                    LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(w, height);
                    setLayoutParams(par);
                    setPadding(w/26,height/26-2,w/26,height/26+2);
                    // Returning false cancels the current draw so the next frame uses the new
                    // size.
                    return false;
                }
            });
    }
}
