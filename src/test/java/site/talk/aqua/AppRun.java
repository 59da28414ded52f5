package site.talk.aqua;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import com.android.vending.billing.StoreStandIn;

import server.SiteServer;

/**
 * Runs the app as a user does under Robolectric: the server replacement in-process, the app's
 * first access pointed at it, screens opened as the app starts them.
 */
public class AppRun extends ExternalResource {

    /** A reply the app can't decrypt, as a server's error page is (for SiteServer.replyOnce). */
    public static final String ERROR_PAGE = "<html><body>error</body></html>";

    private final int port;
    public SiteServer server;
    public Application app;
    public StoreStandIn store;

    public AppRun() {
        this(0);
    }

    /** Port 0 takes any free port and points the app's first access at it. */
    public AppRun(int port) {
        this.port = port;
    }

    @Override
    protected void before() {
        server = new SiteServer(port);
        server.start();
        // the device trusts the site's certificate
        try {
            SSLContext.setDefault(SiteServer.tls());
            HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getDefault().getSocketFactory());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        app = RuntimeEnvironment.getApplication();
        // a device has an id; Robolectric's has none
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // the device's store, bound by IabHelper: the products the server sells, at their prices
        Map<String, String> catalogue = new LinkedHashMap<>();
        for (int yen : new int[]{1200, 2400, 3600, 4800, 6000, 9800, 11800, 14800, 19800, 29800, 42800}) {
            catalogue.put("ptadd_" + yen, String.format(Locale.JAPAN, "¥%,d", yen));
        }
        store = new StoreStandIn(app, catalogue);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
        if (port == 0) {
            ((AppController) app).Common_First_Access_Url = "https://127.0.0.1:" + server.port() + "/1.php";
        }
    }

    @Override
    protected void after() {
        server.stop();
        // the app's calls still under way fail now, and are answered in this test, not the next
        settle();
    }

    /** Runs the main looper until the condition holds (the app's network work is on other threads). */
    public void until(BooleanSupplier condition) {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /** Lets the app's pending work run for a moment. */
    public void settle() {
        long end = System.currentTimeMillis() + 700;
        until(() -> System.currentTimeMillis() > end);
    }

    public StartActivity start() {
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    /** Opens the next screen the app starts. */
    public Activity next() {
        return open(nextIntent());
    }

    /** Opens the next screen of this class the app starts, passing over others. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T next(Class<T> screen) {
        while (true) {
            Intent intent = nextIntent();
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) {
                return (T) open(intent);
            }
        }
    }

    /** The intent of the next screen the app starts, without opening it. */
    public Intent nextIntent() {
        until(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    @SuppressWarnings("unchecked")
    public Activity open(Intent intent) {
        try {
            Class<? extends Activity> screen =
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(screen, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public void click(Activity screen, int id) {
        View view = screen.findViewById(id);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Taps the screen's photo button; the system picker answers with a small JPEG file. */
    public void pickPhoto(Activity screen, int button) throws Exception {
        File file = new File(app.getCacheDir(), "pick.jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        click(screen, button);
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    public String waitToast() {
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    public Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The device's key. */
    public String key() {
        DB_Regist regist = new DB_Regist(app);
        String key = regist.AllreadDB()[0][0];
        regist.closeDB();
        return key;
    }

    /** An encrypted call to the server as another device makes it: the decrypted reply. */
    public String api(String no, String... values) throws Exception {
        String param = "param=" + MCrypt.bytesToHex(new MCrypt().encrypt("\"" + String.join("\",\"", values) + "\""));
        String reply = http(no + ".php", "application/x-www-form-urlencoded", param.getBytes(StandardCharsets.UTF_8));
        return new String(new MCrypt().decrypt(reply), StandardCharsets.UTF_8);
    }

    /** A plain request to the server: the body of its answer. */
    public String http(String path, String type, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://127.0.0.1:" + server.port() + "/" + path).openConnection();
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            c.getOutputStream().write(body);
        }
        try (InputStream in = c.getResponseCode() == 200 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** First run through registration: the profile stored and the home screen opened. */
    public Activity_Main_LoginTop signUp(String nickname) {
        start();
        Activity_ProfileRegist regist = next(Activity_ProfileRegist.class);
        type(regist, R.id.regpro_ET1, nickname);
        type(regist, R.id.regpro_ET2, "よろしくお願いします");
        click(regist, R.id.regpro_CB1);
        click(regist, R.id.regpro_B2);
        Activity_Main_LoginTop top = next(Activity_Main_LoginTop.class);
        DB_Profile profile = new DB_Profile(app);
        assertEquals(1, profile.getCount());
        profile.closeDB();
        return top;
    }
}
