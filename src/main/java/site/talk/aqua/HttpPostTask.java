/*
 * Uploads one optional JPEG as a multipart/form-data POST on a background thread and hands the
 * response body to a listener on the UI thread. addImage and setListener must be called before
 * execute, because the worker reads the image fields and onPostExecute reads the listener. A
 * non-2xx status or any exception becomes null, which the listener receives as postFialure.
 */
package site.talk.aqua;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * 画像をmultipartでPOSTし、結果をUIスレッドでHttpPostListenerに返す。
 */
public class HttpPostTask extends AsyncTask<Void, Void, byte[]> {

    private final String url;
    private String imageName;
    private byte[] imageData;
    private HttpPostListener listener;

    public HttpPostTask(String url) {
        this.url = url;
    }

    public void addImage(String name, byte[] data) {
        this.imageName = name;
        this.imageData = data;
    }

    public void setListener(HttpPostListener listener) {
        this.listener = listener;
    }

    @Override
    protected byte[] doInBackground(Void... params) {
        // A random 16-character suffix makes it unlikely that the boundary occurs inside the image
        // bytes.
        String boundary = "----aqua" + AppController.getRandomString(16);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            try (OutputStream out = conn.getOutputStream()) {
                // Without an image, the body is only the closing delimiter.
                if (imageData != null) {
                    out.write(("--" + boundary + "\r\n"
                            + "Content-Disposition: form-data; name=\"image\"; filename=\"" + imageName + "\"\r\n"
                            + "Content-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    out.write(imageData);
                    out.write("\r\n".getBytes(StandardCharsets.UTF_8));
                }
                out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            }
            // Integer division keeps only the status class: 201 / 100 = 2 is accepted, while 302 /
            // 100 = 3 returns null.
            if (conn.getResponseCode() / 100 != 2) {
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[8192];
                int n;
                // read returns -1 at the end of the stream, which ends the loop.
                while ((n = in.read(buf)) > 0) {
                    body.write(buf, 0, n);
                }
            }
            return body.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(byte[] result) {
        // Without a listener, the result is dropped.
        if (listener == null) {
            return;
        }
        if (result == null) {
            listener.postFialure();
        } else {
            listener.postCompletion(result);
        }
    }
}
