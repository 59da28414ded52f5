/*
 * Runs a blocking GET on the calling thread through Apache HttpClient, with https handled by the
 * platform's own TLS sockets. The caller's handler turns the response into a value while the
 * connection is still open. onFinish receives the same Response that is returned, on the same
 * thread. The code is the HTTP status, or -1 when the request throws or the handler yields null.
 */
package site.talk.aqua;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * 同期HTTP通信(GET)。失敗は200以外のコードで返す。
 */
public class Http {

    public static class Request {
        /**
         * Only the URL is read; each call sends a plain GET with no extra headers.
         */
        public String url;
    }

    public static class Response {
        public int code;
        /**
         * Whatever the handler built; it is null whenever code is -1.
         */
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
        // A new manager is built on each call, with both schemes registered so that a URL of
        // either kind can be fetched.
        BasicHttpClientConnectionManager manager = new BasicHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory())
                        .register("https", new TlsSocketFactory()).build());
        try (CloseableHttpClient client = HttpClients.custom().setConnectionManager(manager).build()) {
            HttpResponse httpResponse = client.execute(new HttpGet(request.url));
            response.code = httpResponse.getStatusLine().getStatusCode();
            // Read inside the try so the body stream is still open; if the handler throws, the
            // result also ends as -1.
            response.value = handler.createObjectFromResponse(httpResponse);
            if (response.value == null) {
                // E.g. a 404 with a non-null value keeps 404, but a 200 whose handler returns null
                // becomes -1.
                response.code = -1;
            }
        } catch (Exception e) {
            response.code = -1;
            response.value = null;
        }
        // Runs after every outcome, failures included.
        handler.onFinish(response);
        return response;
    }

    /**
     * https through the platform's TLS, which checks the certificate and the host name. Android's own
     * copies of the library's ssl classes differ from the library's, so its SSLConnectionSocketFactory
     * can't load.
     */
    static class TlsSocketFactory implements LayeredConnectionSocketFactory {
        @Override
        public Socket createSocket(HttpContext context) {
            // An unconnected plain socket; TLS is layered on only after connectSocket connects it.
            return new Socket();
        }

        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
                                    InetSocketAddress localAddress, HttpContext context) throws IOException {
            Socket plain = socket != null ? socket : createSocket(context);
            if (localAddress != null) {
                plain.bind(localAddress);
            }
            plain.connect(remoteAddress, connectTimeout);
            // Layering uses the host name rather than the resolved address, so the name is what
            // the certificate is checked against.
            return createLayeredSocket(plain, host.getHostName(), remoteAddress.getPort(), context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
            // autoClose is true, so closing the TLS socket also closes the plain one under it.
            SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, target, port, true);
            SSLParameters parameters = tls.getSSLParameters();
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            tls.setSSLParameters(parameters);
            // Handshaking here makes certificate or host name failures throw from connectSocket,
            // which requestSync reports as -1.
            tls.startHandshake();
            return tls;
        }
    }
}
