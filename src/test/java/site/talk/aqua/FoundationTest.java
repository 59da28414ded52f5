package site.talk.aqua;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class FoundationTest {

    private HttpServer server;
    private String base;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(received);
            }
            byte[] body = "x<>OK<>folder".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void mcryptRoundTripGivesTheExactText() throws Exception {
        MCrypt crypt = new MCrypt();
        String text = "\"KEY\",\"ニックネーム\",\"こんにちは、よろしく\"";
        String hex = MCrypt.bytesToHex(crypt.encrypt(text));
        assertEquals(hex.toLowerCase(), hex);
        assertEquals(text, new String(crypt.decrypt(hex + "\n"), "UTF-8"));
        assertEquals(0, crypt.decrypt("").length);
    }

    @Test
    public void requestSyncReadsTheBodyAndFailsWithoutAServer() {
        Http.Request request = new Http.Request();
        request.url = base + "/1.php";
        Http.Response response = Http.requestSync(request, StringResponseHandler.getInstance());
        assertEquals(200, response.code);
        assertEquals("x<>OK<>folder", response.value);

        server.stop(0);
        server = null;
        Http.Response failed = Http.requestSync(request, StringResponseHandler.getInstance());
        assertNotEquals(200, failed.code);
    }

    static class Listener implements HttpPostListener {
        byte[] result;
        boolean failed;

        public void postCompletion(byte[] result) {
            this.result = result;
        }

        public void postFialure() {
            failed = true;
        }
    }

    private void runPost(String url, Listener listener) throws Exception {
        HttpPostTask task = new HttpPostTask(url);
        task.addImage("photo.jpg", new byte[]{1, 2, 3, 4});
        task.setListener(listener);
        task.execute();
        for (int i = 0; i < 200 && listener.result == null && !listener.failed; i++) {
            Thread.sleep(25);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void httpPostTaskDeliversTheImageOrFails() throws Exception {
        Listener ok = new Listener();
        runPost(base + "/upload_profile.php", ok);
        assertEquals("x<>OK<>folder", new String(ok.result, StandardCharsets.UTF_8));
        String body = received.toString("ISO-8859-1");
        assertTrue(body.contains("filename=\"photo.jpg\""));
        assertTrue(body.contains("\u0001\u0002\u0003\u0004"));

        server.stop(0);
        server = null;
        Listener gone = new Listener();
        runPost(base + "/upload_profile.php", gone);
        assertTrue(gone.failed);
        assertNull(gone.result);
    }

    @Test
    public void areaCityAndAgeListsAreParallelAndNeverEmpty() {
        AppController app = (AppController) RuntimeEnvironment.getApplication();
        String[] areas = app.GlobalsGetAreaCode(false);
        assertEquals(47, areas.length);
        assertEquals(areas.length, app.GlobalsGetArea(false).length);
        for (String area : areas) {
            String[] cities = app.GlobalsGetCity(area, false);
            assertTrue(cities.length > 0);
            assertEquals(cities.length, app.GlobalsGetCityCode(area, false).length);
        }
        assertEquals(app.GlobalsGetAge(false).length, app.GlobalsGetAgeCode(false).length);
        String[] ages = app.GlobalsGetAgeCode(true);
        assertEquals("", ages[0]);
        assertEquals(app.GlobalsGetAgeCode(false).length + 1, ages.length);
        assertEquals(app.GlobalsGetAge(false)[0], app.GlobalsGetAge(true)[1]);
    }

    @Test
    public void mailBoxUpsertsOnTypeAndSeq() {
        DB_MailBox box = new DB_MailBox(RuntimeEnvironment.getApplication());
        box.updateDB(new String[]{"1", "7", "2026-01-01 10:00:00", "未読", "first", "a", "1", "A", "x", "2"});
        box.updateDB(new String[]{"1", "7", "2026-01-02 10:00:00", "", "second", "a", "1", "A", "x", "1"});
        box.updateDB(new String[]{"2", "7", "2026-01-03 10:00:00", "", "notice", "info", "", "", "", "2"});
        assertEquals(2, box.AllreadDB().length);
        assertArrayEquals(new String[]{"1", "7", "2026-01-02 10:00:00", "", "second", "a", "1", "A", "x", "1"},
                box.readDB("1", "7"));
        box.closeDB();
    }
}
