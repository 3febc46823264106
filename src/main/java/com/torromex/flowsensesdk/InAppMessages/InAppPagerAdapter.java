package com.torromex.flowsensesdk.InAppMessages;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.core.LayoutIds;
import app.core.ResourceIds;

import f.g.d.h_2;

/**
 * Each page is inflated fresh and filled from the content entry at its position. The page view
 * itself is the key object for that position.
 */
public class InAppPagerAdapter extends e.v.a.a {

    private final Context context;
    private final InAppMessageRenderer messages;
    LayoutInflater inflater;

    public InAppPagerAdapter(Context context, InAppMessageRenderer messages) {
        this.context = context;
        this.messages = messages;
    }

    @Override
    public int d() {
        return messages.getPageCount();
    }

    @Override
    public boolean h(View view, Object object) {
        // The cast requires the root of the inflated layout to be a LinearLayout.
        return view == ((LinearLayout) object);
    }

    @Override
    public int e(Object object) {
        // POSITION_NONE: pages are recreated whenever the data set changes
        return -2;
    }

    private void makeBackgroundTransparent(View v) {
        try {
            // If the resource is not a GradientDrawable, the catch falls back to a plain
            // transparent color.
            GradientDrawable gdDefault = (GradientDrawable) e.a.k.a.a.d(context.getApplicationContext(), ResourceIds.titleResId);
            gdDefault.setColor(Color.TRANSPARENT);
            v.setBackground(gdDefault);
        } catch (Exception e) {
            e.printStackTrace();
            v.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public Object g(ViewGroup container, int i) {
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The page is not attached here. It is added once below and removed again in a().
        View page = inflater.inflate(LayoutIds.inAppMessage, container, false);
        page.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        makeBackgroundTransparent(page);

        final h_2 inAppContent = JsonAccessor.getArrayOrEmpty(this.messages.getContent().B(i));
        messages.addComponents(page, inAppContent, true);

        container.addView(page);
        page.invalidate();
        page.postInvalidate();

        return page;
    }

    @Override
    public void a(ViewGroup container, int position, Object object) {
        container.removeView((LinearLayout) object);
    }
}
