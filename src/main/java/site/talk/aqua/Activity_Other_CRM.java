/*
 * Lets a user send a free-text inquiry to the server and reports the outcome with toasts. onCreate
 * reads the server host from the LIKE_DATA preferences, builds a spinner dialog that cannot be
 * cancelled, and wires the send button. The button checks the input, shows the dialog and queues a
 * Volley POST to 26.php on the shared request queue. getParams builds the body from a stored
 * registration value and the typed text, runs it through MCrypt and hex-encodes it. The reply is
 * decoded the same way, and only a single field equal to OK counts as success.
 */
package site.talk.aqua;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class Activity_Other_CRM extends Activity {

    //終了フラグ
    public static FinishFlg mFlag;

    //グローバル変数
    AppController CommonData;

    //共通設定
    SharedPreferences SettingData;
    String api_access_url;

    //メッセージダイアログ
    ProgressDialog messageDL;

    //UI
    EditText o_c_ET1;

    Button o_c_B1;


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
        messageDL.setTitle("データ登録");
        messageDL.setMessage("登録中...");
        messageDL.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancelable, so the dialog stays up until a handler hides it; every path of both
        // handlers below does so.
        messageDL.setCancelable(false);

        setContentView(R.layout.activity_other_crm);

        //画面起動時キーボードを消す
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        //UIパーツ取得
        o_c_ET1 = (EditText) findViewById(R.id.o_c_ET1);
        o_c_B1 = (Button) findViewById(R.id.o_c_B1);

        //ボタンクリックイベント
        o_c_B1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                //入力無しの場合はメッセージを表示して送信しない
                if(o_c_ET1.getText().toString().equals("")){
                    Toast.makeText(getApplicationContext(), "内容を入力して下さい。", Toast.LENGTH_LONG).show();
                    // Returning before the dialog is shown means an empty send never leaves the
                    // spinner on screen.
                    return;
                }

                messageDL.show();

                //Volleyインスタンス生成
                RequestQueue queue = AppController.getInstance().getRequestQueue();

                //リクエスト
                String urlString = "https://" + api_access_url + "/26.php";

                // Volley delivers onResponse and onErrorResponse on the main thread, so both may
                // touch the views and the dialog directly.
                StringRequest postRequest = new StringRequest(Request.Method.POST, urlString,

                        new Response.Listener<String>() {

                            @Override
                            public void onResponse(String response) {

                                //暗号解除
                                MCrypt mCrypt = new MCrypt();
                                String res = "";
                                try {
                                    // If decoding throws, res stays empty; splitting an empty
                                    // string gives one empty element, which is not OK, so the
                                    // failure toast shows instead of a crash.
                                    res = new String(mCrypt.decrypt(response), "UTF-8");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                //データ処理
                                String[] back_data = res.split(CommonData.Common_Separate_Value);//分割文字で分割

                                // Success needs exactly one field equal to OK. For example, a
                                // reply OK<sep>x splits into two elements and is treated as a
                                // failure.
                                if(back_data.length == 1){
                                    if(back_data[0].equals("OK")) {
                                        // The text is cleared only on success, so after a failure
                                        // the user can resend without retyping.
                                        o_c_ET1.setText("");
                                        messageDL.hide();
                                        Toast.makeText(getApplicationContext(), "問い合わせが完了しました。", Toast.LENGTH_LONG).show();
                                    }else{
                                        messageDL.hide();
                                        Toast.makeText(getApplicationContext(), "問い合わせに失敗しました。", Toast.LENGTH_LONG).show();
                                    }
                                }else{
                                    messageDL.hide();
                                    Toast.makeText(getApplicationContext(), "問い合わせに失敗しました。", Toast.LENGTH_LONG).show();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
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
                        // The first cell of the first row returned by AllreadDB is sent as the
                        // user identifier.
                        String[][] regist_c_data = regist_database.AllreadDB();
                        regist_database.closeDB();

                        // Builds two double-quoted fields joined by a comma. Double quotes in the
                        // text become single quotes so they cannot end the field early: id abc and
                        // text say "hi" give "abc","say 'hi'".
                        String post_param = "\"" + regist_c_data[0][0] + "\",\"" + o_c_ET1.getText().toString().replaceAll("\"", "'") + "\"";

                        try {
                            // The encrypted bytes are hex-encoded into the single form field
                            // param. If encryption throws, the map comes back empty and the
                            // request is sent without it.
                            params.put("param", MCrypt.bytesToHex(mCrypt.encrypt(post_param)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        return params;
                    }
                };

                queue.add(postRequest);
            }
        });
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // When the flag reports finish on return to this screen, the screen closes itself so the
        // back stack keeps unwinding.
        if(mFlag.getFinishFlg()){
            //終了（画面削除）
            finish();
        }
    }

    /**
     * Public, with a single View parameter, which is the shape Android requires for a method named
     * in a layout's onClick attribute.
     */
    public void common_header_click_1(View view) {
        //画面削除
        finish();
    }

    /**
     * Second header handler; it does nothing on this screen.
     */
    public void common_header_click_2(View view) {

    }
}
