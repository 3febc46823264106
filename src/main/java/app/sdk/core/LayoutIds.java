/*
 * Exposes the notification carousel layout resource id as a constant.
 */
package app.sdk.core;

import com.torromex.flowsensesdk.R;

public final class LayoutIds {
    public static final int carouselLayout = R.layout.notification_carousel;
}
