/*
 * Holds the view ids looked up inside inflated in-app message layouts: content area, close button,
 * progress bar, web view, pager and dot row.
 */
package com.sdk.core;

import com.torromex.flowsensesdk.R;

public final class ViewIds {
    public static final int contentLayout = R.id.contentLayout;
    public static final int closeButton = R.id.closeButton;
    public static final int progressBar = R.id.progressBar;
    public static final int webView = R.id.webView;
    public static final int viewPager = R.id.viewPager;
    public static final int dotsContainer = R.id.dotsContainer;
}
