/*
 * Builds a menu screen whose entries depend on a server reply. On creation it shows a blocking
 * spinner, posts an encrypted request to 36.php, and uses the decrypted reply to decide whether
 * three extra entries with server-supplied labels appear. Once the list is built, taps either open
 * another activity directly or, for two of the extra entries, post a second encrypted request to
 * 37.php; an "OK" reply then opens a web view carrying a freshly generated key. That key is
 * written to a field while the request body is built and read back in the response handler, so the
 * two steps share state. A static finish flag lets other screens close this one when it is
 * restarted.
 */
package site.talk.aqua;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Activity_Other_Menu extends Activity {
    // プログレスダイアログ
    ProgressDialog messageDL;

    // 設定値のデータ
    SharedPreferences SettingData;

    // アプリ共有データ
    AppController CommonData;

    // アクセスURL
    String api_access_url;

    // リスト
    ListView o_me_LV1;

    // リストデータ
    Adapter_Setting adapter_setting;
    /**
     * Rebuilt from scratch in each successful 36.php response; its order is the order the rows
     * appear in the ListView.
     */
    List<Item_Setting> list_setting;

    // 他画面からの終了指示フラッグ
    public static FinishFlg mFlag;

    // 外部表示flg
    String other_view_flg = "off";

    // キー
    String other_view_key = "";

    // 外部データ
    String[] other_view_data = new String[0];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new flag object is made on every creation, replacing any flag a previous instance left
        // set.
        mFlag = new FinishFlg();

        // 設定値のデータ
        SettingData = getSharedPreferences("LIKE_DATA", Context.MODE_PRIVATE);

        // アプリ共有データ
        CommonData = (AppController) getApplication();
        // Runs before any response handler reads the line and value separators from CommonData.
        CommonData.GlobalsAllInit();

        // アクセスURL
        api_access_url = SettingData.getString("access_url", "");

        // プログレスダイアログ
        messageDL = new ProgressDialog(this);

        // プログレスダイアログ文字設定
        messageDL.setTitle("データ取得");
        messageDL.setMessage("取得中...");

        // プログレスダイアログ設定(スピン)
        messageDL.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // 戻るボタンを効かなくする
        messageDL.setCancelable(false);

        // 画面のViewを設定
        setContentView(R.layout.activity_other_menu);

        // リスト
        o_me_LV1 = (ListView)findViewById(R.id.o_me_LV1);

        // 外部データ
        other_view_data = new String[3];
        // Empty defaults keep all three slots non-null even when the reply is missing or too short
        // to fill them.
        other_view_data[0] = "";
        other_view_data[1] = "";
        other_view_data[2] = "";

        // プログレスダイアログ表示
        messageDL.show();

        // volley処理
        RequestQueue queue = AppController.getInstance().getRequestQueue();

        // webAPI呼び出し
        String url = "https://" + api_access_url + "/36.php";
        // Volley calls getParams when it sends the request and delivers both listeners on the main
        // thread, so the handlers can touch the ListView and dialog directly.
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        // 暗号化クラス
                        MCrypt mCrypt = new MCrypt();
                        // Stays null if decryption throws, so the check below skips parsing and
                        // only the fixed entries are shown.
                        String back_res_data = null;
                        try {
                            back_res_data = new String(mCrypt.decrypt(s), "UTF-8");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // データがあるかのチェックとデータ設定
                        if (back_res_data != null && ! back_res_data.equals("")) {
                            // 行区切りにて分割
                            String[] back_data = back_res_data.split(CommonData.Common_Separate_Line);

                            // Only a single-line reply is used. For example, "on" + value
                            // separator + A + value separator + B + value separator + C splits
                            // into four parts, giving the flag "on" and data A, B, C. Because
                            // split drops trailing empty strings, a reply whose last value is
                            // empty yields fewer than four parts and is ignored.
                            if (back_data.length == 1) {
                                String[] back_data2 = back_data[0].split(CommonData.Common_Separate_Value);

                                if (back_data2.length >= 4) {
                                    // The first part is the show flag; the remaining three parts
                                    // become the labels of the extra entries.
                                    other_view_flg = back_data2[0];
                                    other_view_data[0] = back_data2[1];
                                    other_view_data[1] = back_data2[2];
                                    other_view_data[2] = back_data2[3];
                                }
                            }
                        }

                        // リストデータ
                        list_setting = new ArrayList<>();

                        // 利用規約
                        Item_Setting my_item_menu = new Item_Setting();
                        // The type code selects the branch in the click listener below, and the
                        // icon code is handed to Adapter_Setting. Terms is always the first row.
                        my_item_menu.setting_list_type = "14";
                        my_item_menu.setting_list_icon = "33";
                        my_item_menu.setting_list_string = "利用規約";
                        list_setting.add(my_item_menu);

                        // When the extras are shown they appear in the order third, first, second
                        // value, between the terms row and the points row.
                        if (other_view_flg.equals("on")) {
                            // 外部データ3番目
                            my_item_menu = new Item_Setting();
                            // Type "15" opens the description screen with SelectNo "-3".
                            my_item_menu.setting_list_type = "15";
                            my_item_menu.setting_list_icon = "33";
                            my_item_menu.setting_list_string = other_view_data[2];
                            list_setting.add(my_item_menu);

                            // 外部データ1番目
                            my_item_menu = new Item_Setting();
                            // Type "12" sends a 37.php request with code "030" and opens the web
                            // view with access_type "b" on success.
                            my_item_menu.setting_list_type = "12";
                            my_item_menu.setting_list_icon = "11";
                            my_item_menu.setting_list_string = other_view_data[0];
                            list_setting.add(my_item_menu);

                            // 外部データ2番目
                            my_item_menu = new Item_Setting();
                            // Type "13" follows the same route as "12", but with code "040" and
                            // access_type "c".
                            my_item_menu.setting_list_type = "13";
                            my_item_menu.setting_list_icon = "11";
                            my_item_menu.setting_list_string = other_view_data[1];
                            list_setting.add(my_item_menu);
                        }

                        // ポイント購入
                        my_item_menu = new Item_Setting();
                        // Points purchase, profile edit and help are always appended after any
                        // extras, so the list has either four or seven rows.
                        my_item_menu.setting_list_type = "11";
                        my_item_menu.setting_list_icon = "11";
                        my_item_menu.setting_list_string = "ポイント購入";
                        list_setting.add(my_item_menu);

                        // プロフィール変更
                        my_item_menu = new Item_Setting();
                        my_item_menu.setting_list_type = "22";
                        my_item_menu.setting_list_icon = "22";
                        my_item_menu.setting_list_string = "プロフィール変更";
                        list_setting.add(my_item_menu);

                        // ヘルプ
                        my_item_menu = new Item_Setting();
                        my_item_menu.setting_list_type = "33";
                        my_item_menu.setting_list_icon = "33";
                        my_item_menu.setting_list_string = "ヘルプ";
                        list_setting.add(my_item_menu);

                        // アイテムをアダプターに設定
                        adapter_setting = new Adapter_Setting(
                                getApplicationContext(),
                                0,
                                list_setting);

                        // アダプターを登録
                        o_me_LV1.setAdapter(adapter_setting);

                        // プログレスダイアログ非表示
                        messageDL.hide();
                    }
                },
                new Response.ErrorListener() {
                    // On a network error no adapter is set, so the list stays empty and only the
                    // toast is shown.
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // プログレスダイアログ非表示
                        messageDL.hide();

                        // 通信時のエラー処理
                        Toast.makeText(
                                getApplicationContext(),
                                "通信失敗",
                                Toast.LENGTH_LONG
                        ).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // Builds the POST body lazily, at send time, from the registration database rather
                // than from fields of this activity.
                Map<String, String> params = new HashMap<>();

                DB_Regist regist_database = new DB_Regist(getApplicationContext());
                String[][] regist_c_data = regist_database.AllreadDB();
                // The database is closed right after the read because only the copied array is
                // used afterwards.
                regist_database.closeDB();

                // The plaintext is the first column of the first stored row wrapped in double
                // quotes, for example "X" for a stored value X.
                String post_param = "\"" + regist_c_data[0][0] + "\"";

                // 暗号化クラス
                MCrypt mCrypt = new MCrypt();
                try {
                    // The encrypted bytes are hex-encoded into the single "param" form field; if
                    // encryption throws, the map is returned empty and the request is sent without
                    // it.
                    params.put("param", MCrypt.bytesToHex(mCrypt.encrypt(post_param)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return params;
            }
        };

        // リクエストキューに登録
        queue.add(postRequest);

        // クリックリスナー
        o_me_LV1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // キーボードを非表示
                InputMethodManager imemgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides any open soft keyboard before switching screens or starting a request.
                imemgr.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                // リストのクリックイベント
                ListView list_view = (ListView) parent;
                // The row's Item_Setting carries the type code that was assigned when the list was
                // built.
                Item_Setting item_data = (Item_Setting) list_view.getItemAtPosition(position);

                // 各項目
                if (item_data.setting_list_type == "11") {
                    // ポイント購入
                    Intent intent = new Intent(getApplicationContext(), Activity_Other_Money.class);
                    // NEW_TASK is set because the intent is started with the application context's
                    // flags; CLEAR_TOP removes any screens above an existing copy of the target.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else if (item_data.setting_list_type == "12") {
                    // プログレスダイアログ表示
                    messageDL.show();

                    // volley処理
                    RequestQueue queue = AppController.getInstance().getRequestQueue();

                    // webAPI呼び出し
                    String url = "https://" + api_access_url + "/37.php";
                    // This request is built anew on every tap, so each tap produces a new key and
                    // a new server call.
                    StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String s) {
                                    // 暗号化クラス
                                    MCrypt mCrypt = new MCrypt();
                                    String back_res_data = null;
                                    try {
                                        back_res_data = new String(mCrypt.decrypt(s), "UTF-8");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // 復号に失敗した場合
                                    if (back_res_data == null) {
                                        // On a decryption failure the spinner is hidden and
                                        // nothing else happens: no toast and no navigation.
                                        messageDL.hide();
                                        return;
                                    }

                                    // 値区切りにて分割
                                    String[] back_data = back_res_data.split(CommonData.Common_Separate_Value);

                                    // データがあるかのチェックとデータ設定
                                    if (back_data.length == 1) {
                                        // Only a reply that is exactly the single value "OK" opens
                                        // the web view; any other content simply closes the
                                        // spinner.
                                        if (back_data[0].equals("OK")) {
                                            // プログレスダイアログ非表示
                                            messageDL.hide();

                                            // WebViewへ
                                            Intent intent = new Intent(getApplicationContext(), Activity_Other_WebView.class);
                                            intent.putExtra("access_type", "b");
                                            // Reads the key that getParams stored in the field
                                            // when this request's body was built.
                                            intent.putExtra("access_key", other_view_key);
                                            startActivity(intent);
                                        } else {
                                            // プログレスダイアログ非表示
                                            messageDL.hide();
                                        }
                                    } else {
                                        // プログレスダイアログ非表示
                                        messageDL.hide();
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                // Same failure handling as the first request: hide the spinner and
                                // show a long toast.
                                @Override
                                public void onErrorResponse(VolleyError volleyError) {
                                    // プログレスダイアログ非表示
                                    messageDL.hide();

                                    // 通信時のエラー処理
                                    Toast.makeText(
                                            getApplicationContext(),
                                            "通信失敗",
                                            Toast.LENGTH_LONG
                                    ).show();
                                }
                            }
                    ) {
                        @Override
                        protected Map<String, String> getParams() {
                            Map<String, String> params = new HashMap<>();

                            DB_Regist regist_database = new DB_Regist(getApplicationContext());
                            String[][] regist_c_data = regist_database.AllreadDB();
                            regist_database.closeDB();

                            // A 20-character random string from AppController, saved to the field
                            // before it is sent so the response handler can reuse it.
                            other_view_key = AppController.getRandomString(20);

                            // The plaintext holds three quoted, comma-separated values; for stored
                            // value X and key K it is "X","030","K".
                            String post_param = "\"" + regist_c_data[0][0] + "\",\"030\",\"" + other_view_key + "\"";

                            // 暗号化クラス
                            MCrypt mCrypt = new MCrypt();
                            try {
                                params.put("param", MCrypt.bytesToHex(mCrypt.encrypt(post_param)));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return params;
                        }
                    };

                    // リクエストキューに登録
                    queue.add(postRequest);
                } else if (item_data.setting_list_type == "13") {
                    // プログレスダイアログ表示
                    messageDL.show();

                    // volley処理
                    RequestQueue queue = AppController.getInstance().getRequestQueue();

                    // webAPI呼び出し
                    String url = "https://" + api_access_url + "/37.php";
                    StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String s) {
                                    // 暗号化クラス
                                    MCrypt mCrypt = new MCrypt();
                                    String back_res_data = null;
                                    try {
                                        back_res_data = new String(mCrypt.decrypt(s), "UTF-8");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // 復号に失敗した場合
                                    if (back_res_data == null) {
                                        // Mirrors the "12" branch: a decryption failure only
                                        // closes the spinner.
                                        messageDL.hide();
                                        return;
                                    }

                                    // 値区切りにて分割
                                    String[] back_data = back_res_data.split(CommonData.Common_Separate_Value);

                                    // データがあるかのチェックとデータ設定
                                    if (back_data.length == 1) {
                                        // Same single-value "OK" check as the "12" branch.
                                        if (back_data[0].equals("OK")) {
                                            // プログレスダイアログ非表示
                                            messageDL.hide();

                                            // WebViewへ
                                            Intent intent = new Intent(getApplicationContext(), Activity_Other_WebView.class);
                                            // "c" here versus "b" in the "12" branch is the only
                                            // difference in what the web view receives.
                                            intent.putExtra("access_type", "c");
                                            intent.putExtra("access_key", other_view_key);
                                            startActivity(intent);
                                        } else {
                                            // プログレスダイアログ非表示
                                            messageDL.hide();
                                        }
                                    } else {
                                        // プログレスダイアログ非表示
                                        messageDL.hide();
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                // Network failure shows the same "通信失敗" toast as the other
                                // requests.
                                @Override
                                public void onErrorResponse(VolleyError volleyError) {
                                    // プログレスダイアログ非表示
                                    messageDL.hide();

                                    // 通信時のエラー処理
                                    Toast.makeText(
                                            getApplicationContext(),
                                            "通信失敗",
                                            Toast.LENGTH_LONG
                                    ).show();
                                }
                            }
                    ) {
                        @Override
                        protected Map<String, String> getParams() {
                            Map<String, String> params = new HashMap<>();

                            DB_Regist regist_database = new DB_Regist(getApplicationContext());
                            String[][] regist_c_data = regist_database.AllreadDB();
                            regist_database.closeDB();

                            // Overwrites the shared key field, so the key passed to the web view
                            // is always the one generated for the most recently built request.
                            other_view_key = AppController.getRandomString(20);

                            // Same format as the "12" branch, with "040" as the middle value.
                            String post_param = "\"" + regist_c_data[0][0] + "\",\"040\",\"" + other_view_key + "\"";

                            // 暗号化クラス
                            MCrypt mCrypt = new MCrypt();
                            try {
                                params.put("param", MCrypt.bytesToHex(mCrypt.encrypt(post_param)));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return params;
                        }
                    };

                    // リクエストキューに登録
                    queue.add(postRequest);
                } else if (item_data.setting_list_type == "14") {
                    // 利用規約
                    Intent intent = new Intent(getApplicationContext(), Activity_Other_Description.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // SelectNo "-1" selects the terms text; the "15" branch passes "-3" to the
                    // same screen.
                    intent.putExtra("SelectNo", "-1");
                    startActivity(intent);
                } else if (item_data.setting_list_type == "15") {
                    // 外部データ3番目の説明
                    Intent intent = new Intent(getApplicationContext(), Activity_Other_Description.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Opens the same description screen as the terms row, but with SelectNo "-3".
                    intent.putExtra("SelectNo", "-3");
                    startActivity(intent);
                } else if (item_data.setting_list_type == "22") {
                    // プロフィール変更
                    Intent intent = new Intent(getApplicationContext(), Activity_Other_ProfileEdit.class);
                    // Profile edit and help open their screens with no extras.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else if (item_data.setting_list_type == "33") {
                    // ヘルプ
                    Intent intent = new Intent(getApplicationContext(), Activity_Other_Help.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onRestart() {
        // Checked on every restart, so a flag that another screen set while this one was stopped
        // closes it as soon as it returns to the foreground.
        super.onRestart();

        // 他画面からの終了指示フラッグ
        Boolean restart_flg = mFlag.getFinishFlg();
        if (restart_flg) {
            finish();
        }
    }

    /**
     * Public, with a single View parameter, which is the signature a layout's android:onClick
     * handler needs.
     */
    public void common_header_click_1(View view) {
        // ヘッダーメニューの1番目のクリックイベント(画面を閉じる)
        finish();
    }

    /**
     * Has the same signature as the first header handler but deliberately does nothing.
     */
    public void common_header_click_2(View view) {
        // ヘッダーメニューの2番目のクリックイベント(処理なし)
    }
}
