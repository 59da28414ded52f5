/*
 * Binds to the store's in-app billing service and wraps its calls. Setup checks support, inventory
 * queries collect owned purchases and product details, a purchase flow opens the store screen, and
 * consume uses up a purchase. All three operations need startSetup to have succeeded, because
 * checkSetupDone throws while mSetupDone is false. That flag is set only by a successful
 * onServiceConnected and cleared on disconnect. A purchase flow stores its request code and
 * listener, and the activity must pass its onActivityResult data to handleActivityResult to
 * complete it.
 */
package site.talk.aqua;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * ストアのアプリ内課金サービスとの接続。
 * 購入は公開鍵で署名(SHA1withRSA)を検証し、検証できたものだけを成功とする。
 */
public class IabHelper {
    //ストアの応答コード
    static final int RESPONSE_OK = 0;
    static final int RESPONSE_USER_CANCELED = 1;
    static final int RESPONSE_BILLING_UNAVAILABLE = 3;
    //このクラスの失敗コード
    static final int HELPER_REMOTE_EXCEPTION = -1;
    /**
     * Helper codes are negative and the store codes used here are not, so handleActivityResult can
     * tell them apart by sign.
     */
    static final int HELPER_BAD_RESPONSE = -2;
    static final int HELPER_VERIFICATION_FAILED = -3;
    static final int HELPER_SEND_INTENT_FAILED = -4;

    /**
     * Passed on every service call; setup fails if the store does not support this version for
     * in-app items.
     */
    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";
    static final String ITEM_TYPE_SUBS = "subs";

    Context mContext;
    String mSignatureBase64;
    /**
     * Bound to the main looper, so queryInventoryAsync calls its listener on the UI thread
     * whatever thread did the work.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    /**
     * True only between a successful onServiceConnected and the next disconnect;
     * queryInventoryAsync, launchPurchaseFlow and consume all check it.
     */
    boolean mSetupDone = false;
    boolean mSubscriptionsSupported = false;
    //購入フロー中のリクエストコードとリスナー
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }
    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * The application context is kept so the helper does not hold the activity; a null key makes
     * every verifyPurchase call fail.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    //課金サービスに接続し、アプリ内課金に対応しているかを確認する
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // A failed setup leaves the flag false, so startSetup can be run again in that case.
        if (mSetupDone) {
            throw new IllegalStateException("IabHelper is already set up.");
        }
        // Once binding succeeds, the listener is called from here when the service connects, not
        // from startSetup itself.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                IabResult result;
                if (mService == null) {
                    result = new IabResult(RESPONSE_BILLING_UNAVAILABLE, "課金サービスに接続できません");
                } else {
                    try {
                        String packageName = mContext.getPackageName();
                        int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                        if (response == RESPONSE_OK) {
                            // Subscription support is probed only after in-app support is
                            // confirmed; otherwise it stays false.
                            mSubscriptionsSupported = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS) == RESPONSE_OK;
                            mSetupDone = true;
                            result = new IabResult(RESPONSE_OK, null);
                        } else {
                            result = new IabResult(response, "アプリ内課金に対応していません");
                        }
                    } catch (RemoteException e) {
                        result = new IabResult(HELPER_REMOTE_EXCEPTION, "課金サービスとの通信に失敗しました");
                    }
                }
                if (listener != null) {
                    listener.onIabSetupFinished(result);
                }
            }
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Clearing both makes later operations throw in checkSetupDone until the service
                // connects again.
                mService = null;
                mSetupDone = false;
            }
        };
        // setPackage makes the intent explicit to the store app, which service binding requires on
        // newer platform versions.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        boolean bound;
        try {
            bound = mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            bound = false;
        }
        // This is the only place startSetup reports directly; when binding succeeds, the result
        // comes later through onServiceConnected.
        if (!bound && listener != null) {
            listener.onIabSetupFinished(new IabResult(RESPONSE_BILLING_UNAVAILABLE, "課金サービスに接続できません"));
        }
    }

    public boolean subscriptionsSupported() {
        return mSubscriptionsSupported;
    }

    //所有中の購入と商品情報を別スレッドで取得し、結果はUIスレッドで返す
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        // Runs on the calling thread, so a missing setup throws there rather than inside the
        // worker.
        checkSetupDone("queryInventory");
        // The service calls are blocking IPC, so they run on a separate thread.
        new Thread(new Runnable() {
            public void run() {
                IabResult result = new IabResult(RESPONSE_OK, null);
                Inventory inv = null;
                try {
                    inv = queryInventory(querySkuDetails, moreSkus);
                } catch (IabException e) {
                    // On failure the listener gets the exception's result and a null inventory.
                    result = e.getResult();
                }
                final IabResult resultF = result;
                final Inventory invF = inv;
                mHandler.post(new Runnable() {
                    public void run() {
                        if (listener != null) {
                            listener.onQueryInventoryFinished(resultF, invF);
                        }
                    }
                });
            }
        }).start();
    }

    Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        // Read once, so a disconnect that clears mService mid-query cannot switch this method to
        // null between calls.
        IInAppBillingService service = mService;
        if (service == null) {
            throw new IabException(RESPONSE_BILLING_UNAVAILABLE, "課金サービスに接続されていません");
        }
        String packageName = mContext.getPackageName();
        Inventory inv = new Inventory();
        try {
            Bundle owned = service.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP);
            int response = getResponseCode(owned);
            if (response != RESPONSE_OK) {
                throw new IabException(response, "所有中の購入を取得できません");
            }
            ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The two lists must be parallel, pairing each purchase JSON with the signature at the
            // same index.
            if (dataList == null || signatureList == null || dataList.size() != signatureList.size()) {
                throw new IabException(HELPER_BAD_RESPONSE, "所有中の購入の応答が不正です");
            }
            for (int i = 0; i < dataList.size(); i++) {
                //署名を検証できた購入だけを所有とする
                if (verifyPurchase(dataList.get(i), signatureList.get(i))) {
                    inv.addPurchase(new Purchase(dataList.get(i), signatureList.get(i)));
                }
            }
            if (querySkuDetails) {
                // Owned SKUs plus any extra ones, without duplicates; e.g. owned [a] and moreSkus
                // [a, b] give [a, b].
                ArrayList<String> skus = new ArrayList<String>(inv.mPurchaseMap.keySet());
                if (moreSkus != null) {
                    for (String sku : moreSkus) {
                        if (!skus.contains(sku)) {
                            skus.add(sku);
                        }
                    }
                }
                // With nothing to ask about, no details call is made and the inventory holds only
                // purchases.
                if (skus.size() > 0) {
                    Bundle query = new Bundle();
                    query.putStringArrayList("ITEM_ID_LIST", skus);
                    Bundle details = service.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, query);
                    response = getResponseCode(details);
                    if (response != RESPONSE_OK) {
                        throw new IabException(response, "商品情報を取得できません");
                    }
                    ArrayList<String> detailsList = details.getStringArrayList("DETAILS_LIST");
                    if (detailsList == null) {
                        throw new IabException(HELPER_BAD_RESPONSE, "商品情報の応答が不正です");
                    }
                    for (String json : detailsList) {
                        inv.addSkuDetails(new SkuDetails(json));
                    }
                }
            }
        } catch (RemoteException e) {
            throw new IabException(HELPER_REMOTE_EXCEPTION, "課金サービスとの通信に失敗しました");
        } catch (JSONException e) {
            throw new IabException(HELPER_BAD_RESPONSE, "課金サービスの応答が不正です");
        }
        return inv;
    }

    //ストアの購入画面を開く。結果はhandleActivityResultからリスナーへ
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        checkSetupDone("launchPurchaseFlow");
        IabResult result;
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCode(buyIntentBundle);
            // BUY_INTENT is read only when the store answered OK.
            PendingIntent pendingIntent = response == RESPONSE_OK ? (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT") : null;
            if (response != RESPONSE_OK) {
                result = new IabResult(response, "購入画面を開けません: " + sku);
            } else if (pendingIntent == null) {
                result = new IabResult(HELPER_BAD_RESPONSE, "購入画面を開けません: " + sku);
            } else {
                // Stored before the store screen opens so handleActivityResult can match it. A
                // second launch overwrites the first, so only one flow is tracked at a time.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
        } catch (IntentSender.SendIntentException e) {
            // The listener then gets the failure below instead of a later activity result.
            mPurchaseListener = null;
            result = new IabResult(HELPER_SEND_INTENT_FAILED, "購入画面を開けません: " + sku);
        } catch (RemoteException e) {
            result = new IabResult(HELPER_REMOTE_EXCEPTION, "課金サービスとの通信に失敗しました");
        }
        if (listener != null) {
            listener.onIabPurchaseFinished(result, null);
        }
    }

    //購入画面の結果。自分のリクエストでなければfalse
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // False means the result is not for this helper, either because of another request code or
        // because no flow is pending, so the activity should handle it.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before notifying, so a repeated result with the same code is ignored.
        mPurchaseListener = null;

        IabResult result;
        Purchase purchase = null;
        // Missing data counts as a bad response, while extras without RESPONSE_CODE count as OK.
        int response = data == null ? HELPER_BAD_RESPONSE : getResponseCode(data.getExtras());
        if (resultCode == Activity.RESULT_OK && response == RESPONSE_OK) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (purchaseData == null || dataSignature == null) {
                result = new IabResult(HELPER_BAD_RESPONSE, "購入情報がありません");
            } else if (!verifyPurchase(purchaseData, dataSignature)) {
                result = new IabResult(HELPER_VERIFICATION_FAILED, "購入の署名を検証できません");
            } else {
                try {
                    purchase = new Purchase(purchaseData, dataSignature);
                    result = new IabResult(RESPONSE_OK, null);
                } catch (JSONException e) {
                    result = new IabResult(HELPER_BAD_RESPONSE, "購入情報が不正です");
                }
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // A positive store code is kept; otherwise, e.g. with data missing (-2), the result is
            // RESPONSE_USER_CANCELED.
            result = new IabResult(response > 0 ? response : RESPONSE_USER_CANCELED, "購入がキャンセルされました");
        } else {
            // Any other result code reports the store's code, or HELPER_BAD_RESPONSE when the
            // store said OK.
            result = new IabResult(response != RESPONSE_OK ? response : HELPER_BAD_RESPONSE, "購入に失敗しました");
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    //購入を消費する(同じ商品をまた買えるように)
    public void consume(Purchase itemInfo) throws IabException {
        checkSetupDone("consume");
        // Only purchases with a non-empty token can be consumed, and this check fails before any
        // service call.
        String token = itemInfo.getToken();
        if (token == null || token.equals("")) {
            throw new IabException(HELPER_BAD_RESPONSE, "購入トークンがありません: " + itemInfo.getSku());
        }
        try {
            // Blocking IPC on the caller's thread.
            int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
            if (response != RESPONSE_OK) {
                throw new IabException(response, "消費に失敗しました: " + itemInfo.getSku());
            }
        } catch (RemoteException e) {
            throw new IabException(HELPER_REMOTE_EXCEPTION, "課金サービスとの通信に失敗しました");
        }
    }

    /**
     * Store codes 0 to 8 and the four helper codes have texts; any other value is echoed back as
     * unknown.
     */
    public static String getResponseDesc(int code) {
        switch (code) {
            case 0: return "OK";
            case 1: return "ユーザーがキャンセルしました";
            case 2: return "サービスが利用できません";
            case 3: return "課金が利用できません";
            case 4: return "商品が利用できません";
            case 5: return "開発者エラー";
            case 6: return "エラー";
            case 7: return "購入済みの商品です";
            case 8: return "所有していない商品です";
            case HELPER_REMOTE_EXCEPTION: return "通信エラー";
            case HELPER_BAD_RESPONSE: return "不正な応答";
            case HELPER_VERIFICATION_FAILED: return "署名の検証に失敗しました";
            case HELPER_SEND_INTENT_FAILED: return "購入画面の起動に失敗しました";
            default: return "不明な応答: " + code;
        }
    }

    //購入JSONの署名を公開鍵で検証する
    boolean verifyPurchase(String signedData, String signature) {
        // Null or empty input fails without throwing.
        if (mSignatureBase64 == null || signedData == null || signature == null || signature.equals("")) {
            return false;
        }
        try {
            // The key is decoded from base64 X.509 bytes on each call.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes("UTF-8"));
            // Any decoding or crypto error is caught and counts as a failed check.
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }

    //応答コード。無ければOK
    int getResponseCode(Bundle b) {
        if (b == null) {
            return HELPER_BAD_RESPONSE;
        }
        // The code may arrive as Integer or Long; an absent code means OK, and any other type
        // counts as a bad response.
        Object o = b.get("RESPONSE_CODE");
        if (o == null) {
            return RESPONSE_OK;
        } else if (o instanceof Integer) {
            return (Integer) o;
        } else if (o instanceof Long) {
            // E.g. a Long 7 becomes the int 7.
            return (int) (long) (Long) o;
        }
        return HELPER_BAD_RESPONSE;
    }

    /**
     * Throws IllegalStateException naming the operation when setup has not succeeded or the
     * service has since disconnected.
     */
    void checkSetupDone(String operation) {
        if (!mSetupDone) {
            throw new IllegalStateException("IabHelper is not set up: " + operation);
        }
    }
}
