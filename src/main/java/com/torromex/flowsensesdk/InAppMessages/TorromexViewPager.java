package com.torromex.flowsensesdk.InAppMessages;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Pager whose height follows its tallest page unless full screen is set; in full-screen mode the
 * parent's height spec passes through unchanged.
 */
public class TorromexViewPager extends ViewPager {

    /**
     * Only ever grows and is never reset, so the pager keeps the tallest height seen on any pass
     * and does not shrink.
     */
    private int maxChildHeight = 0;
    private boolean fullScreen = false;

    @SuppressWarnings("WeakerAccess")
    public TorromexViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {

        // Calculate the highest child
        if (!fullScreen) {
            for (int n = 0; n < this.getChildCount(); n++) {
                View view = this.getChildAt(n);

                // UNSPECIFIED height lets each page report its natural height rather than the
                // pager's.
                view.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                int h = view.getMeasuredHeight();

                // Update max height
                if (h > maxChildHeight) {
                    maxChildHeight = h;
                }
            }

            // Force the height of the highest child
            if (maxChildHeight != 0) {
                heightSpec = View.MeasureSpec.makeMeasureSpec(maxChildHeight, View.MeasureSpec.EXACTLY);
            }
        }

        // Use original measurement
        super.onMeasure(widthSpec, heightSpec);
    }

    // Allow full screen height measurement

    /**
     * Tells this instance that it's going to be full screen, avoiding the `maxChildHeight` measurement path.
     *
     * @param fullScreen {@code true} to enable the feature
     */
    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }
}
