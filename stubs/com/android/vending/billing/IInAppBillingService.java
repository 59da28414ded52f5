// Stand-in: the interface of the store's in-app billing service, which is outside code that can't be
// had here. Only the calls IabHelper makes; binding works in-process only (no cross-process proxy).
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * ストアのアプリ内課金サービス(代役)のインターフェース。
 * 返すBundleは "RESPONSE_CODE" (0 = OK) を持つ。
 */
public interface IInAppBillingService extends IInterface {

    // type("inapp" / "subs")の課金に対応しているか
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    // skusBundleの "ITEM_ID_LIST" の商品情報 → "DETAILS_LIST" (JSON文字列の一覧)
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    // 購入画面 → "BUY_INTENT" (PendingIntent)
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    // 所有中の購入 → "INAPP_PURCHASE_DATA_LIST" / "INAPP_DATA_SIGNATURE_LIST"
    Bundle getPurchases(int apiVersion, String packageName, String type) throws RemoteException;

    // 購入の消費
    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        // 同じプロセス内のサービスだけを返す。それ以外はnull
        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppBillingService) {
                return (IInAppBillingService) local;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
