/*
 * Reads a product's id and display price from store JSON; a missing productId throws, and a
 * missing price becomes an empty string.
 */
package site.talk.aqua;

import org.json.JSONException;
import org.json.JSONObject;

//ストアの商品情報
public class SkuDetails {
    String mSku;
    String mPrice;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.getString("productId");
        mPrice = o.optString("price", "");
    }
    public String getSku() {
        return mSku;
    }
    //表示用の価格(例: ¥1,200)
    public String getPrice() {
        return mPrice;
    }
}
