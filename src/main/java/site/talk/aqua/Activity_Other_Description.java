/*
 * Shows one help entry, chosen by the SelectNo intent extra, as HTML in a WebView. onCreate reads
 * the server host from the LIKE_DATA preferences, sets up a spinner dialog and at once queues a
 * Volley POST to 25.php. getParams sends the stored registration value and SelectNo as an
 * MCrypt-encrypted hex string. The second field of the decoded reply is wrapped in a minimal
 * html/body document and loaded. An empty or too-short reply closes the screen, and onRestart
 * closes it when the static finish flag is set.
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

public class Activity_Other_Description extends Activity {

    //終了フラグ
    public static FinishFlg mFlag;

    //グローバル変数
    AppController CommonData;

    //共通設定
    SharedPreferences SettingData;
    String api_access_url;

    //メッセージダイアログ
    ProgressDialog messageDL;

    //番号
    String SelectNo;

    //UI
    WebView o_desc_WV1;

    /**
     * Reset to empty in onCreate and filled only by a response that has at least two fields.
     */
    String summary;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //終了フラグ
        mFlag = new FinishFlg();

        //共通設定
        SettingData = getSharedPreferences("LIKE_DATA", MODE_PRIVATE);

        //グローバル変数
        CommonData = (AppController)getApplication();
        CommonData.GlobalsAllInit();

        //共通設定
        api_access_url = SettingData.getString("access_url","");

        messageDL = new ProgressDialog(this);
        messageDL.setTitle("データ取得");
        messageDL.setMessage("取得中...");
        messageDL.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        messageDL.setCancelable(false);


        //IntentデータNo取得
        SelectNo = getIntent().getStringExtra("SelectNo");

        setContentView(R.layout.activity_other_description);

        //UIパーツ取得
        o_desc_WV1 = (WebView) findViewById(R.id.o_desc_WV1);

        summary = "";

        // Shown before the request is queued, so the screen stays blocked until a handler hides or
        // dismisses the dialog.
        messageDL.show();

        //Volleyインスタンス生成
        RequestQueue queue = AppController.getInstance().getRequestQueue();

        //リクエスト
        String urlString = "https://"+api_access_url+"/25.php";

        StringRequest postRequest = new StringRequest(Request.Method.POST, urlString,

                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        //暗号解除
                        MCrypt mCrypt = new MCrypt();
                        String res = "";
                        try {
                            res = new String(mCrypt.decrypt(response), "UTF-8");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        //通信完了
                        if(!res.equals("")){

                            String[] back_data = res.split(CommonData.Common_Separate_Value);

                            // Needs at least two fields. Field 0 is ignored and field 1 is the
                            // HTML body: x<sep><p>Hi</p> loads
                            // <html><body><p>Hi</p></body></html>.
                            if(back_data.length >= 2) {

                                summary = "<html><body>" + back_data[1] + "</body></html>";

                                // With a null base URL, relative links in the body have nothing to
                                // resolve against; the content is declared as UTF-8 HTML.
                                o_desc_WV1.loadDataWithBaseURL(null, summary, "text/html", "UTF-8", null);

                                messageDL.hide();

                            }else{
                                // The dialog is dismissed before finish so its window is not left
                                // attached to an activity that is closing.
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
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // On a network error the screen stays open with an empty WebView, unlike
                        // the empty-reply paths, which close it.
                        messageDL.hide();
                        Toast.makeText(getApplicationContext(), "通信失敗", Toast.LENGTH_LONG).show();
                    }
                }
        ) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                MCrypt mCrypt = new MCrypt();

                //ユーザ認証情報取得
                DB_Regist regist_database = new DB_Regist(getApplicationContext());
                String[][] regist_c_data = regist_database.AllreadDB();
                regist_database.closeDB();

                // Two double-quoted fields: the registration value and the selected number, for
                // example "abc","3".
                String post_param = "\"" + regist_c_data[0][0] + "\",\"" + SelectNo + "\"";

                try {
                    params.put("param", MCrypt.bytesToHex( mCrypt.encrypt(post_param) ));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return params;
            }
        };

        queue.add(postRequest);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // When the flag reports finish on return to this screen, the screen closes itself instead
        // of showing again.
        if(mFlag.getFinishFlg()){
            //終了（画面削除）
            finish();
        }
    }

    /**
     * Public, with a single View parameter, the shape Android requires for a method named in a
     * layout's onClick attribute.
     */
    public void common_header_click_1(View view) {
        //画面削除
        finish();
    }

    public void common_header_click_2(View view) {

    }
}
