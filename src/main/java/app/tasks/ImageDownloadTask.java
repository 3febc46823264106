/*
 * Loads a bitmap from the first string passed to execute(), which may be a URL or Base64 data. On
 * the main thread it hands the bitmap, the target view and that string to the callback. The
 * callback runs even when loading failed and the bitmap is null.
 */
package app.tasks;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;

import app.core.SdkLog;
import com.torromex.flowsensesdk.InAppMessages.ImageLoadCallback;

public class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {
    private ImageLoadCallback callback;
    private String imgUrl;
    private View view;

    public ImageDownloadTask(ImageLoadCallback callback, View view){
        this.callback = callback;
        this.view = view;
    }

    @Override
    protected Bitmap doInBackground(String... url) {
        // Kept in a field so onPostExecute can return the source string along with the bitmap.
        imgUrl = url[0];
        return ImageDownloader.loadBitmap(url[0], false);
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        SdkLog.logByLevel(SdkLog.DEBUG, "Downloaded image successfully");
        super.onPostExecute(result);
        callback.onImageLoaded(view, result, this.imgUrl);
    }
}
