package site.talk.aqua;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;

/**
 * Buffers contents of a HTTP response as a String.
 *
 * @see Http.ResponseHandlerBase
 */
public abstract class StringResponseHandler extends Http.ResponseHandlerBase {

  @Override
  public Object createObjectFromResponse(HttpResponse httpResponse) {

    String result = null;

    try {
      result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
    } catch (ParseException e) {

    } catch (IOException e) {
    }

    return result;
  }

   /**
   * Get an instance of {@link StringResponseHandler}
   * @return an instance of {@link StringResponseHandler}
   */
    public final static StringResponseHandler getInstance() {

        return new StringResponseHandler() {
            @Override
            public void onFinish(Http.Response response) {
                // default impl, no op
            }
        };
    }
}
