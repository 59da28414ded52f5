/*
 * Shows the user's point balance and a list of in-app products, and runs the purchase for a tapped
 * row. onCreate posts the encrypted user ID to 19.php and reads the balance and product IDs from
 * the decrypted reply. It then sets up IabHelper, consumes any leftover purchases, and lists only
 * products whose SKU details came back, caching each price in PRODUCT_MONEY. A row tap stores a
 * fresh settle key, asks 20.php whether the purchase is allowed, then launches the purchase flow.
 * mPurchaseFinishedListener consumes the purchase, saves its JSON and signature, reports revenue
 * to Adjust and posts them to the verifier at settle_url; on OK it re-fetches the balance and
 * clears the saved settlement values.
 */
package site.talk.aqua;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The nested network and billing callbacks share state through fields. PRODUCT_ID and
 * PRODUCT_MONEY are parallel arrays indexed alike. The EXEC_ fields hold the product picked by the
 * last row tap until the purchase listener reads them.
 */
public class Activity_Other_Money extends Activity{
	// 画面遷移終了フラグ
	public static FinishFlg mFlag;

	//============================================================================
	//						共通変数群
	//============================================================================
	//端末データ取得
	AppController CommonData;
	//設定データ
	SharedPreferences SettingData;

	//プログレスダイアログ
	ProgressDialog messageDL;
	//リストビュー
	ListView o_mo1_LV1;
	//保有ポイント表示
	TextView o_mo1_TV1;
	//データなし用LinearLayout
	LinearLayout o_mo1_EmLL1;
	//アダプター
	Adapter_Money adapter_money;
	//取得リスト
	List<Item_Money> money_list;

	// API接続先
	String api_access_url;

	//============================================================================
	//						課金関係
	//============================================================================
	//---変数類---
	//商品ID(Google Play側で作成しておいたもの)
	String[] PRODUCT_ID = {};
	//商品ID、値段の入れ替え要バッファ
	String EXEC_PRODUCT_ID = "";
	/**
	 * Entry i is the integer price of PRODUCT_ID[i]. It is filled only for products whose SKU
	 * details were returned, so the others stay 0.
	 */
	int[] PRODUCT_MONEY = {};
	/**
	 * Price of the last tapped product, copied from PRODUCT_MONEY at tap time and sent to Adjust
	 * as revenue when that purchase completes.
	 */
	int EXEC_PRODUCT_MONEY = 0;
	/**
	 * Billing helper created in onCreate; the setup, purchase and activity-result paths check it
	 * for null before use.
	 */
	IabHelper mHelper;

	//---決済用のサーバ---
	String settle_url;
	//所有してるポイント
	String now_point;


	/**
	 * Builds the screen and queues the first balance and product request. The adapter and row
	 * listener are set right away, so the screen shows the 0PT placeholder and the empty view
	 * until the reply arrives and money_list_set replaces the adapter.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//============================================================================
		//						共通アイテム(ログイン後のみ必要)
		//============================================================================
		//画面繊維終了用フラグ
		mFlag = new FinishFlg();
		//設定データ読み込み
		SettingData = getSharedPreferences("LIKE_DATA", MODE_PRIVATE);
		//共通関数オブジェクト作成(主に送受信のフォーマット等)
		CommonData = (AppController)this.getApplication();
		CommonData.GlobalsAllInit();

		api_access_url = SettingData.getString("access_url", "");
		settle_url = SettingData.getString("settle_url", "");

		// プログレスダイアログを生成
		messageDL = new ProgressDialog(this);
		messageDL.setTitle("データ取得");
		messageDL.setMessage("取得中...");
		messageDL.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// The dialog cannot be cancelled by the user, so each path that ends a request hides it
		// itself: on success, on error and on an unusable reply.
		messageDL.setCancelable(false);
		//レイアウト設定
		setContentView(R.layout.activity_other_money);

		//============================================================================
		//						パーツ類の取得とデータのセット
		//============================================================================
		//保有ポイント表示
		o_mo1_TV1 = (TextView) findViewById(R.id.o_mo1_TV1);
		//一覧
		o_mo1_LV1 = (ListView) findViewById(R.id.o_mo1_LV1);
		//データなし用
		o_mo1_EmLL1 = (LinearLayout) findViewById(R.id.o_mo1_EmLL1);
		// The no-data layout appears whenever the current adapter holds no rows, including while
		// the first request is still pending.
		o_mo1_LV1.setEmptyView(o_mo1_EmLL1);
		//リスト作成
		money_list = new ArrayList<Item_Money>();

		//============================================================================
		//						課金用API用
		//============================================================================
		//Base64エンコードした公開鍵
		String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqCFUpcIJdoZnYuocwksYvaf+KZO+0ud7OoQn009Q2C2VaBDyWC4DFUJm1xFxfuQJuDwGvgNZmW119ILKrpSi6Zjc8UmOM2VAl+4vgW7hlg8ND8TADTXNSTzwXulDSMOGyQl5UxVrMcIwqUU3tuxO4bGfKaQrbYwV/8xhVqGHum8ReuGuXtVQM/Q4wUEJepQfBfbKHxu2lIrXgWeg7Be75LY6vi6+6sfJDJk0wSowymTYvhqpVO5ZhhLWUKep8ucmkbfXP7q76XsB6Te5fv/ICTBFMvsMAcbT6LbcbSloqAbVByl7PjgKM0bfOPcd3YaOY/5hkfXDChNXPJQMqcPE5wIDAQAB";
		//API起動
		mHelper = new IabHelper(this, base64EncodedPublicKey);

		//============================================================================
		//						API(保有ポイント・商品一覧)通信処理
		//============================================================================
		//プログレス表示
		messageDL.show();
		// Volleyを使って通信
		RequestQueue queue = AppController.getInstance().getRequestQueue();

		// 接続先
		String url = "https://"+api_access_url+"/19.php";
		// フォーム値
		StringRequest postRequest = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>()
				{
					@Override
					public void onResponse(String response){
						//受け取り文字エンコード
						MCrypt mCrypt = new MCrypt();
						// Stays empty when decryption throws, which leads to the failure toast
						// below rather than to parsing.
						String REQUEST_COMMON_DATA = "";
						try {
							REQUEST_COMMON_DATA = new String(mCrypt.decrypt(response) , "UTF-8");
						} catch (Exception e) {
							e.printStackTrace();
						}

						//データが無いか否かの判定
						if(!REQUEST_COMMON_DATA.equals("")){
							//デリミタで区切る
							String[] back_data = REQUEST_COMMON_DATA.split(CommonData.Common_Separate_Line);
							// Replies with any other line count are skipped. now_point keeps its
							// previous value and PRODUCT_ID stays empty, so billing setup is not
							// started.
							if(back_data.length == 2 || back_data.length == 3){
								//保有ポイント取得
								String[] back_data2_2 = back_data[1].split(CommonData.Common_Separate_Value);
								// Only index 1 of the balance line is read; index 0 is ignored
								// here.
								now_point = back_data2_2[1];

								// Only a third line carries products. With two lines the balance
								// is shown and billing is never set up.
								if(back_data.length == 3){
									//商品ID一覧取得
									String[] back_data2_3 = back_data[2].split(CommonData.Common_Separate_Value);
									//バッファ生成
									PRODUCT_ID = new String[back_data2_3.length];
									// Sized like PRODUCT_ID so that index i names the same product
									// in both arrays; prices are written later from the SKU
									// details.
									PRODUCT_MONEY = new int[back_data2_3.length];

									//リストに追加
									for(int api_i = 0; api_i < back_data2_3.length;api_i++){
										PRODUCT_ID[api_i] = back_data2_3[api_i];
									}
								}
							}
						}
						else{
							// 応答が無い(復号できない)場合
							messageDL.hide();
							// Returns before money_list_set, so the label keeps the 0PT
							// placeholder and the list stays empty.
							Toast.makeText(getApplicationContext(), "通信失敗" , Toast.LENGTH_LONG).show();
							return;
						}

						//List表示
						if(PRODUCT_ID.length > 0){
							//リスト生成
							money_list = new ArrayList<Item_Money>();
							//課金設定
							//---------------------------------------------------------
							// 課金関連 API
							//---------------------------------------------------------
							mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
								// Runs once billing setup ends. If setup failed, the balance is
								// still shown with an empty product list.
								public void onIabSetupFinished(IabResult result) {
									if(result.isSuccess() && (mHelper != null)){
										// Every product ID is passed as an extra SKU so the
										// inventory query returns their details along with any
										// owned purchases.
										List<String> additionalSkuList = new ArrayList<String>();
										for(int i = 0; i < PRODUCT_ID.length;i++){
											additionalSkuList.add(PRODUCT_ID[i]);
										}
										// The true argument asks for SKU details, which the loop
										// below needs for row creation and prices.
										mHelper.queryInventoryAsync(true, additionalSkuList, new IabHelper.QueryInventoryFinishedListener(){
											public void onQueryInventoryFinished(IabResult result , Inventory inventory ){
												// When the query fails the loop is skipped. The list
												// stays empty, but the balance is still shown below.
												if(!result.isFailure()){
													// 未消費の購入を消費
													for(int i = 0; i < PRODUCT_ID.length;i++){
														// A purchase still owned from an earlier session is
														// consumed before the product is listed, one product
														// at a time in PRODUCT_ID order.
														if(inventory.getPurchase(PRODUCT_ID[i]) != null){
															//商品を消費。これをしておかないと同じアプリ内商品を購入できない。
															try{
																mHelper.consume(inventory.getPurchase(PRODUCT_ID[i]));
															}
															catch(IabException e){
																e.printStackTrace();
															}
														}
														// Listに追加
														if(inventory.getSkuDetails(PRODUCT_ID[i]) != null){
															// Only products with SKU details become rows. A
															// product without details stays out of money_list
															// and keeps 0 in its PRODUCT_MONEY slot.
															Item_Money money_data = new Item_Money();
															money_data.settle_type = "1";
															money_data.money_product_id = PRODUCT_ID[i];
															// Turns the store's formatted price into an integer
															// by removing commas and dropping the first
															// character, the currency sign. Example: "¥1,200"
															// becomes "¥1200", then "1200", and 1200 is stored
															// at the product's own index.
															PRODUCT_MONEY[i] = Integer.parseInt(inventory.getSkuDetails(PRODUCT_ID[i]).getPrice().replaceAll(",","").substring(1));
															money_list.add(money_data);
														}
													}
												}
												//データ表示(商品を取得できない場合も保有ポイントを表示)
												money_list_set();
												//プログレスダイアログ終了
												messageDL.hide();
											}
										});
									}
									else{
										//課金を使えない場合も保有ポイントを表示
										money_list_set();
										//プログレスダイアログ終了
										messageDL.hide();
									}
								}
							});
						}
						else{
							//データ表示
							money_list_set();
							//プログレスダイアログ終了
							messageDL.hide();
						}
					}

				},  new Response.ErrorListener() {
			// On a network or HTTP failure the label keeps 0PT and no billing setup happens.
			@Override
			public void onErrorResponse(VolleyError error) {
				// エラー発生時の処理
				messageDL.hide();
				Toast.makeText(getApplicationContext(), "通信失敗" , Toast.LENGTH_LONG).show();
			}
		}){
			// The POST body is the user ID from row 0, column 0 of the DB_Regist table, wrapped in
			// double quotes, encrypted, hex-encoded and sent under the single key param. If
			// encryption throws, the map is returned without param.
			@Override
			protected Map<String, String> getParams() {
				// Post params をセット
				Map<String, String> params = new HashMap<String, String>();
				// 送信用テキスト
				String Str_Post_Data = "";
				//レジスト接続
				DB_Regist regist_database = new DB_Regist(getApplicationContext());
				//全選択
				String[][] regist_c_data = regist_database.AllreadDB();
				//カーソル終了
				regist_database.closeDB();

				//ユーザーID
				Str_Post_Data += "\""+regist_c_data[0][0]+"\"";

				//暗号化
				MCrypt crypt = new MCrypt();
				try {
					//暗号化
					params.put("param", MCrypt.bytesToHex(crypt.encrypt(Str_Post_Data)));
				} catch(Exception e){
					e.printStackTrace();
				}
				return params;
			}
		};
		// リクエストに追加
		queue.add(postRequest);
		//==================================================
		//	End Get API
		//==================================================


		//============================================================================
		//						一覧用アダプター
		//============================================================================
		o_mo1_TV1.setText("0PT");
		// リスト表示カスタマイズ
		adapter_money = new Adapter_Money(this,0,money_list);
		// セット
		o_mo1_LV1.setAdapter(adapter_money);
		//行タップ時のイベント設定
		o_mo1_LV1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// position indexes money_list, whose rows were added in PRODUCT_ID order but skip
			// products without details, so the price is found by looking the ID up again in
			// PRODUCT_ID. Example: with PRODUCT_ID {a, b, c} and details only for b and c, row 0
			// is b, indexOf gives 1 and PRODUCT_MONEY[1] is used.
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// A tap does nothing when the helper does not report subscription support.
				if (mHelper.subscriptionsSupported()) {
					//プログレス表示
					messageDL.show();

					//商品IDを取得
					EXEC_PRODUCT_ID = money_list.get(position).money_product_id;
					//値段を取得
					EXEC_PRODUCT_MONEY = PRODUCT_MONEY[Arrays.asList(PRODUCT_ID).indexOf(EXEC_PRODUCT_ID)];

					// Volleyを使って通信
					RequestQueue queue = AppController.getInstance().getRequestQueue();

					// 接続先 購入制限の確認
					String url = "https://" + api_access_url + "/20.php";
					// フォーム値 (POST)
					StringRequest postRequest = new StringRequest(Request.Method.POST, url,
							new Response.Listener<String>()
							{
								// Only a reply that decrypts to the single value OK launches the
								// purchase flow. Any other reply, including an empty one from a
								// failed decrypt or one with several values, just hides the
								// spinner without a message.
								@Override
								public void onResponse(String response){
									String REQUEST_COMMON_DATA = "";
									//受け取り文字エンコード
									MCrypt mCrypt = new MCrypt();
									try {
										REQUEST_COMMON_DATA = new String(mCrypt.decrypt(response) , "UTF-8");
									} catch (Exception e) {
										e.printStackTrace();
									}
									//デリミタで区切る
									String[] back_data = REQUEST_COMMON_DATA.split(CommonData.Common_Separate_Value);
									if(back_data.length == 1){
										//購入可能な場合
										if(back_data[0].equals("OK")){
											// 課金関係
											DB_Regist regist_database = new DB_Regist(getApplicationContext());
											//全選択
											String[][] regist_c_data = regist_database.AllreadDB();
											//カーソル終了
											regist_database.closeDB();

											// The user ID is passed as the developer payload,
											// which IabHelper returns inside the Purchase.
											String SavePayload = regist_c_data[0][0];
											// onActivityResult hands results back to mHelper,
											// which completes this flow and calls
											// mPurchaseFinishedListener.
											int requestCode = 10001;

											// If the helper throws IllegalStateException here,
											// only the spinner is hidden; no message is shown.
											try{
												// 購入画面呼び出し
												mHelper.launchPurchaseFlow(Activity_Other_Money.this,EXEC_PRODUCT_ID, requestCode, mPurchaseFinishedListener, SavePayload);
											}
											catch(IllegalStateException e){
												//プログレス終了
												messageDL.hide();
											}
										}
										else{
											//プログレス終了
											messageDL.hide();
										}
									}
									else{
										//プログレス終了
										messageDL.hide();
									}

								}

							},  new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// エラー発生時の処理
							messageDL.hide();
							Toast.makeText(getApplicationContext(), "通信失敗" , Toast.LENGTH_LONG).show();
						}
					}){
						// A new settlement key is made on every check: getRandomString(20)
						// followed by the local time as 14 digits in yyyyMMddHHmmss form. It is
						// committed to preferences before the body is built and read back from
						// there, so the verifier request later sends the same key. The body is the
						// quoted user ID, settle key and product ID joined by commas, then
						// encrypted and hex-encoded.
						@Override
						protected Map<String, String> getParams() {
							// Post params をセット
							Map<String, String> params = new HashMap<String, String>();
							// 送信用テキスト
							String Str_Post_Data = "";
							//レジスト接続
							DB_Regist regist_database = new DB_Regist(getApplicationContext());
							//全選択
							String[][] regist_c_data = regist_database.AllreadDB();
							//カーソル終了
							regist_database.closeDB();

							// ユニークキー作成
							String DATE_PATTERN = "yyyyMMddHHmmss";
							String settle_key = CommonData.getRandomString(20) +
									new SimpleDateFormat(DATE_PATTERN).format(new Date());

							//設定データ編集
							SharedPreferences.Editor settle_pre = SettingData.edit();
							//置き換え
							settle_pre.putString("settle_key", settle_key);
							//データの書き込み
							settle_pre.commit();

							//ユーザーID , 決済キー , 商品ID
							Str_Post_Data += "\""+regist_c_data[0][0]+"\",\""+
									SettingData.getString("settle_key", "")+"\",\""+
									EXEC_PRODUCT_ID+"\"";

							//暗号化
							MCrypt crypt = new MCrypt();
							try {
								//暗号化
								params.put("param", MCrypt.bytesToHex(crypt.encrypt(Str_Post_Data)));
							} catch(Exception e){
								e.printStackTrace();
							}
							return params;
						}
					};
					// リクエストに追加
					queue.add(postRequest);
				}
			}
		});
	}

	/* 決済 */

	//---------------------------------------------------------
	// 課金関係
	//---------------------------------------------------------
	// 購入完了時の処理
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		// Handles the end of the flow started by a row tap. A null helper or a failed result only
		// hides the spinner. A purchase whose SKU is not the tapped product is ignored.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase){
			if (mHelper == null){
				messageDL.hide();
				return;
			}

			if (result.isFailure()){
				messageDL.hide();
				return;
			}
			// アプリ内アイテムを購入したか否かの判定
			if (purchase.getSku().equals(EXEC_PRODUCT_ID)){
				// 購入した商品を消費
				try {
					// The purchase is consumed at once so the product can be bought again; a
					// failed consume is only logged and settlement still continues.
					mHelper.consume(purchase);
				} catch (IabException e) {
					e.printStackTrace();
				}
				//保持パラメータに購入情報を保持
				SharedPreferences.Editor settle_pre = SettingData.edit();
				//置き換え
				settle_pre.putString("settle_OriginalJson", purchase.getOriginalJson());
				//置き換え
				settle_pre.putString("settle_Signature", purchase.getSignature());
				//データの書き込み
				settle_pre.commit();

				//課金をアドジャストへ送信
				AdjustEvent adjust = new AdjustEvent("xgavk7");
				// Revenue is the integer price cached when the row was tapped, reported in JPY.
				adjust.setRevenue(EXEC_PRODUCT_MONEY, "JPY");
				Adjust.trackEvent(adjust);


				// ======================================================================
				//	決済情報送信
				// ======================================================================

				// Volleyを使って通信
				RequestQueue queue = AppController.getInstance().getRequestQueue();

				// 接続先
				String url = "https://"+settle_url+"/ReceiptVerifier2/task_verify2.php";

				//フォーム値
				StringRequest postRequest = new StringRequest(Request.Method.POST, url,
						new Response.Listener<String>()
						{
							// The verifier reply is read as plain text without decryption, and its
							// second value must be OK. Example: a reply that splits into [x, OK]
							// triggers the balance refresh. An empty reply, a single value or any
							// other status shows the settlement-failure toast and keeps the saved
							// JSON, signature and key in preferences.
							@Override
							public void onResponse(String response){
								//取得データが1文字以上
								if(!response.equals("")){
									//デリミタで区切る
									String[] api_datas = response.split(CommonData.Common_Separate_Value);
									//2つ以上の場合
									if(api_datas.length >= 2){
										//ステータスで受け取り
										if(api_datas[1].equals("OK")){

											//一旦隠す
											messageDL.hide();
											//プログレス表示
											messageDL.show();

											//保有ポイント取得と
											// Volleyを使って通信
											RequestQueue queue = AppController.getInstance().getRequestQueue();
											// 接続先
											String url = "https://"+api_access_url+"/19.php";

											// フォーム値
											StringRequest postRequest = new StringRequest(Request.Method.POST, url,
													new Response.Listener<String>()
													{
														// Unlike the first load, any reply with two or more
														// lines updates the balance. An empty or
														// undecryptable reply leaves now_point unchanged but
														// still shows the success toast and clears the saved
														// JSON, signature and settle key.
														@Override
														public void onResponse(String response){

															//受け取り文字エンコード
															MCrypt mCrypt = new MCrypt();
															String REQUEST_COMMON_DATA = "";
															try {
																REQUEST_COMMON_DATA = new String(mCrypt.decrypt(response) , "UTF-8");
															} catch (Exception e) {
																e.printStackTrace();
															}

															//データが無いか否かの判定
															if(!REQUEST_COMMON_DATA.equals("")){
																//デリミタで区切る
																String[] back_data = REQUEST_COMMON_DATA.split(CommonData.Common_Separate_Line);
																if(back_data.length >= 2){
																	//保有ポイント取得
																	String[] back_data2_2 = back_data[1].split(CommonData.Common_Separate_Value);
																	//保有ポイント更新
																	now_point = back_data2_2[1];
																}
															}

															//保有ポイントセット
															o_mo1_TV1.setText(now_point + "PT");

															//トースト通知
															Toast.makeText(getApplicationContext(), "決済が完了しました。" , Toast.LENGTH_LONG).show();

															//ペイロード削除
															//設定データ編集
															SharedPreferences.Editor settle_pre = SettingData.edit();
															//置き換え
															settle_pre.putString("settle_OriginalJson", "");
															//置き換え
															settle_pre.putString("settle_Signature", "");
															//置き換え
															settle_pre.putString("settle_key", "");
															//データの書き込み
															settle_pre.commit();

															//プログレスダイアログ終了
															messageDL.hide();
														}

													},  new Response.ErrorListener() {
												// If the refresh fails, the settlement values stay
												// saved and only the failure toast shows.
												@Override
												public void onErrorResponse(VolleyError error) {
													// エラー発生時の処理
													messageDL.hide();
													Toast.makeText(getApplicationContext(), "通信失敗" , Toast.LENGTH_LONG).show();
												}
											}){
												// Same quoted, encrypted and hex-encoded user-ID
												// body as the first 19.php request.
												@Override
												protected Map<String, String> getParams() {
													// Post params をセット
													Map<String, String> params = new HashMap<String, String>();
													// 送信用テキスト
													String Str_Post_Data = "";

													//レジスト接続
													DB_Regist regist_database = new DB_Regist(getApplicationContext());
													//全選択
													String[][] regist_c_data = regist_database.AllreadDB();
													//カーソル終了
													regist_database.closeDB();

													//暗号化前の投稿データ
													//ユーザID
													Str_Post_Data += "\""+regist_c_data[0][0]+"\"";

													//暗号化
													MCrypt crypt = new MCrypt();
													try {
														//暗号化
														params.put("param", MCrypt.bytesToHex(crypt.encrypt(Str_Post_Data)));
													} catch(Exception e){
														e.printStackTrace();
													}
													return params;
												}
											};
											// リクエストに追加
											queue.add(postRequest);
										}
										else{
											//プログレス終了
											messageDL.hide();
											//トースト通知
											Toast.makeText(getApplicationContext(), "決済処理で失敗しました。" , Toast.LENGTH_LONG).show();
										}
									}
									else{
										//プログレス終了
										messageDL.hide();
										//トースト通知
										Toast.makeText(getApplicationContext(), "決済処理で失敗しました。" , Toast.LENGTH_LONG).show();
									}
								}
								else{
									//プログレス終了
									messageDL.hide();
									//トースト通知
									Toast.makeText(getApplicationContext(), "決済処理で失敗しました。" , Toast.LENGTH_LONG).show();
								}
							}

						},  new Response.ErrorListener() {
					// At this point a consume has already been attempted, and the saved JSON,
					// signature and key remain in preferences.
					@Override
					public void onErrorResponse(VolleyError error) {
						// エラー発生時の処理
						messageDL.hide();
						Toast.makeText(getApplicationContext(), "通信失敗" , Toast.LENGTH_LONG).show();
					}
				}){
					// This body is not encrypted. The raw user ID goes under param, alongside the
					// purchase JSON, signature and settle key read back from preferences, where
					// they were committed before the request was queued.
					@Override
					protected Map<String, String> getParams() {
						// Post params をセット
						Map<String, String> params = new HashMap<String, String>();
						//レジスト接続
						DB_Regist regist_database = new DB_Regist(getApplicationContext());
						//全選択
						String[][] regist_c_data = regist_database.AllreadDB();
						//カーソル終了
						regist_database.closeDB();

						try {
							params.put("param", regist_c_data[0][0]);
							params.put("settle_json", SettingData.getString("settle_OriginalJson", ""));
							params.put("settle_signature", SettingData.getString("settle_Signature", ""));
							params.put("settle_key", SettingData.getString("settle_key", ""));
						} catch(Exception e){
							e.printStackTrace();
						}
						return params;
					}
				};
				// リクエストに追加
				queue.add(postRequest);
			}
		}
	};

	/**
	 * Purchase results reach mPurchaseFinishedListener only through this call. Results the helper
	 * does not handle go to the superclass, and nothing is forwarded when mHelper is null.
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mHelper != null){
			if (!mHelper.handleActivityResult(requestCode, resultCode, data)){
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}


	//============================================================================
	//						データをセットするメソッド群
	//============================================================================
	//商品一覧
	void money_list_set(){
		//リスト表示カスタマイズ
		adapter_money = new Adapter_Money(getApplicationContext(),0,money_list);
		//保有ポイントセット
		o_mo1_TV1.setText(now_point + "PT");


		// セット
		o_mo1_LV1.setAdapter(adapter_money);
	}
	//============================================================================
	//						onClickイベントまとめ
	//============================================================================
	//BACK
	public void common_header_click_1(View v){
		// Header back handler: closes this screen.
		finish();
	}
	/**
	 * Second header handler; it does nothing on this screen.
	 */
	public void common_header_click_2(View v){
	}
}
