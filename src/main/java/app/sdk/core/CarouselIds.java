/*
 * Exposes, as constants, the resource ids of the carousel's image, its previous and next buttons,
 * and its title and text views.
 */
package app.sdk.core;

import com.torromex.flowsensesdk.R;

public final class CarouselIds {
    public static final int imageId = R.id.carouselImage;
    public static final int previousButtonId = R.id.carouselPrevious;
    public static final int nextButtonId = R.id.carouselNext;
    public static final int titleId = R.id.carouselTitle;
    public static final int textId = R.id.carouselText;
}
