/*
 * Builds one in-app message as a PopupWindow over an Activity and reports to the message listener
 * when it can be shown. start stores the activity, builds the content view (a WebView page for
 * "html" messages, otherwise components from the content array stacked in a LinearLayout), wraps
 * it in a popup sized by message type and applies the background, then marks the renderer ready.
 * Every image load raises pendingDownloads, and each result arrives in onImageLoaded, which lowers
 * the count and calls showIfReady. onShow fires only when no component failed, nothing is pending
 * and start has finished; the listener then calls showMessage to place the popup. Any invalid
 * component sets the sticky hasError flag, which stops further building and keeps the message
 * hidden.
 */
package com.torromex.flowsensesdk.InAppMessages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.PopupWindowCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import com.sdk.core.LayoutIds;
import app.core.ResourceIds;
import app.core.SdkLog;
import com.sdk.core.ViewIds;
import app.payload.PushTokenValidator;
import app.tasks.ImageDownloadTask;
import app.tasks.ImageDownloader;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Message data and colour helpers come from InAppMessageStyle; implementing ImageLoadCallback lets
 * ImageDownloadTask hand its bitmaps back to onImageLoaded.
 */
public class InAppMessageRenderer extends InAppMessageStyle implements ImageLoadCallback {
    /**
     * Created in setupPopup; the close button, action buttons, clickable images and the JS bridge
     * all dismiss it, so their listeners assume setupPopup has already run.
     */
    private transient PopupWindow popupWindow;
    private transient InAppPagerAdapter carouselAdapter;
    /**
     * Set only by createCarousel, and updateDots dereferences it, so dots exist only for messages
     * that contain a carousel.
     */
    private transient LinearLayout dotsContainer;
    /**
     * Root view inflated by buildContent; setupPopup, applyBackground and onImageLoaded all work
     * on it, so buildContent must run first.
     */
    private transient View messageView;
    private Activity activity;

    /**
     * Side margin in pixels for text and buttons, computed as 30dp in start before any component
     * is built.
     */
    private int margin;
    /**
     * Starts at 0, so the first dot drawn by createCarousel is the highlighted one.
     */
    private int pageIndex = 0;
    private transient ProgressBar progressBar;
    /**
     * Gravity passed to showAtLocation; setupPopup sets it only for "top" and "bottom" messages,
     * and other types leave it at 0.
     */
    private int closeGravity;
    /**
     * Set when a rating component is added; buttons attach the rating payload only when this is
     * true.
     */
    private boolean hasRating = false;
    /**
     * Guards showIfReady so the listener's onShow fires at most once from that path.
     */
    private boolean isShowing = false;

    /**
     * Raised by loadImage for every image it starts and lowered by onImageLoaded, so showing waits
     * until it returns to zero.
     */
    private int pendingDownloads = 0;
    /**
     * Never reset once true: addComponents stops adding components and showIfReady refuses to
     * show.
     */
    private boolean hasError = false;
    /**
     * Base64 images call onImageLoaded synchronously while content is being built; this flag keeps
     * those calls from showing the message before start has built the popup.
     */
    private boolean isReady = false;

    /**
     * Last value from the rating bar; stays null until the user picks a star.
     */
    private transient Float rating;
    /**
     * The entry of the rating component's "stars" array that matches the chosen star, used by
     * buttons with send_rating.
     */
    private transient JsonObject ratingAction;

    /**
     * Full display size in pixels; requires activity to be set, so only usable after start begins.
     */
    private Point getScreenSize(){
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * Colours a pager dot: the current dot gets the theme colour (black when it does not parse),
     * other dots get the same RGB at about half alpha, and unhandled drawable types come back
     * unchanged.
     */
    private Drawable tintDrawable(Drawable drawable, boolean current){
        int overridePrimaryColor = parseColorOrDefault("FF000000", Color.BLACK);
        int primaryColor = parseColorOrDefault(getThemeColor(), overridePrimaryColor);
        // Keeps the RGB and forces alpha to 0x7F, so 0xFF3366CC becomes 0x7F3366CC.
        int color = (primaryColor & 0x00FFFFFF) | 0x7F000000;

        try {
            if (drawable instanceof ShapeDrawable) {
                ShapeDrawable shapeDrawable = (ShapeDrawable)drawable;
                Paint paint = shapeDrawable.getPaint();
                paint.setColor(current ? primaryColor : color);
                return shapeDrawable;
            } else if (drawable instanceof GradientDrawable) {
                GradientDrawable gradientDrawable = (GradientDrawable)drawable;
                gradientDrawable.setColor(current ? primaryColor : color);
                // Non-current gradient dots also get a 1px outline in the full-strength colour, so
                // a faded dot stays visible on a light background.
                if (!current){
                    gradientDrawable.setStroke(1, primaryColor);
                }
                return gradientDrawable;
            } else if (drawable instanceof ColorDrawable) {
                ColorDrawable colorDrawable = (ColorDrawable)drawable;
                colorDrawable.setColor(current ? primaryColor : color);
                return colorDrawable;
            }
        } catch(Exception e){
            e.printStackTrace();
            Log.e("TorromexSDK", "Could not change dots color");
        }

        return drawable;
    }

    /**
     * Builds a button from a "button" component and wires its click to dismiss the popup and
     * report an action map with id, text, deeplink, partnerTag and actions to InAppMessageManager.
     */
    private Button createActionButton(JsonObject component){
        String id = JsonAccessor.getStringOr(component, "id", "");
        String text = JsonAccessor.getStringOr(component, "text", "");
        String color = JsonAccessor.getStringOr(component, "color", "");
        String bgColor = JsonAccessor.getStringOr(component, "bgColor", "");
        String deeplink = JsonAccessor.getStringOr(component, "deeplink", "");
        float radius = JsonAccessor.getFloatOr(component, "radius", 20);
        String style = JsonAccessor.getStringOr(component, "style", "regular");
        String font = JsonAccessor.getStringOr(component, "font", null);
        String partnerTag = JsonAccessor.getStringOr(component, "partnerTag", null);
        final boolean sendRating = JsonAccessor.getBooleanOr(component, "send_rating", false);
        // Text failing PushTokenValidator marks the whole message as failed; the bare button
        // returned is still added to the layout, but the message will not show.
        if (!PushTokenValidator.isValid(text)) {
            hasError = true;
            return new Button(activity.getApplicationContext());
        }

        ArrayList<String> actions = new ArrayList<>();

        // A missing or unparsable "actions" value leaves the list empty rather than failing the
        // button.
        try {
            JsonElement payloadActions = component.get("actions");
            if (payloadActions != null) {
                Gson gson = new Gson();
                Type token = new TypeToken<ArrayList<String>>() {}.getType();

                actions = gson.fromJson(payloadActions, token);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPixels(40, activity.getApplicationContext()));
        // These are the params actually given to the button: full width, 40dp tall, with the side
        // margin on both sides.
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPixels(40, activity.getApplicationContext()));

        applyFullWeight(btnParams);
        btnParams.setMargins(margin, 0, margin, 0);
        containerParams.setMargins(margin, 0, margin, 0);

        // A final reference so the click listener can reach the parsed list.
        final ArrayList<String> capturedActions = actions;

        // Double-brace initialisation creates an anonymous HashMap subclass; this map is what the
        // listener receives, and rated clicks overwrite some of its entries.
        final HashMap<String, Object> map = new HashMap<String, Object>() {{
            put("id", id);
            put("text", text);
            put("deeplink", deeplink);
            put("partnerTag", partnerTag);
            put("actions", capturedActions);
        }};

        Button btn = createButton(activity, bgColor, text, color, radius);
        applyFont(btn, font, style);

        btn.setLayoutParams(containerParams);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Star-specific fields come from ratingAction, which the rating bar listener sets
                // when a star is chosen.
                String ratingDeeplink = JsonAccessor.getStringOr(ratingAction, "deeplink", null);
                String ratingPartnerTag = JsonAccessor.getStringOr(ratingAction, "partnerTag", null);
                ArrayList<String> ratingActions = new ArrayList<>();

                try {
                    JsonElement payloadActions = ratingAction.get("actions");
                    if (payloadActions != null) {
                        Gson gson = new Gson();
                        Type token = new TypeToken<ArrayList<String>>() {}.getType();

                        ratingActions = gson.fromJson(payloadActions, token);
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }

                // Star actions come first, then the button's own; star ["a"] and button ["b"] give
                // ["a", "b"].
                ratingActions.addAll(capturedActions);

                // The popup is dismissed before the action is reported, so a handler that opens
                // something new is not covered by the message.
                popupWindow.dismiss();

                // The rating payload is used only when the message has a rating bar and this
                // button asks for it; the chosen star's deeplink and partnerTag replace the
                // button's when present, and the rating goes along as the "rating" extra, which is
                // null if no star was picked.
                if (hasRating && sendRating) {
                    map.put("deeplink", !sendRating || ratingDeeplink == null ? deeplink : ratingDeeplink);
                    map.put("partnerTag", !sendRating || ratingPartnerTag == null ? partnerTag : ratingPartnerTag);
                    map.put("actions", ratingActions);

                    InAppMessageManager.handleActionWithExtras(activity, getMessageId(), map, new HashMap<String, Object>(){{
                        put("rating", rating);
                    }});
                }else {
                    InAppMessageManager.handleAction(activity, getMessageId(), map);
                }
            }
        });

        return btn;
    }

    /**
     * Builds an image from an "image" component whose url is either a web address or Base64 data;
     * with isCached it uses the bitmap preloadImages stored, otherwise it loads into this view.
     */
    private ImageView createImage(JsonObject component, boolean isCached) {
        final String url = JsonAccessor.getStringOr(component, "url", "");
        String scale = JsonAccessor.getStringOr(component, "scale", "");
        boolean clickable = JsonAccessor.getBooleanOr(component, "clickable", false);

        ImageView imageView = new ImageView(activity.getApplicationContext());

        // An invalid url fails the whole message; the empty ImageView is still returned and added.
        if (!PushTokenValidator.isValid(url)) {
            hasError = true;
            return imageView;
        }

        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        imageView.setLayoutParams(containerParams);

        // "full" stretches the image to the view bounds; anything else keeps the aspect ratio and
        // lets the height follow the width through adjustViewBounds.
        if (scale.equals("full")){
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        } else {
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setAdjustViewBounds(true);
        }

        if (isCached)
            imageView.setImageBitmap(imageCache.get(url));
        else
            loadImage(url, imageView);

        // The whole component becomes the action map for a clickable image; Gson reads JSON
        // numbers in such a map as Double.
        final HashMap<String, Object> map = (new Gson()).fromJson(component, new TypeToken<HashMap<String, Object>>(){}.getType());

        if (clickable){
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                    InAppMessageManager.handleAction(activity, getMessageId(), map);
                }
            });
        }

        return imageView;
    }

    /**
     * In "full" messages each weighted component shares the leftover height; other types keep
     * natural sizes.
     */
    private void applyFullWeight(LinearLayout.LayoutParams params){
        if (getMessageType().equals("full")) {
            params.weight = 1.0f;
        }
    }

    /**
     * Used for top and bottom banners: a white rounded background, with lower elevation for a top
     * banner (6) than a bottom one (40); any failure, such as the drawable not being a
     * GradientDrawable, is swallowed and the window keeps its defaults.
     */
    private void styleWindow(PopupWindow popupWindow, int messageGravity){
        try {
            GradientDrawable window = (GradientDrawable) AppCompatResources.getDrawable(activity.getApplicationContext(), ResourceIds.roundedRectangleResId);
            window.setColor(Color.WHITE);
            popupWindow.setBackgroundDrawable(window);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (messageGravity == (Gravity.TOP | Gravity.CENTER_HORIZONTAL))
                    popupWindow.setElevation(6f);
                else
                    popupWindow.setElevation(40f);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Bitmaps loaded without a target view, keyed by the url string passed to onImageLoaded;
     * createImage reads it when building with the picture cache.
     */
    private HashMap<String, Bitmap> imageCache = new HashMap<>();

    /**
     * Slides are an array of section arrays; every "image" section starts a load with no target
     * view, so results land in imageCache and the message waits for all slide images before it can
     * show.
     */
    private void preloadImages(JsonArray slides){
        for(int i = 0; i < slides.size(); i += 1){
            JsonArray sections = JsonAccessor.getArrayOrEmpty(slides.get(i));
            for(JsonElement sectionElement : sections){
                JsonObject section = JsonAccessor.getObjectOrEmpty(sectionElement);
                String type = JsonAccessor.getStringOr(section, "type", "");
                if (type.equals("image")) {
                    String url = JsonAccessor.getStringOr(section, "url", "");
                    loadImage(url, null);
                }
            }
        }
    }

    /**
     * A valid URL downloads asynchronously; anything else is decoded as Base64, dropping
     * everything up to the first comma so a data URI such as "data:image/png;base64,XYZ" decodes
     * only "XYZ".
     */
    private void loadImage(String url, View target) {
        if (URLUtil.isValidUrl(url)) {
            pendingDownloads += 1;
            // Shown while downloading; onImageLoaded hides it again.
            setProgressVisibility(View.VISIBLE);
            new ImageDownloadTask(this, target).execute(url);
        }else {
            try {
                String data = url;
                if (url != null && url.contains(",")){
                    data = url.substring(url.indexOf(",") + 1);
                }

                byte[] image = Base64.decode(data, Base64.DEFAULT);
                // Raised before the direct call so the decrement in onImageLoaded balances it.
                pendingDownloads += 1;
                onImageLoaded(target, BitmapFactory.decodeByteArray(image, 0, image.length), url);
            }catch (Exception e) {
                Log.e("TorromexSDK", "Image is not Base64 encoded");
                e.printStackTrace();
                // A decode failure fails the message without touching pendingDownloads, since no
                // callback will follow.
                hasError = true;
            }
        }
    }

    /**
     * Inflates the carousel layout, stores the slides for InAppPagerAdapter, preloads their images
     * and keeps the dot row in step with the selected page.
     */
    private View createCarousel(JsonObject component){
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        applyFullWeight(params);

        View inflatedView = activity.getLayoutInflater().inflate(LayoutIds.carouselLayout,null);
        inflatedView.setLayoutParams(params);

        JsonArray slides = JsonAccessor.getArray(component, "slides");

        setSlides(slides);
        preloadImages(slides);

        TorromexViewPager viewPager = inflatedView.findViewById(ViewIds.viewPager);
        viewPager.setFullScreen(getMessageType().equals("full"));
        dotsContainer = inflatedView.findViewById(ViewIds.dotsContainer);

        carouselAdapter = new InAppPagerAdapter(activity, this);

        viewPager.setAdapter(carouselAdapter);
        // Draws the first set of dots with page 0 current before the user swipes.
        updateDots(pageIndex++, activity.getApplicationContext());

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int index) {
            }

            @Override
            public void onPageSelected(int index) {
                updateDots(index, activity.getApplicationContext());
            }
        });

        return inflatedView;
    }

    /**
     * A fixed vertical gap of the given dp with zero width, used between components.
     */
    private Space createSpace(int height){
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( 0, dpToPixels(height, activity.getApplicationContext()));

        Space space = new Space(activity.getApplicationContext());
        space.setLayoutParams(params);

        return space;
    }

    /**
     * Only "html" uses the WebView layout; every other type, including unknown ones, builds native
     * components from the content array.
     */
    private void buildContent(){
        switch(getMessageType()){
            case "html":
                messageView = activity.getLayoutInflater().inflate(LayoutIds.htmlMessageLayout, null);
                setupWebView();
                break;
            default:
                messageView = activity.getLayoutInflater().inflate(LayoutIds.messageLayout, null);
                addContent(messageView, getInAppContent());
                break;
        }
    }

    /**
     * Rebuilds the whole dot row on each call, one dot per page; a position outside 0 to
     * pageCount-1 leaves every dot faded.
     */
    private void updateDots(int position, Context context){
        if (dotsContainer.getChildCount() > 0){
            dotsContainer.removeAllViews();
        }

        ImageView[] dots = new ImageView[getPageCount()];

        for (int i = 0; i < getPageCount(); i += 1) {
            dots[i] = new ImageView(context);
            dots[i].setImageDrawable(tintDrawable(ContextCompat.getDrawable(context, ResourceIds.pagerDotResId), i == position));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            params.setMargins(10, 0, 10, 0);

            dotsContainer.addView(dots[i], params);
        }
    }

    /**
     * Builds a rating bar from a "rating" component; "numStars" is required and must read as an
     * int, otherwise the message fails.
     */
    private RatingBar createRating(JsonObject component){
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                getMessageType().equals("full") ? 0 : LinearLayout.LayoutParams.WRAP_CONTENT);

        applyFullWeight(params);
        params.gravity = Gravity.CENTER;

        RatingBar ratingBar = new RatingBar(activity.getApplicationContext());

        JsonElement numStarsElement = component.get("numStars");
        if (numStarsElement == null){
            hasError = true;
            return ratingBar;
        }

        try {
            int numStars = numStarsElement.getAsInt();
            ratingBar.setNumStars(numStars);
            ratingBar.setMax(numStars);
        } catch(Exception e) {
            hasError = true;
            return ratingBar;
        }

        JsonArray stars = new JsonArray();
        try {
            Gson gson = new Gson();
            Type type = new TypeToken<JsonArray>(){}.getType();

            // An optional "stars" array holds one action object per star; a missing or bad value
            // leaves an empty array.
            stars = gson.fromJson(component.get("stars"), type);
        } catch (Exception e) {
           e.printStackTrace();
        }

        // Whole-star steps keep the reported rating an integer, which the index below relies on.
        ratingBar.setStepSize(1f);
        final JsonArray capturedStars = stars != null ? stars : new JsonArray();

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                rating = v;
                if (capturedStars.size() > 0){
                    try {
                        // Rating 3 selects stars[2]; an index outside the array is caught and the
                        // previous ratingAction stays.
                        ratingAction = capturedStars.get((int) v - 1).getAsJsonObject();
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        try {
            String strColor;
            if (component.has("color")){
                strColor = component.get("color").getAsString();
            }else{
                // Components without "color" use this default star colour.
                strColor = "#FFDF00";
            }

            LayerDrawable progressDrawable = (LayerDrawable) ratingBar.getProgressDrawable();
            // Tints layers 1 and 2 of the bar's layered progress drawable; layer 0 keeps its own
            // colour.
            progressDrawable.getDrawable(1).setColorFilter(parseColorOrDefault(strColor, Color.YELLOW), PorterDuff.Mode.SRC_ATOP);
            progressDrawable.getDrawable(2).setColorFilter(parseColorOrDefault(strColor, Color.YELLOW), PorterDuff.Mode.SRC_ATOP);
        } catch(Exception e){
            e.printStackTrace();
        }

        ratingBar.setLayoutParams(params);

        return ratingBar;
    }

    /**
     * Finds and tints the layout's progress bar and starts it hidden; a layout without one throws
     * here, the exception is caught, and setProgressVisibility then does nothing.
     */
    private void showProgress(){
        try {
            progressBar = messageView.findViewById(ViewIds.progressBar);

            Drawable drawable = progressBar.getIndeterminateDrawable().mutate();
            drawable.setColorFilter(Color.parseColor("#707070ff"), PorterDuff.Mode.SRC_IN);
            progressBar.setProgressDrawable(drawable);

            setProgressVisibility(View.INVISIBLE);
        }
        catch(Exception e){
            SdkLog.logByLevel(SdkLog.DEBUG, "This message has no progress bar");
        }
    }

    /**
     * Zero-sized, so it only takes up room in "full" messages, where its weight claims a share of
     * the free height.
     */
    private Space createEmptySpace(){

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
        Space emptySpace = new Space(activity.getApplicationContext());
        applyFullWeight(params);
        emptySpace.setLayoutParams(params);
        return emptySpace;
    }

    /**
     * Builds a TextView from a "text" component; size is passed to setTextSize, which reads it as
     * sp, and text failing PushTokenValidator fails the message.
     */
    private TextView createText(JsonObject component){
        String text = JsonAccessor.getStringOr(component, "text", "");
        String style = JsonAccessor.getStringOr(component, "style", "regular");
        String font = JsonAccessor.getStringOr(component, "font", null );
        int size = JsonAccessor.getIntOr(component, "size", 12);
        String color = JsonAccessor.getStringOr(component, "color", "#000000");
        String alignment = JsonAccessor.getStringOr(component, "alignment", "center");

        int horAlignment = Gravity.CENTER;
        int verAlignment = Gravity.CENTER_VERTICAL;
        int textAlignment = View.TEXT_ALIGNMENT_CENTER;

        // Matched as substrings, and "start" wins when both words appear; anything else stays
        // centred.
        if (alignment.contains("start")) {
            verAlignment = Gravity.START;
            textAlignment =  View.TEXT_ALIGNMENT_TEXT_START;
        } else if (alignment.contains("end")) {
            verAlignment = Gravity.END;
            textAlignment = View.TEXT_ALIGNMENT_TEXT_END;
        }

        TextView textView = new TextView(activity.getApplicationContext());

        if (!PushTokenValidator.isValid(text)) {
            hasError = true;
            return textView;
        }

        textView.setGravity(verAlignment | horAlignment);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        applyFullWeight(params);

        params.setMargins(margin, 0, margin, 0);
        textView.setLayoutParams(params);
        textView.setText(text);
        textView.setTextColor(parseColorOrDefault(color, Color.BLACK));
        applyFont(textView, font, style);

        textView.setTextSize(size);

        textView.setTextAlignment(textAlignment);

        return textView;
    }

    /**
     * Puts the background colour (white when it does not parse) on a rounded shape, falling back
     * to a plain colour if the resource is not a GradientDrawable.
     */
    private void applyBackground() {
        try {
            GradientDrawable background = (GradientDrawable) AppCompatResources.getDrawable(activity.getApplicationContext(), ResourceIds.roundedRectangleResId);
            background.setColor(parseColorOrDefault(getBackgroundColor(), Color.WHITE));
            messageView.setBackground(background);
        } catch (Exception e) {
            e.printStackTrace();
            messageView.setBackgroundColor(parseColorOrDefault(getBackgroundColor(), Color.WHITE));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Clipping to the outline keeps children inside the rounded corners from Lollipop on.
            messageView.setClipToOutline(true);
        }
        // A background image loads with messageView as target, so onImageLoaded takes its
        // messageView branch and scales the bitmap to cover the message.
        if (PushTokenValidator.isValid(getBackgroundImageUrl())) {
            loadImage(getBackgroundImageUrl(), messageView);
        }
    }

    /**
     * Does nothing unless the message is "html" and its URL passes PushTokenValidator; the page
     * loads with JavaScript on, a wide viewport and caching off, over a transparent background.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        if (getMessageType().equals("html") && PushTokenValidator.isValid(getHtmlUrl())) {
            WebView webView = messageView.findViewById(ViewIds.webView);
            WebSettings settings = webView.getSettings();

            settings.setJavaScriptEnabled(true);
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
            settings.setDisplayZoomControls(false);
            settings.setAppCacheEnabled(false);
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

            webView.setBackgroundColor(Color.TRANSPARENT);

            RelativeLayout.LayoutParams messageParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            webView.setLayoutParams(messageParams);

            webView.loadUrl(getHtmlUrl());

            // The bridge is exposed to page scripts as "torromex" from API 17 on, where only
            // @JavascriptInterface methods are reachable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
                FrameLayout thisLayout = null;
                webView.addJavascriptInterface(new JsBridge(activity, thisLayout, webView), "torromex");
            }

            final InAppMessageRenderer self = this;

            // onShow also fires from here each time a page finishes loading, independent of the
            // isShowing flag used by showIfReady.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    SdkLog.logByLevel(SdkLog.DEBUG, "Finished loading");
                    if (getListener() != null){
                        getListener().onShow(self);
                    }
                }
            });
        }
    }

    /**
     * Receives calls from page JavaScript; these arrive off the UI thread, so each method posts
     * its view work to the activity's UI thread.
     */
    class JsBridge {
        private Activity activity;
        private FrameLayout container;

        public JsBridge(Activity activity, FrameLayout container, final WebView webView) {
            this.activity = activity;
            this.container = container;
        }

        @JavascriptInterface
        public void postMessage(final String message) {
            SdkLog.logByLevel(SdkLog.DEBUG, message);

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Matching is by substring, so a message containing both markers both notifies
                    // onFinish and dismisses the popup.
                    if (message != null) {
                        if (message.contains("fsDismiss")) {
                            if (getListener() != null) {
                                getListener().onFinish();
                            }
                        }

                        if (message.contains("fsCloseMessage")) {
                            popupWindow.dismiss();
                        }
                    }
                }
            });
        }

        /**
         * Converts a CSS pixel height to device pixels with the display density: 200 at density
         * 2.5 gives 500 px. It acts only when the message type is not "html".
         */
        @JavascriptInterface
        public void resize(final float height) {
            if (!getMessageType().equals("html")) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        container.setLayoutParams(new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                (int) (height * activity.getResources().getDisplayMetrics().density)
                        ));
                    }
                });

            }
        }
    }

    /**
     * Wraps messageView in a RelativeLayout and creates the popup for its type, then styles and
     * wires the close button.
     */
    private void setupPopup() {
        Point size = getScreenSize();

        final RelativeLayout container = new RelativeLayout(activity.getApplicationContext());
        container.setClipChildren(false);
        container.setClipToPadding(false);

        int width, height;

        // Top and bottom banners span the screen width with wrapped height.
        if (getMessageType().equals("top") || getMessageType().equals("bottom")) {
            height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            width = RelativeLayout.LayoutParams.MATCH_PARENT;

            ViewGroup.LayoutParams messageParams = new ViewGroup.LayoutParams(width, height);
            messageView.setLayoutParams(messageParams);

            int messageGravity = getMessageType().equals("top")
                    ? Gravity.TOP | Gravity.CENTER_HORIZONTAL
                    : Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            closeGravity = messageGravity;

            // Width is the screen width in pixels; height stays WRAP_CONTENT.
            popupWindow = new PopupWindow(container, size.x, height);

            styleWindow(popupWindow, messageGravity);
        } else if (getMessageType().equals("html")) {
            // HTML messages cover the full screen, and the transparent container lets the page
            // draw its own background.
            popupWindow = new PopupWindow(container, size.x, size.y);
            container.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } else {
            height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            // Other types are centred dialogs at 85% of screen width, so a 1080 px screen gives
            // 918 px.
            width = (int)(0.85 * size.x);

            // "full" uses the whole screen and makes the inner content layout fill it, so weighted
            // components spread over the height.
            if (getMessageType().equals("full")) {
                width = size.x;
                height = size.y;

                FrameLayout.LayoutParams messageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                messageParams.gravity = Gravity.CENTER;
                messageView.findViewById(ViewIds.contentLayout).setLayoutParams(messageParams);
            }


            ViewGroup.LayoutParams messageParams = new ViewGroup.LayoutParams(width, height);
            messageView.setLayoutParams(messageParams);

            // The popup fills the window, and the screen-sized container centres the message
            // inside it.
            popupWindow = new PopupWindow(
                    container,
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);

            container.setLayoutParams(new RelativeLayout.LayoutParams(size.x, size.y));
            container.setGravity(Gravity.CENTER);
            // Touches outside the message are not treated as outside touches, so the popup stays
            // until a button closes it.
            popupWindow.setOutsideTouchable(false);
        }

        popupWindow.setTouchable(true);

        container.addView(messageView);

        // Attached-dialog window type, so the popup belongs to the activity's window.
        PopupWindowCompat.setWindowLayoutType(popupWindow, WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG);

        try {
            Button closeBtn = messageView.findViewById(ViewIds.closeButton);

            String overrideColor = "FF000000";
            int color = parseColorOrDefault(overrideColor, Color.BLACK);

            // The close icon takes the theme colour, falling back to black.
            closeBtn.setBackground(AppCompatResources.getDrawable(activity.getApplicationContext(), ResourceIds.closeButtonResId));
            DrawableCompat.setTint(closeBtn.getBackground(), parseColorOrDefault(getThemeColor(), color));

            int btnSize = dpToPixels(35, activity.getApplicationContext());

            FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(btnSize, btnSize);
            // "left" puts the 35dp button in the top-start corner; any other value uses top-end,
            // each with a 5dp margin.
            closeParams.gravity = getCloseButtonPosition().equals("left") ? Gravity.TOP | Gravity.START : Gravity.TOP | Gravity.END;
            int btnMargin = dpToPixels(5, activity.getApplicationContext());
            closeParams.setMargins(btnMargin, btnMargin, btnMargin, btnMargin);

            closeBtn.setLayoutParams(closeParams);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("TorromexSDK", "Could not change close button color");
        }

        // HTML messages have no native close handler; the page closes through the JS bridge.
        if (!getMessageType().equals("html")){
            Button closeBtn = messageView.findViewById(ViewIds.closeButton);

            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popupWindow.dismiss();
                    if (getListener() != null) {
                        getListener().onFinish();
                    }
                }
            });
        }
    }

    /**
     * Checks run in order: a component error blocks the message for good, an active show blocks
     * repeats, and pending images or an unfinished start defer until a later call.
     */
    private void showIfReady(){
        if (hasError){
            SdkLog.logByLevel(SdkLog.DEBUG, "There was a component error, in-app message will not be shown.");
            return;
        }

        if (isShowing){
            SdkLog.logByLevel(SdkLog.DEBUG, "Is already showing message");
            return;
        }

        // With two downloads pending this returns twice more, once after each callback, and shows
        // only after the second.
        if (pendingDownloads > 0 || !isReady) {
            SdkLog.logByLevel(SdkLog.DEBUG, "Has not finished downloading all resources");
            return;
        }

        isShowing = true;

        if (getListener() != null){
            getListener().onShow(this);
        }
    }

    /**
     * A no-op when the layout has no progress bar.
     */
    void setProgressVisibility(int visibility) {
        if (progressBar != null) progressBar.setVisibility(visibility);
    }

    protected void addContent(View view, JsonArray content) {
        addComponents(view, content, false);
    }

    /**
     * Adds each component to the content layout with spacing: a 15dp gap before a first component
     * that is not an image or carousel, 10dp between components, and 15dp after the last unless it
     * is an image or carousel. For [image, text] that gives image, 10dp, text, 15dp.
     */
    protected void addComponents(View view, JsonArray content, boolean usePictureCache) {
        showProgress();
        LinearLayout readableLayout = view.findViewById(ViewIds.contentLayout);

        int counter = 1;
        for(JsonElement sectionElement : content){
            // Components already added stay in the layout, but nothing after the first error is
            // built.
            if (hasError){ break; }

            JsonObject section = JsonAccessor.getObjectOrEmpty(sectionElement);
            String type = JsonAccessor.getStringOr(section, "type", "");
            // A type failing PushTokenValidator fails the message; an unlisted type adds no view
            // but still gets spacing.
            if (!PushTokenValidator.isValid(type)) {
                hasError = true;
                break;
            }

            View inflatedView = null;
            switch (type) {
                case "image": {
                    inflatedView = createImage(section, usePictureCache);
                    readableLayout.addView(inflatedView);
                    break;
                }
                case "carousel": {
                    inflatedView = createCarousel(section);
                    readableLayout.addView(inflatedView);
                    break;
                }
                default: {
                    if (counter == 1) {
                        readableLayout.addView(createSpace(15));
                    }
                    switch (type) {
                        case "text": {
                            inflatedView = createText(section);
                            readableLayout.addView(inflatedView);
                            break;
                        }
                        case "rating": {
                            hasRating = true;
                            inflatedView = createRating(section);
                            readableLayout.addView(inflatedView);
                            break;
                        }
                        case "button": {
                            inflatedView = createActionButton(section);
                            readableLayout.addView(inflatedView);
                            break;
                        }
                        case "space": {
                            inflatedView = createEmptySpace();
                            readableLayout.addView(inflatedView);
                            break;
                        }
                    }
                }
            }

            if (counter < content.size()){
                Space space = createSpace(10);
                readableLayout.addView(space);
            } else if (counter == content.size() && !type.equals("image") && !type.equals("carousel")){
                Space space = createSpace(15);
                readableLayout.addView(space);
            }

            counter++;
        }
    }

    /**
     * "bold" and "italic" in style pick the typeface style; a font name is loaded from assets with
     * ".ttf" appended when missing, so "Roboto" loads "Roboto.ttf". Without a font, or when
     * loading fails, the current typeface just gets the style.
     */
    protected void applyFont(View view, String fontName, String style) {
        int textStyle = Typeface.NORMAL;

        if (style.contains("bold") && style.contains("italic")) {
            textStyle = Typeface.BOLD_ITALIC;
        } else if (style.contains("bold")) {
            textStyle = Typeface.BOLD;
        } else if (style.contains("italic")) {
            textStyle = Typeface.ITALIC;
        }

        if (PushTokenValidator.isValid(fontName)) {
            try {
                if (!fontName.contains(".ttf")) {
                    fontName = fontName + ".ttf";
                }
                Typeface font = Typeface.createFromAsset(activity.getApplicationContext().getAssets(), fontName);

                if (view instanceof Button) {
                    Button buttonView = (Button) view;
                    buttonView.setTypeface(font, textStyle);
                } else if (view instanceof TextView) {
                    TextView textView = (TextView) view;
                    textView.setTypeface(font, textStyle);
                }

                // A loaded font returns early, skipping the style-only fallback below.
                return;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("TorromexSDK", "Could not set font");
            }
        }

        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            textView.setTypeface(textView.getTypeface(), textStyle);
        }
    }

    /**
     * Called for every image load, with a null view for preloaded slides; a null bitmap or invalid
     * name fails the message but the count is still lowered, and every call ends in showIfReady.
     */
    @Override
    public void onImageLoaded(final View view, final Bitmap image, final String name) {
        if (image == null || !PushTokenValidator.isValid(name)){
            hasError = true;
        }

        // Balances the increment made in loadImage for this image.
        pendingDownloads -= 1;

        try {
            setProgressVisibility(View.INVISIBLE);

            if (view instanceof ImageView) {
                ((ImageView) view).setImageBitmap(image);
            } else if (view == messageView) {
                ViewTreeObserver messageObserver = messageView.getViewTreeObserver();

                // Scaling waits for layout because the message's size is unknown until then.
                if (messageObserver.isAlive()) {
                    // Once laid out, scale the image to cover the message and clip it to rounded corners
                    messageObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            int imageHeight = image.getHeight();
                            int imageWidth = image.getWidth();
                            // Fits the width first, then grows to cover the height: a 1000x600
                            // message with a 500x200 image gives 1000x400, which is too short, so
                            // it becomes 1500x600.
                            int imageFinalHeight = (int) (((float) messageView.getWidth() / (float) imageWidth) * (float) imageHeight);
                            int imageFinalWidth = messageView.getWidth();

                            if (imageFinalHeight < messageView.getHeight()){
                                imageFinalWidth = imageFinalWidth * messageView.getHeight() / imageFinalHeight;
                                imageFinalHeight = messageView.getHeight();
                            }

                            Bitmap scaledImage = Bitmap.createScaledBitmap(image, imageFinalWidth, imageFinalHeight, false);
                            Bitmap roundedImage = Bitmap.createBitmap(messageView.getWidth(), messageView.getHeight(), Bitmap.Config.ARGB_8888);

                            Canvas canvas = new Canvas(roundedImage);
                            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                            paint.setColor(Color.BLACK);

                            RectF rectF = new RectF(0, 0, messageView.getWidth(), messageView.getHeight());
                            float radius = dpToPixels(10, activity.getApplicationContext());

                            // Draws the rounded rectangle with a 10dp corner radius as a mask.
                            canvas.drawRoundRect(rectF, radius, radius, paint);
                            // SRC_IN keeps image pixels only where the mask was drawn; the scaled
                            // image is drawn from the top-left, so extra width or height is
                            // cropped on the right or bottom.
                            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                            canvas.drawBitmap(scaledImage, 0, 0, paint);

                            messageView.setBackground(new BitmapDrawable(activity.getApplicationContext().getResources(), roundedImage));
                            // Removes the listener after one use so later layouts don't rebuild
                            // the bitmap.
                            messageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    });
                }
            } else if (name != null) {
                // Images with no target go to the cache under their url.
                imageCache.put(name, image);
            }
        } catch (Exception e) {
            Log.e("TorromexSDK", "Could not show message image");
            e.printStackTrace();
        }

        showIfReady();
    }

    /**
     * Order matters: the activity and margin must exist before buildContent, setupPopup needs
     * messageView, and isReady is set only after the popup and background are in place.
     */
    public void start(final Activity context){
        this.activity = context;
        margin = dpToPixels(30, activity.getApplicationContext());

        // Enabled before inflating so vector drawables in the layouts and resources can load.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        // Installed before any download starts.
        ImageDownloader.installHttpCache(activity.getApplicationContext());

        buildContent();
        setupPopup();
        applyBackground();

        isReady = true;

        showIfReady();
    }

    /**
     * Shows the built popup over the current activity. The message listener calls it from onShow.
     */
    public void showMessage(){
        // Requires start to have built the popup; it is placed at closeGravity relative to the
        // activity's decor view with no offset.
        popupWindow.showAtLocation(activity.getWindow().getDecorView(), closeGravity, 0, 0);
    }

}
