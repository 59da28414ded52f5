// Stand-in for the store's in-app billing service (outside code that can't be had here). It runs
// in-process; the host (start command or test) registers it for IabHelper's bindService.
// It answers unpaid (user cancelled); only a test's own setPaid(sku) makes the next purchase of that sku
// paid, and that purchase is signed with this stand-in's own throwaway key, so the app's check with the
// real public key refuses it.
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * 課金サービスの代役。商品ID→価格("¥1,200"の形)のカタログを持ち、所有中の購入はなし。
 * 購入画面の結果は getLastBuyResultCode() / getLastBuyResult() で受け取り、ホストがActivityに渡す。
 */
public class StoreStandIn extends IInAppBillingService.Stub {

    private final Context context;
    private final Map<String, String> catalogue;
    private final KeyPair storeKey;
    private final Set<String> paidNext = new HashSet<String>();
    private final Set<String> tokens = new HashSet<String>();
    private int lastBuyResultCode = Activity.RESULT_CANCELED;
    private Intent lastBuyResult;

    public StoreStandIn(Context context, Map<String, String> catalogue) {
        this.context = context;
        this.catalogue = new LinkedHashMap<String, String>(catalogue);
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            storeKey = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // テストだけが呼ぶ: skuの次の購入を支払い済みにする
    public synchronized void setPaid(String sku) {
        paidNext.add(sku);
    }

    public synchronized int getLastBuyResultCode() {
        return lastBuyResultCode;
    }

    public synchronized Intent getLastBuyResult() {
        return lastBuyResult;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? 0 : 3;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        ArrayList<String> ids = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (ids != null) {
            for (String id : ids) {
                if (catalogue.containsKey(id)) {
                    try {
                        // Details carry only productId, type and price, and type is always "inapp"
                        // whatever type was asked for, while the Play billing service also sends
                        // fields such as title and description.
                        details.add(new JSONObject().put("productId", id).put("type", "inapp")
                                .put("price", catalogue.get(id)).toString());
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        if (!catalogue.containsKey(sku)) {
            bundle.putInt("RESPONSE_CODE", 4);
            return bundle;
        }
        Intent result = new Intent();
        if (paidNext.remove(sku)) {
            String token = UUID.randomUUID().toString();
            try {
                String json = new JSONObject()
                        .put("orderId", "STANDIN." + System.currentTimeMillis())
                        .put("packageName", packageName)
                        .put("productId", sku)
                        .put("purchaseTime", System.currentTimeMillis())
                        .put("purchaseState", 0)
                        .put("developerPayload", developerPayload)
                        .put("purchaseToken", token).toString();
                Signature signer = Signature.getInstance("SHA1withRSA");
                // Signed with the key pair made in the constructor rather than the store's key, so
                // a check against the app's real public key fails.
                signer.initSign(storeKey.getPrivate());
                signer.update(json.getBytes(StandardCharsets.UTF_8));
                result.putExtra("RESPONSE_CODE", 0);
                result.putExtra("INAPP_PURCHASE_DATA", json);
                result.putExtra("INAPP_DATA_SIGNATURE", Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
            } catch (JSONException | GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
            tokens.add(token);
            lastBuyResultCode = Activity.RESULT_OK;
        } else {
            // 未払い: ユーザーのキャンセル
            result.putExtra("RESPONSE_CODE", 1);
            lastBuyResultCode = Activity.RESULT_CANCELED;
        }
        lastBuyResult = result;
        // ストアの購入画面(このプロセスにはない)
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
        bundle.putInt("RESPONSE_CODE", 0);
        // This names a store screen that nothing in this process answers; the outcome waits in
        // lastBuyResult for the host to deliver, whereas the Play store returns it as the activity
        // result.
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, 0));
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        // Always empty, unlike the Play service, which lists owned purchases not yet consumed.
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return tokens.remove(purchaseToken) ? 0 : 8;
    }
}
