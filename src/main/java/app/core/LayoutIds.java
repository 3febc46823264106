/*
 * Exposes the in-app carousel page layout resource id as a constant.
 */
package app.core;

import com.torromex.flowsensesdk.R;

public final class LayoutIds {
    public static final int inAppMessage = R.layout.in_app_carousel_page;
}
