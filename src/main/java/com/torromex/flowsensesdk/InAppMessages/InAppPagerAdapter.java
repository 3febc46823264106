/*
 * Supplies the pages of a ViewPager for a multi-slide in-app message, taking the page count and
 * slide data from an InAppMessageRenderer. Each page is inflated from one layout, given a
 * transparent background and filled by the renderer with the components of its slide. The page
 * view itself is the key object that isViewFromObject and destroyItem receive back from the pager.
 */
package com.torromex.flowsensesdk.InAppMessages;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.viewpager.widget.PagerAdapter;

import app.core.LayoutIds;
import app.core.ResourceIds;

import com.google.gson.JsonArray;

public class InAppPagerAdapter extends PagerAdapter {

    private final Context context;
    private final InAppMessageRenderer renderer;
    LayoutInflater inflater;

    public InAppPagerAdapter(Context context, InAppMessageRenderer renderer) {
        this.context = context;
        this.renderer = renderer;
    }

    @Override
    public int getCount() {
        return renderer.getPageCount();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key is the page returned by instantiateItem, so the inflated layout's root must be a
        // LinearLayout, or this cast and the one in destroyItem fail.
        return view == ((LinearLayout) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // Pages are recreated whenever the data set changes
        return POSITION_NONE;
    }

    private void makeBackgroundTransparent(View v) {
        // Reuses the rounded-rectangle shape with a transparent fill. If the resource is missing
        // or is not a GradientDrawable, the cast or setColor throws, and the view falls back to a
        // plain transparent color.
        try {
            GradientDrawable gdDefault = (GradientDrawable) AppCompatResources.getDrawable(context.getApplicationContext(), ResourceIds.roundedRectangleResId);
            gdDefault.setColor(Color.TRANSPARENT);
            v.setBackground(gdDefault);
        } catch (Exception e) {
            e.printStackTrace();
            v.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int i) {
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The page is not attached here. It is added once below and removed again in destroyItem().
        View page = inflater.inflate(LayoutIds.inAppMessage, container, false);
        page.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        makeBackgroundTransparent(page);

        // Slide i is converted to a JsonArray through JsonAccessor, and its components are added
        // to the page before the page is attached.
        final JsonArray inAppContent = JsonAccessor.getArrayOrEmpty(this.renderer.getSlides().get(i));
        renderer.addComponents(page, inAppContent, true);

        container.addView(page);
        page.invalidate();
        page.postInvalidate();

        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((LinearLayout) object);
    }
}
