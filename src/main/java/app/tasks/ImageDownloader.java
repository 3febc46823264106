package app.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.HttpResponseCache;
import android.util.Base64;
import android.util.Log;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CacheResponse;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Download and cache util class.
 */
public class ImageDownloader {
    /**
     * Install an HttpResponseCache to cache HTTP requests.
     *
     * @param context the application context
     */
    public static void installHttpCache(Context context) {
        try {
            // The cache holds 10 * 1024 * 1024 = 10,485,760 bytes under cacheDir/http. If install
            // fails, getInstalled later returns null and cacheOnly loads return null.
            HttpResponseCache.install(new File(context.getCacheDir(), "http"), 10 * 1024 * 1024);
        } catch (IOException ignored) {
            // ignored
        }
    }

    /**
     * Load a bitmap from the specified url. If the url is not a valid URL,
     * it is first decoded as Base64 image data.
     * <p/>
     * If cacheOnly is true, this method will not peform any network operations
     * and only reads the response from the installed HTTP cache.
     *
     * @param url       the url or Base64 data to load the image from
     * @param cacheOnly true if this method should not perform network operations
     * @return the decoded Bitmap, or <code>null</code> if the image is not
     *         cached and cacheOnly is true or an error occurred while
     *         attempting to load the image from the network or cache
     */
    public static Bitmap loadBitmap(String url, boolean cacheOnly) {
        // Input that is not a valid URL is first decoded as Base64. If decoding throws, execution
        // falls through to the URL path, where a malformed URL returns null. If decodeByteArray
        // cannot read the bytes, its null is returned directly.
        if(!URLUtil.isValidUrl(url)){
            try {
                // Drops any header text before the first comma, as in data-URI style strings.
                if(url !=null && url.contains(",")){
                    url = url.substring(url.indexOf(","));
                }
                byte[] decodedImage = Base64.decode(url, Base64.DEFAULT);
                return BitmapFactory.decodeByteArray(decodedImage, 0, decodedImage.length);
            }catch (Exception e){
                Log.e("ExampleKit", "Image is not Base64 encoded");
                e.printStackTrace();
            }
        }

        InputStream in = null;
        InputStream input = null;
        try {
            URL urlConnection = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) urlConnection
                    .openConnection();


            // Enable HTTP Response Caching
            connection.setUseCaches(true);
            // max-stale of 60 * 60 * 72 = 259,200 seconds lets the cache serve a response up to 72
            // hours after it expires.
            connection.addRequestProperty("Cache-Control", "max-stale="
                    + (60 * 60 * 72));
            connection.setDoInput(true);

            if (!cacheOnly) {
                // Grab the original bitmap
                connection.connect();
                in = connection.getInputStream();
            } else {
                // Check if Response is in Cache
                connection.setRequestProperty("Cache-Control",
                        "only-if-cached");
                // Reads the body straight from the installed cache. If no cache was installed, in
                // stays null and null is returned.
                HttpResponseCache cache = HttpResponseCache.getInstalled();
                if (cache != null) {
                    CacheResponse response = cache.get(new URI(url), "GET",
                            connection.getRequestProperties());
                    if (response != null)
                        in = response.getBody();
                }
            }
            // Might have not been in Cache
            if (in == null) {
                if (in != null)
                    in.close();
                return null;
            }

            // The decoder may call skip. The wrapper keeps skip from stopping short on streams
            // that report 0 bytes skipped before the end.
            input = new FullSkipInputStream(in);

            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 1 decodes the image at full resolution.
            options.inSampleSize = 1;

            return BitmapFactory.decodeStream(input,
                    null, options);
        } catch (IOException e) {
            return null;
        } catch (URISyntaxException e) {
            return null;
        } catch (Exception e) {
            return null;
        } finally {

            // input wraps in, so closing input below closes in a second time.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Skips the requested number of bytes, reading a single byte whenever
    // the wrapped stream skips none, until the end of the stream.
    private static class FullSkipInputStream extends FilterInputStream {
        FullSkipInputStream(InputStream in) {
            super(in);
        }

        @Override
        public long skip(long n) throws IOException {
            // m can be less than n only when the end of the stream is reached. For n <= 0 the
            // method returns 0.
            long m = 0L;
            while (m < n) {
                long _m = in.skip(n - m);
                if (_m == 0L) {
                    if (read() < 0) {
                        break;
                    }
                    _m = 1L;
                }
                m += _m;
            }
            return m;
        }

    }

    /**
     * The bitmap is discarded. Only the side effect of the request remains, which the installed
     * cache may keep.
     */
    public static void loadBitmapFromUrl(String imageUrl){
        loadBitmap(imageUrl, false);
    }
}
