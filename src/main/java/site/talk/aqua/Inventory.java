/*
 * Holds the store's product details and the user's purchases in two maps keyed by product id, so a
 * second entry with the same id replaces the first.
 */
package site.talk.aqua;

import java.util.HashMap;
import java.util.Map;

//所有中の購入と商品情報の一覧
public class Inventory {
    Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    //未所有ならnull
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }
    //ストアに無い商品ならnull
    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }
    /**
     * Package-private, so only classes in this package fill the inventory; everyone else reads it
     * through the getters.
     */
    void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }
    void addSkuDetails(SkuDetails d) {
        mSkuMap.put(d.getSku(), d);
    }
}
