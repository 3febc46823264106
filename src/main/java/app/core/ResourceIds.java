/*
 * Integer constants for drawable and view resources: four are fixed literal ids and four are read
 * from the library's generated R.drawable table; the class holds no state or logic.
 */
package app.core;

import com.torromex.flowsensesdk.R;

public final class ResourceIds {
    public static final int actionButtonIconId = 2131230862;
    public static final int captionId = 2131230864;
    public static final int contentId = 2131230868;
    public static final int buttonId = 2131230869;
    public static final int defaultSmallIconResId = R.drawable.default_small_icon;
    public static final int roundedRectangleResId = R.drawable.rounded_rectangle;
    public static final int pagerDotResId = R.drawable.pager_dot;
    public static final int closeButtonResId = R.drawable.close_button;
}
