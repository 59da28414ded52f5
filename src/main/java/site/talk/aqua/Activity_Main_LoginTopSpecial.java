/*
 * Loads the content served by API 38 into a WebView when the screen opens. It posts the encrypted
 * device ID from the registration database to the host saved in preferences, decrypts the reply,
 * and wraps its first separator-delimited field in an HTML body. A spinner that cannot be
 * cancelled covers the request. It is closed once the page is loaded or the reply is unusable.
 * Volley calls getParams on its own thread after queue.add, so the database read happens there
 * rather than inside onCreate.
 */
package site.talk.aqua;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

//API38の内容表示用
public class Activity_Main_LoginTopSpecial extends Activity {
    SharedPreferences SettingData;		 //固有データ保存用
    /**
     * Static and replaced on every onCreate; this class only assigns it and never reads it.
     */
    public static FinishFlg mFlag;
    AppController CommonData;

    ProgressDialog messageDL;

    String api_access_url;

    WebView m_lps_WV1;
    String view_data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFlag = new FinishFlg();

        //Preferences登録されている情報呼び出し
        SettingData = getSharedPreferences("LIKE_DATA", MODE_PRIVATE);
        //CommonApplicationの呼び出し
        CommonData = (AppController)getApplication();
        //各種グローバル変数の初期化
        CommonData.GlobalsAllInit();

        api_access_url = SettingData.getString("access_url", "");

        //処理時メッセージ初期化
        messageDL = new ProgressDialog(this);
        messageDL.setTitle("データ取得");
        messageDL.setMessage("取得中...");
        messageDL.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancellable so the user cannot dismiss it while the request is pending; the
        // listeners are the only place it is closed.
        messageDL.setCancelable(false);

        setContentView(R.layout.activity_main_logintopspecial);

        m_lps_WV1 = (WebView)findViewById(R.id.m_lps_WV1);

        view_data = "";

        //API38呼び出し---------------------------------------------------------------------------------------------
        messageDL.show();

        //リクエストキュー作成
        RequestQueue queue = AppController.getInstance().getRequestQueue();
        //アクセスURL
        String url = "https://" + api_access_url + "/38.php";

        //通信のリクエスト生成
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    //通信成功時
                    @Override
                    public void onResponse(String response) {
                        MCrypt mCrypt = new MCrypt();
                        // Stays empty when decryption throws, so the emptiness check below then
                        // closes the screen.
                        String decrypted_msg = "";
                        //通信データのデコード
                        try {
                            decrypted_msg = new String(mCrypt.decrypt(response), "UTF-8");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if(!decrypted_msg.equals("")) {
                            // String.split treats the separator as a regular expression, and
                            // trailing empty fields are dropped.
                            String[] back_data = decrypted_msg.split(CommonData.Common_Separate_Value);
                            // A non-empty reply made only of separators splits into zero fields,
                            // so this branch guards that case and closes the screen.
                            if (back_data.length >= 1) {
                                view_data = "<html><body>" + back_data[0] + "</body></html>";
                                //HTTPではなくHTMLとして処理させる
                                m_lps_WV1.loadDataWithBaseURL(null, view_data, "text/html", "UTF-8", null);
                                // A null base URL makes the WebView render the string as HTML
                                // directly instead of fetching anything over HTTP.
                                messageDL.dismiss();
                            } else {
                                messageDL.dismiss();
                                finish();
                            }
                        }else{
                            messageDL.dismiss();
                            finish();
                        }
                    }
                },
                new Response.ErrorListener() {
                    //通信エラー時
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Only hides the spinner; the activity stays open with an empty WebView
                        // and a toast.
                        messageDL.hide();
                        Toast.makeText(getApplicationContext(), "通信失敗", Toast.LENGTH_LONG).show();
                    }
                }
        )
        {
            //POSTリクエストの体を作成
            @Override
            protected Map<String,String> getParams() {
                Map<String,String> params = new HashMap<String,String>();
                MCrypt mCrypt = new MCrypt();

                //端末固有IDの取得
                DB_Regist regist_database = new DB_Regist(getApplicationContext());
                String[][] regist_c_data = regist_database.AllreadDB();
                //データベースを閉じる
                regist_database.closeDB();

                // The single parameter is the first column of the first registration row wrapped
                // in double quotes, e.g. ID abc becomes "abc" including the quotes.
                String post_param = "\""+regist_c_data[0][0]+"\"";

                /* パラメータをリクエストに付加 */
                try {
                    // Encrypted and hex-encoded into the form field "param"; if encryption throws,
                    // the map is sent without it.
                    params.put("param", MCrypt.bytesToHex(mCrypt.encrypt(post_param)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return params;
            }
        };
        //通信の実行
        queue.add(postRequest);
    }

    //ヘッダー左側ボタンが押された時の処理
    public void common_header_click_1 (View view) {
    }

    //ヘッダー右側ボタンが押された時の処理
    public void common_header_click_2(View view) {
    }
}
