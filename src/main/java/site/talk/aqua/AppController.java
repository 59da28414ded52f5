/*
 * Application subclass holding process-wide state: its own instance for static access, one Volley
 * queue, one image loader with a byte-sized memory cache, and the separators used to split server
 * responses. Label and code lists come from string-array resources looked up by name. An optional
 * leading unspecified entry is added to both, so labels and codes keep the same indexes. It also
 * makes random alphanumeric strings and reformats server timestamps for display.
 */
package site.talk.aqua;

import android.app.Application;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 共通データ: 区切り文字、最初の接続先、地域・年齢の一覧、通信キュー、画像ローダー。
 */
public class AppController extends Application {

    /**
     * Set in onCreate, which the platform runs before any activity of the app, so getInstance
     * returns null only before that.
     */
    private static AppController mInstance;
    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;

    public String Common_First_Access_Url;
    public String Common_Separate_Value;
    public String Common_Separate_Line;

    private static final String RANDOM_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        Common_First_Access_Url = getString(R.string.first_access_url);
        // The separators are set here as well as by activities, so they are ready even for code
        // that never calls GlobalsAllInit itself.
        GlobalsAllInit();
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    //通信キュー: アプリで一つ(画面ごとに作ると止まらないスレッドが溜まる)
    public synchronized RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(this);
        }
        return mRequestQueue;
    }

    public ImageLoader getImageLoader() {
        if (mImageLoader == null) {
            // The limit is 4 * 1024 * 1024 = 4194304 bytes, counted per bitmap by getByteCount, so
            // least recently used bitmaps are evicted once the total exceeds it.
            final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };
            // Keys are image URLs, and both cache callbacks go to the same LruCache instance.
            mImageLoader = new ImageLoader(getRequestQueue(), new ImageLoader.ImageCache() {
                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return mImageLoader;
    }

    //共通値の初期化(接続先は設定のまま)
    public void GlobalsAllInit() {
        // Activities split a response into lines on Common_Separate_Line and each line into fields
        // on this value.
        Common_Separate_Value = "<>";
        Common_Separate_Line = "<n>";
    }

    public static String getRandomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        // Each character is drawn independently from the 62 letters and digits; length 0 gives an
        // empty string.
        for (int i = 0; i < length; i++) {
            sb.append(RANDOM_CHARS.charAt(RANDOM.nextInt(RANDOM_CHARS.length())));
        }
        return sb.toString();
    }

    //yyyy-MM-dd HH:mm:ss → 表示用
    public String changeDateFormat(String date) throws ParseException {
        return formatDate(date, "yyyy-MM-dd HH:mm:ss");
    }

    //yyyyMMddHHmmss → 表示用
    public String changeDateFormat2(String date) throws ParseException {
        return formatDate(date, "yyyyMMddHHmmss");
    }

    private String formatDate(String date, String pattern) throws ParseException {
        SimpleDateFormat in = new SimpleDateFormat(pattern, Locale.JAPAN);
        // Strict parsing makes an out-of-range field such as month 13 throw ParseException instead
        // of rolling over; the output keeps minutes and drops seconds.
        in.setLenient(false);
        return new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.JAPAN).format(in.parse(date));
    }

    public String[] GlobalsGetArea(boolean unspecified) {
        return list("area_label", unspecified, "指定なし");
    }

    public String[] GlobalsGetAreaCode(boolean unspecified) {
        return list("area_code", unspecified, "");
    }

    public String[] GlobalsGetCity(String areaCode, boolean unspecified) {
        // City resources are kept per area; e.g. area code "13" reads city_label_13 and
        // city_code_13.
        return list("city_label_" + areaCode, unspecified, "指定なし");
    }

    public String[] GlobalsGetCityCode(String areaCode, boolean unspecified) {
        return list("city_code_" + areaCode, unspecified, "");
    }

    public String[] GlobalsGetAge(boolean unspecified) {
        return list("age_label", unspecified, "指定なし");
    }

    public String[] GlobalsGetAgeCode(boolean unspecified) {
        return list("age_code", unspecified, "");
    }

    //res/values/arrays.xml の一覧。unspecified なら先頭に「指定なし」(コードは空)を置く
    private String[] list(String name, boolean unspecified, String first) {
        // getIdentifier returns 0 for a name with no array, which yields an empty list rather than
        // an exception.
        int id = getResources().getIdentifier(name, "array", getPackageName());
        String[] values = id == 0 ? new String[0] : getResources().getStringArray(id);
        if (!unspecified) {
            return values;
        }
        // E.g. three entries with unspecified=true give four, the first being "" for codes or the
        // unspecified label for labels.
        String[] all = new String[values.length + 1];
        all[0] = first;
        System.arraycopy(values, 0, all, 1, values.length);
        return all;
    }
}
