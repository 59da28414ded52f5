/*
 * Parses a store purchase JSON once at construction, keeping the raw JSON and signature as given
 * next to the product id and token read from it.
 */
package site.talk.aqua;

import org.json.JSONException;
import org.json.JSONObject;

//ストアから受け取った購入情報(JSONと署名)
public class Purchase {
    String mSku;
    String mToken;
    String mOriginalJson;
    String mSignature;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // A missing productId throws JSONException, while a missing purchaseToken becomes an empty
        // string.
        mSku = o.getString("productId");
        mToken = o.optString("purchaseToken", "");
    }
    public String getSku() {
        return mSku;
    }
    public String getToken() {
        return mToken;
    }
    public String getOriginalJson() {
        return mOriginalJson;
    }
    public String getSignature() {
        return mSignature;
    }
}
