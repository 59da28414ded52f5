/*
 * Decides which screen opens at launch. It fails over to Activity_Error2 when there is no usable
 * network, then fetches a start-up record on a worker thread and stores the API hosts it returns.
 * If no registration key is stored yet, it makes one and has the server accept it. Back on the UI
 * thread it registers for GCM push in an AsyncTask, uploads a new push id, and routes to the login
 * top, withdrawal cancel or profile registration screen. Fields written on the worker thread
 * (api_access_url, Regist_flg) are read later by the UI-thread task, so that order of steps must
 * be kept.
 */
package site.talk.aqua;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * No content view is set. The activity only picks the next screen, and it finishes itself on each
 * branch that starts one.
 */
public class StartActivity extends AppCompatActivity {

    //for Common
    AppController CommonData;
    /**
     * The "LIKE_DATA" preferences hold the hosts from the start-up response (access_url,
     * photo_url, settle_url) and login_check. They are read back to build the 2.php and 33.php
     * URLs.
     */
    SharedPreferences SettingData;
    /**
     * Regist_flg2 becomes true when DB_Regist holds a stored key. Regist_flg becomes true only
     * when, on top of that, DB_Profile has rows. Regist_flg alone chooses between going straight
     * to the login top and asking 33.php.
     */
    boolean Regist_flg, Regist_flg2;    //新規登録済ステータス
    /**
     * Set to the application context on the UI thread before any GCM call uses it.
     */
    private Context context; //プッシュ関連変数
    /**
     * Obtained on the UI thread, or lazily inside the background task if still null. It is
     * released in onDestroy.
     */
    private GoogleCloudMessaging gcm;
    /**
     * Filled by gcm.register in the background task. It stays "" if register throws, and then
     * onPostExecute skips the upload and the caching.
     */
    private String registrationId = "";
    // プッシュ関連変数
    private String registrationId2 = ""; //プッシュ関連変数
    // プッシュ関連定数
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Sender id passed to gcm.register in doInBackground.
     */
    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    /**
     * Key for the versionCode stored next to the cached push id. getRegistrationId uses it to
     * treat an id cached before an app update as absent.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * Key of the cached push id in the preferences file returned by getGCMPreferences.
     */
    public static final String PROPERTY_REG_ID = "registration_id";

    /**
     * Profile values passed to DB_Profile.updateDB. The array is replaced with seven values from
     * the 33.php reply when that reply's status is OK2.
     */
    String db_data[] = new String[6];

    /**
     * Set from field 2 of the start-up response on the worker thread before the UI-thread task
     * starts. sendRegistrationIdToAppServer reads it to build the 3.php URL.
     */
    String api_access_url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No layout is inflated. Every outcome below ends by starting another activity and
        // finishing this one, or by waiting on a network reply.
        super.onCreate(savedInstanceState);

        //for Common
        CommonData = ((AppController) this.getApplication());
        // Runs before CommonData.Common_First_Access_Url and Common_Separate_Value are read on the
        // worker thread.
        CommonData.GlobalsAllInit();
        SettingData = getSharedPreferences("LIKE_DATA", MODE_PRIVATE);
        //ネットワーク接続チェック
        ConnectivityManager cm = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network. Both null and a
        // network that is not available send the user to Activity_Error2 with ErrorNo "2".
        NetworkInfo info = cm.getActiveNetworkInfo();

        if(info == null){
            Intent intent = new Intent(StartActivity.this, Activity_Error2.class);
            // NEW_TASK | CLEAR_TOP together with finish() below keeps StartActivity off the back
            // stack, so Back from the error screen does not return here.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("ErrorNo", "2");
            intent.putExtra("ErrorMsg", "");
            StartActivity.this.startActivity(intent);
            finish();
        }else if(!info.isAvailable()){
            Intent intent = new Intent(StartActivity.this, Activity_Error2.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("ErrorNo", "2");
            intent.putExtra("ErrorMsg", "");
            StartActivity.this.startActivity(intent);
            finish();
        }else {
            //通信はメインスレッド外で行い、画面の処理はUIスレッドで続ける
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // This worker thread runs the blocking start-up request and the
                    // key-registration loop. Both use Http.requestSync, which waits for the reply.
                    String url = CommonData.Common_First_Access_Url;
                    Http.Request request = new Http.Request();
                    request.url = url;
                    // StringResponseHandler turns the body into a UTF-8 string. The code then
                    // reads response.value only when the status code is 200.
                    Http.Response response = Http.requestSync(request, StringResponseHandler.getInstance());
                    if (response.code == 200) {
                        String str = (String) response.value;
                        // The start-up record must split into exactly six fields. Field 1 is the
                        // maintenance flag, 2 is the API host, 3 the photo host, 4 the settle host
                        // and 5 the maintenance message. For example, a reply whose field 1 is "1"
                        // opens Activity_Error2 with ErrorNo "1" and field 5 as ErrorMsg. Any
                        // other field count gives ErrorNo "2".
                        String back_data[] = str.split(CommonData.Common_Separate_Value);
                        if (back_data.length == 6) {
                            if(back_data[1].equals("1")){
                                // メンテナンス中
                                Intent intent = new Intent(StartActivity.this, Activity_Error2.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("ErrorNo", "1");
                                intent.putExtra("ErrorMsg", back_data[5]);
                                StartActivity.this.startActivity(intent);
                                finish();
                            }else {
                                //値保存
                                SharedPreferences.Editor editer = SettingData.edit();
                                editer.putString("access_url", back_data[2]);
                                editer.putString("photo_url", back_data[3]);
                                editer.putString("settle_url", back_data[4]);
                                editer.putString("login_check", "on");
                                // commit() writes synchronously. The key loop below reads
                                // access_url back from SettingData right away, so an asynchronous
                                // apply() could leave it unread.
                                editer.commit();
                                // Kept in a field for the 3.php push-id upload, which runs later
                                // from the UI-thread task.
                                api_access_url = back_data[2];

                                //初期フラグ
                                Regist_flg = false;
                                // Both flags are reset before the database checks, so a rerun of
                                // onCreate does not keep the values from an earlier pass.
                                Regist_flg2 = false;

                                // This DB_Regist handle is closed on each exit of the block: in
                                // both error branches of the loop, or at the closeDB after the
                                // loop.
                                DB_Regist regist_database = new DB_Regist(StartActivity.this);
                                if (regist_database.getCount() != 0) {
                                    //DBから登録時の情報を取得
                                    String regist_c_data[][] = regist_database.AllreadDB();
                                    // A stored key sets Regist_flg2. Only then is DB_Profile
                                    // opened, and its row count decides Regist_flg.
                                    if(regist_c_data[0][0] != "") {
                                        Regist_flg2 = true;
                                        DB_Profile profile_database = new DB_Profile(StartActivity.this);
                                        if (profile_database.getCount() != 0) {
                                            //プロフィールが登録されているので、次の画面に
                                            Regist_flg = true;
                                        }
                                        profile_database.closeDB();
                                    }
                                }
                                if (Regist_flg2 == false) {
                                    //未登録の場合はここで、KEYを取得する

                                    MCrypt mCrypt = new MCrypt();

                                    // Read back from the commit just made, so it holds field 2 of
                                    // the current start-up response.
                                    String api_domain = SettingData.getString("access_url", "");
                                    String url2;
                                    boolean key_regist_flg;
                                    key_regist_flg = false;
                                    // Each pass makes a new random 20-character key, encrypts it,
                                    // hex-encodes it and sends it to 2.php as "param". The loop
                                    // ends with the key stored only when the decrypted reply is
                                    // the single field "OK". Another single non-empty field starts
                                    // a new pass with a fresh key. A non-200 status, a reply that
                                    // will not decrypt, or a reply with several fields opens the
                                    // error screen.
                                    while (!key_regist_flg) {
                                        String regist_key = AppController.getRandomString(20);
                                        String GetData = "";
                                        try {
                                            // If encryption throws, GetData stays "" and the
                                            // request still goes out with an empty param.
                                            GetData = MCrypt.bytesToHex(mCrypt.encrypt(regist_key));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        url2 = "https://" + api_domain + "/2.php?param=" + GetData;
                                        Http.Request request2 = new Http.Request();
                                        request2.url = url2;
                                        Http.Response response2 = Http.requestSync(request2, StringResponseHandler.getInstance());
                                        if (response2.code == 200) {
                                            String str2 = (String) response2.value;
                                            String res = "";
                                            try {
                                                // When decryption throws, res stays "". Splitting ""
                                                // gives one empty field, so the !res.equals("") test
                                                // sends that case to the error branch.
                                                res = new String(mCrypt.decrypt(str2), "UTF-8");
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            //値チェック(復号できない・空の応答はエラー)
                                            String back_data3[] = res.split(CommonData.Common_Separate_Value);
                                            if (back_data3.length == 1 && !res.equals("")) {
                                                //正常にDBに登録されたらtrueに
                                                if (back_data3[0].equals("OK")) {
                                                    key_regist_flg = true;
                                                }
                                                /*登録OK*/
                                                if (key_regist_flg) {
                                                    // The table is cleared before the accepted key is
                                                    // written, so the lookup of row 0 on later launches
                                                    // finds this key.
                                                    regist_database.deleteDB();
                                                    regist_database.updateDB(regist_key);
                                                }
                                            } else {
                                                //エラー
                                                regist_database.closeDB();
                                                Intent intent = new Intent(StartActivity.this, Activity_Error2.class);
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                intent.putExtra("ErrorNo", "2");
                                                intent.putExtra("ErrorMsg", "");
                                                StartActivity.this.startActivity(intent);
                                                finish();
                                                // return ends the worker thread at this point.
                                                // closeDB has already run, and the UI-thread push
                                                // step is skipped.
                                                return;
                                            }
                                        } else {
                                            //エラー
                                            regist_database.closeDB();
                                            Intent intent = new Intent(StartActivity.this, Activity_Error2.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            intent.putExtra("ErrorNo", "2");
                                            intent.putExtra("ErrorMsg", "");
                                            StartActivity.this.startActivity(intent);
                                            finish();
                                            return;
                                        }
                                    }
                                }
                                // Reached only once a key exists, either one found in the table or
                                // one the loop just stored.
                                regist_database.closeDB();
                                // The Play Services error dialog must be shown on the UI thread,
                                // and the AsyncTask must be created and executed there too, so the
                                // rest of start-up moves to the main thread here.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        //チェックOK
                                        //プッシュ通知ID
                                        context = getApplicationContext();

                                        //Playservicesチェック
                                        if (checkPlayServices()) {
                                            // A failed checkPlayServices skips this, so
                                            // registrationId2 stays "" and any new id counts as
                                            // changed.
                                            gcm = GoogleCloudMessaging.getInstance(context);
                                            // Cached id, or "" when none is stored or it was saved
                                            // under another versionCode.
                                            registrationId2 = getRegistrationId(context);
                                        }

                                        // Run whether or not the Play Services check passed, so
                                        // the background task always has a client to call register
                                        // on.
                                        if (gcm == null) {
                                            gcm = GoogleCloudMessaging.getInstance(context);
                                        }

                                        // doInBackground does the blocking gcm.register off the
                                        // main thread. onPostExecute then runs on the UI thread to
                                        // upload the id and choose the next screen.
                                        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                                            @Override
                                            protected Void doInBackground(Void... params) {
                                                if (gcm == null) {
                                                    gcm = GoogleCloudMessaging.getInstance(context);
                                                }

                                                try {
                                                    // register blocks on the network. An IOException
                                                    // leaves registrationId unchanged, which is "" on a
                                                    // first launch.
                                                    registrationId = gcm.register(SENDER_ID);
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                                return null;
                                            }

                                            @Override
                                            protected void onPostExecute(Void result) {
                                                // The id is sent and cached only when it is
                                                // non-empty and differs from the cached one. For
                                                // example, with cached "abc" and fresh "abc",
                                                // nothing is sent.
                                                if (!registrationId.equals("") && !registrationId.equals(registrationId2)) {
                                                    // 新しい registration ID をサーバーへ送信
                                                    sendRegistrationIdToAppServer();
                                                    // 新しい registration ID の保存
                                                    storeRegistrationId(context, registrationId);
                                                }

                                                //ここで次の処理
                                                if (Regist_flg == false) {
                                                    // The app's one RequestQueue.
                                                    final RequestQueue queue = AppController.getInstance().getRequestQueue();
                                                    String url2;
                                                    // Reads the host from SettingData, which was
                                                    // committed earlier in the worker thread, rather
                                                    // than from api_access_url.
                                                    url2 = "https://" + SettingData.getString("access_url", "") + "/33.php";
                                                    // Request a string response from the provided URL
                                                    StringRequest postRequest = new StringRequest(Request.Method.POST, url2,
                                                            new com.android.volley.Response.Listener<String>() {
                                                                @Override
                                                                public void onResponse(String strBody) {
                                                                    // Volley delivers onResponse on the main thread, so
                                                                    // starting activities here needs no thread switch.
                                                                    String res = "";

                                                                    //strBodyを復号化する
                                                                    MCrypt mCrypt = new MCrypt();
                                                                    try {
                                                                        // If decryption fails, res stays "". That splits
                                                                        // into one field and falls to the error screen
                                                                        // below.
                                                                        res = new String(mCrypt.decrypt(strBody), "UTF-8");
                                                                    } catch (Exception e) {
                                                                        e.printStackTrace();
                                                                    }

                                                                    String back_data[] = res.split(CommonData.Common_Separate_Value);
                                                                    // The reply must have eight fields: a status in
                                                                    // field 0 and seven profile values in fields 1–7.
                                                                    // OK1 opens withdrawal cancel, OK2 stores the
                                                                    // profile and opens the login top, and OK3 opens
                                                                    // profile registration.
                                                                    if (back_data.length == 8) {
                                                                        if (back_data[0].equals("OK1")) {
                                                                            Intent intent = new Intent(getApplicationContext(), Activity_Withdrawal_Cancel.class);
                                                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                            StartActivity.this.startActivity(intent);
                                                                            finish();

                                                                        } else if (back_data[0].equals("OK2")) {
                                                                            // Takes fields 1 through 7, skipping the status in
                                                                            // field 0, as the seven values for DB_Profile.
                                                                            db_data = new String[]{back_data[1], back_data[2], back_data[3],
                                                                                    back_data[4], back_data[5], back_data[6], back_data[7]};
                                                                            //DB登録処理
                                                                            DB_Profile database = new DB_Profile(getApplicationContext());
                                                                            // Any earlier profile is cleared before the new
                                                                            // values are written. The handle is then closed
                                                                            // before leaving the screen.
                                                                            database.deleteDB();
                                                                            database.updateDB(db_data);
                                                                            database.closeDB();
                                                                            Intent intent = new Intent(getApplicationContext(), Activity_Main_LoginTop.class);
                                                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                            StartActivity.this.startActivity(intent);
                                                                            finish();

                                                                        } else if (back_data[0].equals("OK3")) {
                                                                            //プロフィール登録画面に遷移
                                                                            Intent intent = new Intent(getApplicationContext(), Activity_ProfileRegist.class);
                                                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                            StartActivity.this.startActivity(intent);
                                                                            finish();
                                                                        }
                                                                    } else {
                                                                        //エラー
                                                                        Intent intent = new Intent(getApplicationContext(), Activity_Error2.class);
                                                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                        intent.putExtra("ErrorNo", "2");
                                                                        intent.putExtra("ErrorMsg", "");
                                                                        StartActivity.this.startActivity(intent);
                                                                        finish();
                                                                    }
                                                                }
                                                            },
                                                            new com.android.volley.Response.ErrorListener() {
                                                                // Network failures and non-success HTTP statuses
                                                                // from 33.php end at the same ErrorNo "2" screen as
                                                                // a malformed reply.
                                                                @Override
                                                                public void onErrorResponse(VolleyError error) {
                                                                    //エラー
                                                                    Intent intent = new Intent(getApplicationContext(), Activity_Error2.class);
                                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                    intent.putExtra("ErrorNo", "2");
                                                                    intent.putExtra("ErrorMsg", "");
                                                                    StartActivity.this.startActivity(intent);
                                                                    finish();
                                                                }
                                                            }
                                                    ) {
                                                        @Override
                                                        protected Map<String, String> getParams() {
                                                            // Volley calls getParams when it builds the POST
                                                            // body, so the DB read and encryption happen when
                                                            // the request is sent.
                                                            Map<String, String> params = new HashMap<>();
                                                            //ANDROIDID取得
                                                            String ANDROID_ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                                                            if (ANDROID_ID.equals("")) {
                                                                ANDROID_ID = "-";
                                                            }
                                                            String model_name = "";
                                                            //端末の情報を取得
                                                            Field[] fields = Build.class.getDeclaredFields();
                                                            //機種名の取得
                                                            for (Field field : fields) {
                                                                // Build fields are scanned by reflection and only
                                                                // MODEL is used. An empty value or an exception
                                                                // leaves model_name "", which becomes "-".
                                                                field.setAccessible(true);
                                                                try {
                                                                    if (field.getName().equals("MODEL")) {
                                                                        if (!field.get(null).equals("")) {
                                                                            model_name = field.get(null).toString();
                                                                        }
                                                                    }
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }

                                                            if (model_name.equals("")) {
                                                                model_name = "-";
                                                            }

                                                            String post_param = "";
                                                            DB_Regist regist_database = new DB_Regist(getApplicationContext());
                                                            String regist_c_data[][] = regist_database.AllreadDB();
                                                            regist_database.closeDB();
                                                            //パラメータ加工
                                                            post_param = "\"" + regist_c_data[0][0] + "\"";
                                                            post_param += ",\"" + ANDROID_ID + "\"";
                                                            post_param += ",\"" + model_name + "\"";
                                                            //暗号化　POSTに送るパラメータ加工_last
                                                            MCrypt crypt = new MCrypt();
                                                            try {
                                                                // The list is encrypted, hex-encoded and sent as the
                                                                // single form field "param". If encryption throws,
                                                                // the map is empty and the POST carries no param.
                                                                params.put("param", MCrypt.bytesToHex(crypt.encrypt(post_param)));
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                            return params;
                                                        }
                                                    };

                                                    // Queued on the shared application queue. One of the
                                                    // two listeners above then finishes this activity.
                                                    queue.add(postRequest);

                                                } else {
                                                    //ログイントップ画面へ
                                                    Intent intent = new Intent(getApplicationContext(), Activity_Main_LoginTop.class);
                                                    // Regist_flg means both a key and a profile are
                                                    // stored, so the server check is skipped.
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    StartActivity.this.startActivity(intent);
                                                    finish();
                                                }
                                            }
                                        };
                                        // The three nulls fill the varargs. Execution order
                                        // relative to other AsyncTasks follows the platform
                                        // default.
                                        task.execute(null, null, null);
                                    }
                                });
                            }
                        }else {
                            // 処理異常
                            Intent intent = new Intent(StartActivity.this, Activity_Error2.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("ErrorNo", "2");
                            intent.putExtra("ErrorMsg", "");
                            StartActivity.this.startActivity(intent);
                            finish();
                        }
                    } else {
                        //通信エラー
                        Intent intent = new Intent(StartActivity.this, Activity_Error2.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("ErrorNo", "2");
                        intent.putExtra("ErrorMsg", "");
                        StartActivity.this.startActivity(intent);
                        finish();
                    }
                }
            }).start();
        }
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS. A user-recoverable code shows the resolution
     * dialog with request code 9000 and keeps the activity alive. Any other code finishes it. Both
     * failure cases return false.
     */
    private boolean checkPlayServices() {

        // GooglePlayServicesが有効かどうか
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Gives the cached push id only when it was stored under the current versionCode. Otherwise it
     * returns "", so onPostExecute treats any fresh id as new.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);

        // get stored regID
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.equals("")) {
            return "";
        }
        // check if app was updated; if so, the registration ID is discarded
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            return "";
        }
        return registrationId;
    }

    /**
     * Looks up this package's own versionCode. NameNotFoundException is rethrown unchecked, so
     * callers do not handle it.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("パッケージが見つかりません:" + e);
        }
    }

    /**
     * A private preferences file named after the class's simple name. It is kept apart from
     * "LIKE_DATA".
     */
    private SharedPreferences getGCMPreferences(Context context) {
        return getSharedPreferences(StartActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    /**
     * Saves the id together with the current versionCode, so getRegistrationId can reject it after
     * an app update. commit() writes synchronously.
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    /**
     * 登録したIDをサーバーへ送信
     */
    private void sendRegistrationIdToAppServer() {
        // The app's one RequestQueue.
        final RequestQueue queue = AppController.getInstance().getRequestQueue();
        String url2;
        // Built from api_access_url, which the worker thread set before the AsyncTask that calls
        // this method.
        url2 = "https://" + api_access_url + "/3.php";
        // Request a string response from the provided URL
        StringRequest postRequest = new StringRequest(Request.Method.POST, url2,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String strBody) {
                        String res = "";

                        //strBodyを復号化する
                        MCrypt mCrypt = new MCrypt();
                        try {
                            res = new String(mCrypt.decrypt(strBody), "UTF-8");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        res.split(CommonData.Common_Separate_Line);
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    // Upload failures are ignored. The push id was already cached by
                    // storeRegistrationId, and screen routing does not depend on this request.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        //なにもしない
                    }
                }
        )

        {
            @Override
            protected Map<String, String> getParams() {
                // Evaluated when Volley sends the request. The stored key and the registrationId
                // field are read at that moment.
                Map<String, String> params = new HashMap<>();
                String post_param = "";
                DB_Regist regist_database = new DB_Regist(getApplicationContext());
                String regist_c_data[][] = regist_database.AllreadDB();
                regist_database.closeDB();
                //パラメータ加工
                post_param = "\"" + regist_c_data[0][0] + "\"";
                // Two quoted values, stored key then push id. Key k1 and id r1 give "k1","r1"
                // before encryption.
                post_param += ",\"" + registrationId + "\"";
                //暗号化　POSTに送るパラメータ加工_last
                MCrypt crypt = new MCrypt();
                try {
                    // Encrypted and hex-encoded into "param" as for 33.php. If encryption throws,
                    // the POST carries no param.
                    params.put("param", MCrypt.bytesToHex(crypt.encrypt(post_param)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return params;
            }
        };
        // Add the request to the RequestQueue.
        queue.add(postRequest);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume. It can show the Play Services dialog again, or finish the activity
        // when the error cannot be fixed by the user.
        checkPlayServices();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the newest launch intent.
        setIntent(intent);
    }

    @Override
    protected void onDestroy() {
        // gcm is null when start-up ended before the UI-thread step, for example on a network or
        // maintenance error.
        if (gcm != null) {
            gcm.close();
        }
        super.onDestroy();
    }
}
