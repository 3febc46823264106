/*
 * Holds the layout resource ids inflated to render standard, HTML and carousel in-app messages.
 */
package com.sdk.core;

import com.torromex.flowsensesdk.R;

public final class LayoutIds {
    public static final int messageLayout = R.layout.in_app_message;
    public static final int htmlMessageLayout = R.layout.in_app_html_message;
    public static final int carouselLayout = R.layout.in_app_carousel;
}
