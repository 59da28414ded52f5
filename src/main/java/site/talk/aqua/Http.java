package site.talk.aqua;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;

/**
 * 同期HTTP通信(GET)。失敗は200以外のコードで返す。
 */
public class Http {

    public static class Request {
        public String url;
    }

    public static class Response {
        public int code;
        public Object value;
    }

    /**
     * Turns a response into a value, and hears of the finished request.
     */
    public static abstract class ResponseHandlerBase {
        public abstract Object createObjectFromResponse(HttpResponse httpResponse);

        public abstract void onFinish(Response response);
    }

    public static Response requestSync(Request request, ResponseHandlerBase handler) {
        Response response = new Response();
        response.code = -1;
        // plain http only: Android's own copies of the ssl classes differ from the library's
        BasicHttpClientConnectionManager manager = new BasicHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory()).build());
        try (CloseableHttpClient client = HttpClients.custom().setConnectionManager(manager).build()) {
            HttpResponse httpResponse = client.execute(new HttpGet(request.url));
            response.code = httpResponse.getStatusLine().getStatusCode();
            response.value = handler.createObjectFromResponse(httpResponse);
            if (response.value == null) {
                response.code = -1;
            }
        } catch (Exception e) {
            response.code = -1;
            response.value = null;
        }
        handler.onFinish(response);
        return response;
    }
}
