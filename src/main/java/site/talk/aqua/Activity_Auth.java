package site.talk.aqua;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

//----------------------------------------------------------
// 認証コード画面
//----------------------------------------------------------
public class Activity_Auth extends Activity {
    // グローバル変数
    AppController CommonData;
    /**
     * Preferences file "LIKE_DATA". It is opened first in onCreate because api_access_url is read
     * from it.
     */
    SharedPreferences SettingData;
    /**
     * Host part only. If the "access_url" key is absent it is the empty string, because that is
     * the default passed to getString.
     */
    String api_access_url;

    // プログレスダイアログ
    ProgressDialog messageDL;

    // ボタン、チェックボックス、テキストボックス
    Button   au_B1;
    Button   au_B2;
    CheckBox au_CB1;
    /**
     * The code typed here is sent inside a double-quoted list, so any double quotes in it are
     * replaced with single quotes before it is sent.
     */
    EditText au_ET1;

    // 同意フラグ
    protected boolean consent_flg = false;

    //-----------------------
    // フィールド変数
    //-----------------------
    String[] db_data = new String[6];

    //----------------------------------------------------------
    // オンクリエイト
    //----------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // プリファレンス情報の取得
        SettingData = getSharedPreferences("LIKE_DATA", MODE_PRIVATE);

        // グローバル変数の読み込み
        CommonData = (AppController) this.getApplication();
        CommonData.GlobalsAllInit();
        // Read once, when the screen is created, so later changes to the preference are not seen
        // until the activity is created again.
        api_access_url = SettingData.getString("access_url", "");

        // プログレスダイアログ
        messageDL = new ProgressDialog(this);
        messageDL.setTitle("データ登録");
        messageDL.setMessage("登録中...");
        messageDL.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The dialog cannot be cancelled, so it stays up until one of the Volley callbacks hides
        // it or the success path dismisses it.
        messageDL.setCancelable(false); // バックキーでキャンセル出来ないようにする。

        // 画面表示の設定
        setContentView(R.layout.activity_auth);

        // ソフトキーボードを常に隠す
        getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // ボタンオブジェクト等の取得
        au_ET1   = (EditText) findViewById(R.id.au_ET1);
        au_CB1   = (CheckBox) findViewById(R.id.au_CB1);
        au_B1    = (Button) findViewById(R.id.au_B1);
        au_B2    = (Button) findViewById(R.id.au_B2);


        //---------------------------------------------------------------
        // ログインボタン。DBに書き込みして、Top画面へ飛ぶ
        //---------------------------------------------------------------
        au_B1.setOnClickListener(new View.OnClickListener() {
            // With an empty code, only a toast is shown and no request is queued. Otherwise the
            // progress dialog is shown first and then the POST is added to the shared queue from
            // AppController.
            public void onClick(View v) {
                // 入力値チェック1 -> 入力なし
                if (au_ET1.getText().toString().isEmpty()) {
                    Toast.makeText(getApplicationContext(), "コードを入力して下さい", Toast.LENGTH_LONG).show();

                } else {
                    // リクエスト前処理
                    messageDL.show();

                    // リクエストのキューを生成
                    RequestQueue queue = AppController.getInstance().getRequestQueue();

                    // リクエストURLを設定
                    String url = "https://" + api_access_url + "/32.php";

                    // リクエストオブジェクトのインスタンス生成(POST通信)
                    StringRequest postRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                        // The response body is encrypted text. MCrypt.decrypt turns it into bytes,
                        // which are read as UTF-8. If decrypt throws, res stays null and becomes
                        // "". Splitting "" gives one empty element, which falls into the
                        // single-field branch and shows the communication-failure toast.
                        @Override
                        public void onResponse(String response) {
                            // decrypt
                            MCrypt mCrypt = new MCrypt();

                            // decrypt
                            String res = null;
                            try {
                                res = new String(mCrypt.decrypt(response), "UTF-8");

                            } catch (Exception e) {
                                e.printStackTrace();

                            }

                            // 復号に失敗した場合は通信失敗として扱う
                            if (res == null) {
                                res = "";
                            }

                            // 取得した情報を分割する
                            String[] back_data = res.split(CommonData.Common_Separate_Value);

                            // Eight fields means a status followed by seven profile values. For
                            // example, "OK" plus seven values gives length 8, and db_data takes
                            // elements 1 to 7 in order.
                            if (back_data.length == 8) {
                                if (back_data[0].equals("OK")) {
                                    // データ取得成功
                                    db_data = new String[]{back_data[1], back_data[2], back_data[3], back_data[4], back_data[5], back_data[6], back_data[7]};

                                    // DBに書き込み
                                    DB_Profile profile_database = new DB_Profile(getApplicationContext());
                                    // Clearing the profile first means the database holds only the
                                    // values from this reply after updateDB.
                                    profile_database.deleteDB();

                                    // プロフィールDBを更新
                                    profile_database.updateDB(db_data);
                                    profile_database.closeDB();

                                    // プログレスダイアログを閉じる
                                    messageDL.dismiss();

                                    // Top画面へ遷移
                                    Intent intent = new Intent(getApplicationContext(), Activity_Main_LoginTop.class);
                                    // With these flags, and with finish() called below, the code
                                    // screen is not left on the back stack under the top screen.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);

                                    // 画面遷移
                                    finish();

                                } else {
                                    // 通信失敗を表示
                                    messageDL.hide();
                                    Toast.makeText(getApplicationContext(), "通信失敗", Toast.LENGTH_LONG).show();
                                }

                            } else if (back_data.length == 1) {
                                // A single "ERR1" field means the server rejected the code. Any
                                // other single field, including the empty one left by a failed
                                // decrypt, is treated as a communication failure.
                                if (back_data[0].equals("ERR1")) {
                                    // コードエラーの場合のメッセージ表示
                                    messageDL.hide();
                                    Toast.makeText(getApplicationContext(), "コードエラー", Toast.LENGTH_LONG).show();

                                } else {
                                    // 通信失敗を表示
                                    messageDL.hide();
                                    Toast.makeText(getApplicationContext(), "通信失敗", Toast.LENGTH_LONG).show();
                                }

                            } else {
                                // 通信失敗を表示
                                messageDL.hide();
                                // Every field count other than 1 or 8 is reported as a
                                // communication failure.
                                Toast.makeText(getApplicationContext(), "通信失敗", Toast.LENGTH_LONG).show();
                            }

                            // プログレスダイアログ
                            messageDL.hide();
                        }
                    }, new Response.ErrorListener() { // ErrorListener
                        // Runs when Volley reports a transport or HTTP error instead of a body. It
                        // only hides the dialog and shows a toast, so the user can press login
                        // again.
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // プログレスダイアログ
                            messageDL.hide();

                            // 通信失敗を表示
                            Toast.makeText(getApplicationContext(), "通信失敗", Toast.LENGTH_LONG).show();
                        }
                    }) {
                        // ポスト送信するデータ
                        @Override
                        protected Map<String, String> getParams() {
                            // リクエストパラメータを定義
                            Map<String, String> params = new HashMap<String, String> ();

                            // 登録情報取得用のDB
                            DB_Regist regist_database  = new DB_Regist(getApplicationContext());
                            // getParams runs when Volley builds the request body, so the
                            // registration database is read at send time. Indexing [0][0] needs
                            // AllreadDB to return at least one row with at least one column.
                            String[][] regist_c_data = regist_database.AllreadDB();
                            regist_database.closeDB();

                            // Android IDを取得
                            String android_id = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                            // An empty Android ID is sent as "-", so the server never receives an
                            // empty quoted field for it.
                            android_id = (android_id.equals("")) ? "-": android_id;

                            // モデル名を取得
                            String model_name = "";

                            // モデル名
                            Field[] fs = Build.class.getDeclaredFields();

                            // フィールドを取得
                            for (Field f : fs) {
                                // フィールドを設定
                                f.setAccessible(true);

                                // モデル名をチェック
                                try {
                                    // Build's declared fields are scanned by reflection for the
                                    // static MODEL field, which is why get(null) works. If it is
                                    // not found or is empty, model_name stays "" and becomes "-"
                                    // after the loop.
                                    if(f.getName().equals("MODEL")) {
                                        model_name = (!(f.get(null).equals(""))) ? f.get(null).toString(): "";
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // モデル名
                            model_name = (model_name.equals("")) ? "-": model_name;

                            // ポストするパラメータを生成。登録データ、入力コード、android_id、model_name(Androidの機種名)を送信
                            String post_param = "\""+ regist_c_data[0][0] +"\",\"" + au_ET1.getText().toString().replaceAll("\"", "'") + "\",\""+android_id +"\",\"" + model_name+"\"";

                            // mcryptの準備
                            MCrypt crypt = new MCrypt();

                            // 暗号化して、ポストデータに追加
                            try {
                                // The quoted, comma-joined string is encrypted, hex-encoded and
                                // sent as the single form field "param". If encryption throws, the
                                // map is returned empty and the POST carries no parameters.
                                String enc_msg = MCrypt.bytesToHex(crypt.encrypt(post_param));
                                params.put("param", enc_msg);

                            } catch (Exception e) {
                                e.printStackTrace();

                            }

                            // 作成したポストデータを送信
                            return params;
                        }
                    };

                    // リクエストを追加
                    queue.add(postRequest);
                }
            }
        });


        //---------------------------------------------------------------
        // 戻るボタン。同意画面へ戻る
        //---------------------------------------------------------------
        au_B2.setOnClickListener(new View.OnClickListener() {
            // Opens the registration description screen with SelectNo "-1". Unlike the header and
            // back-key paths, this handler does not call finish().
            public void onClick(View v) {
                // 登録説明画面へ画面遷移
                Intent intent = new Intent(getApplicationContext(), Activity_RegistDescription.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("SelectNo", "-1"); //同意画面へ戻る
                startActivity(intent);
            }
        });
    }

    //----------------------------------------------------------------------------------------
    // 同意ボタンが押された時に実行する処理。
    //----------------------------------------------------------------------------------------
    public void consentBtn(View view) {

        // The flag and the login button's enabled state flip together, so every press of the
        // consent control reverses both.
        if(!consent_flg){
            au_B1.setEnabled(true);
            consent_flg = true;

        }else{
            au_B1.setEnabled(false);
            consent_flg = false;

        }
    }

    //----------------------------------------------------------------------------------------
    // ヘッダーの設定1。処理：プロフィール画面へ戻る
    //----------------------------------------------------------------------------------------
    public void common_header_click_1(View view) {
        // プロフィール画面へ遷移
        Intent intent = new Intent(getApplicationContext(), Activity_ProfileRegist.class);
        // Header button 1 returns to profile registration and finishes this screen, the same way
        // the back key does.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        // 画面遷移
        finish();
    }

    //----------------------------------------------------------------------------------------
    // ヘッダーの設定2。処理なし
    //----------------------------------------------------------------------------------------
    public void common_header_click_2(View view) {
    }


    //----------------------------------------------------------------------------------------
    // バックキーが押された時にプロフィール画面へ戻る処理
    //----------------------------------------------------------------------------------------
    @Override
    public boolean onKeyDown(int keyCode , KeyEvent event) {
        // Only the back key is intercepted. It opens profile registration, finishes this activity
        // and returns false. Other keys go to the default handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // プロフィール画面へ画面遷移
            Intent intent = new Intent(getApplicationContext(), Activity_ProfileRegist.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            // 画面遷移
            finish();
            return false;

        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
