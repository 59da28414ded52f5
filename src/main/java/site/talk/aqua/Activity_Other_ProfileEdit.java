/*
 * Lets the signed-in member edit their profile. On creation it reads the server host names from
 * preferences, fills the choice lists and posts the member ID (read from the local DB_Regist
 * table) to 22.php, then fills the form from the decrypted reply. Saving has two routes. If a new
 * picture was picked, it is uploaded as JPEG through HttpPostTask, and postCompletion then calls
 * profile_update with the folder name the server returns. With no new picture, profile_update is
 * called at once. profile_update posts the fields to 21.php and, on an OK reply, overwrites the
 * local DB_Profile row, so filename, foldername and bmp must be set before it runs.
 */
package site.talk.aqua;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements HttpPostListener so the picture upload task can report back through postCompletion or
 * postFialure.
 */
public class Activity_Other_ProfileEdit extends Activity implements HttpPostListener {

    EditText o_p_e_ET1;
    TextView o_p_e_TV1;
    TextView o_p_e_TV2;
    TextView o_p_e_TV3;
    TextView o_p_e_TV4;
    TextView o_p_e_TV5;
    TextView o_p_e_TV6;
    EditText o_p_e_ET2;
    ImageView o_p_e_IV1;
    Button o_p_e_B1;

    SharedPreferences SettingData;
    AppController CommonData;

    /**
     * Fields of the decrypted 22.php reply. The code uses nine: 0 nickname, 1 sex code, 2 area
     * label, 3 city label, 4 age label, 5 comment, 6 photo file name or "no", 7 text shown in
     * o_p_e_TV5, 8 push-setting code.
     */
    String[] user_datas;

    private ImageLoader imageLoader = AppController.getInstance().getImageLoader();

    protected ArrayAdapter<String> adapter_Area;
    protected ArrayAdapter<String> adapter_City;
    protected ArrayAdapter<String> adapter_Age;
    protected ArrayAdapter<String> adapter_InfoReceive;

    /**
     * Positions in the matching label and code arrays below. Profile loading and the dialogs set
     * them, and profile_update reads them to pick the codes it sends.
     */
    protected int selectedAreaIndex = 0;
    protected int selectedCityIndex = 0;
    protected int selectedAgeIndex = 0;
    protected int selectedInfoReceiveIndex = 0;

    /**
     * Each label array runs parallel to its No array: the adapters show the labels and the server
     * receives the code at the same index.
     */
    String[] Array_Area;
    String[] Array_AreaNo;

    String[] Array_City;
    String[] Array_CityNo;

    String[] Array_Age;
    String[] Array_AgeNo;

    String[] Array_InfoReceive;
    String[] Array_InfoReceiveNo;

    ProgressDialog messageDL;

    /**
     * Sex code taken only from the server reply; this screen has no control that changes it, and
     * it is stored in the local profile row on save.
     */
    String SelectSex;

    private static final int RESULT_PICK_IMAGEFILE = 1001;

    protected AlertDialog alertDialog_Age;

    protected AlertDialog alertDialog_info_receive;

    /**
     * Picture picked in this session; null means no new picture. It selects both the save route
     * and the photo fields sent, and it is cleared after a successful update.
     */
    private Bitmap bmp;

    /**
     * Set by the save button and by postCompletion, and read by profile_update to tell the server
     * where the uploaded picture is stored.
     */
    String filename = "";
    String foldername = "";

    /**
     * Row written to DB_Profile after an OK reply, built by profile_update as nickname, area code,
     * city code, sex, age code, comment and the photo flag.
     */
    String[] db_data = new String[6];
    /**
     * Quoted, comma-joined field list that profile_update builds and the 21.php request's
     * getParams encrypts. It is a field, so the request reads whatever value it holds when Volley
     * asks for params.
     */
    String post_param = "";

    String api_access_url;
    String photo_url;

    /**
     * True when the comment text differs from comment_check at save time. It selects which notice
     * popup appears after an OK reply.
     */
    Boolean comment_flg = false;

    /**
     * Copy of reply field 7, the baseline that profile_update compares the comment box against.
     */
    String comment_check = "";

    PopupWindow popupWin;

    /**
     * Set to "on" when the loaded profile has a photo or a picture was saved. If no new picture
     * was picked, it decides whether the local row records "on" or "off".
     */
    String ProfPhotoFlg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Server hosts come from this preferences file; an absent key yields "", which would make
        // the request URLs below host-less.
        SettingData = getSharedPreferences("LIKE_DATA", MODE_PRIVATE);

        //共通アプリケーションクラスのインスタンス化
        CommonData = (AppController)this.getApplication();
        // Resets the shared lists in AppController before the area, city and age arrays are read
        // from it below.
        CommonData.GlobalsAllInit();

        api_access_url = SettingData.getString("access_url", "");
        photo_url = SettingData.getString("photo_url","");

        // Spinner dialog shared by loading and saving. It cannot be cancelled, so each response
        // path below must hide it.
        messageDL = new ProgressDialog(this);
        messageDL.setTitle("データ登録");
        messageDL.setMessage("登録中...");
        messageDL.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        messageDL.setCancelable(false);

        setContentView(R.layout.activity_other_profile_edit);

        // Keeps the keyboard closed on entry even though the form opens with text fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams
                .SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        o_p_e_ET1 = (EditText) findViewById(R.id.o_p_e_ET1);
        o_p_e_TV1 = (TextView) findViewById(R.id.o_p_e_TV1);
        o_p_e_TV2 = (TextView) findViewById(R.id.o_p_e_TV2);
        o_p_e_TV3 = (TextView) findViewById(R.id.o_p_e_TV3);
        o_p_e_TV4 = (TextView) findViewById(R.id.o_p_e_TV4);
        o_p_e_TV5 = (TextView) findViewById(R.id.o_p_e_TV5);
        o_p_e_TV6 = (TextView) findViewById(R.id.o_p_e_TV6);
        o_p_e_ET2 = (EditText) findViewById(R.id.o_p_e_ET2);
        o_p_e_IV1 = (ImageView) findViewById(R.id.o_p_e_IV1);
        o_p_e_B1 = (Button) findViewById(R.id.o_p_e_B1);

        // Tapping the picture opens a picker, and the result comes back in onActivityResult under
        // RESULT_PICK_IMAGEFILE.
        o_p_e_IV1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From KitKat on, ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE is used, so the
                // returned URI can be opened through the content resolver.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("image/*");
                    startActivityForResult(intent, RESULT_PICK_IMAGEFILE);
                } else {
                    // On older versions the action set on the second line replaces ACTION_PICK, so
                    // the picker actually sent is ACTION_GET_CONTENT.
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    startActivityForResult(intent, RESULT_PICK_IMAGEFILE);
                }
            }
        });

        // Single-choice row layouts let the AlertDialogs below show a radio mark at the current
        // index.
        adapter_Area = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice);
        adapter_City = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice);
        adapter_Age = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice);
        adapter_InfoReceive = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice);

        Array_Area = CommonData.GlobalsGetArea(false);
        Array_AreaNo = CommonData.GlobalsGetAreaCode(false);

        for (int a_i = 0; a_i < Array_Area.length; a_i++) {

            adapter_Area.add(Array_Area[a_i]);

        }

        // Cities are first loaded for area index 0, and loading the profile reloads them for the
        // member's own area.
        Array_City = CommonData.GlobalsGetCity(Array_AreaNo[selectedAreaIndex], false);
        Array_CityNo = CommonData.GlobalsGetCityCode(Array_AreaNo[selectedAreaIndex], false);

        for (int c_i = 0; c_i < Array_City.length; c_i++) {

            adapter_City.add(Array_City[c_i]);

        }

        Array_Age = CommonData.GlobalsGetAge(false);
        Array_AgeNo = CommonData.GlobalsGetAgeCode(false);

        for (int ag_i = 0; ag_i < Array_Age.length; ag_i++) {

            adapter_Age.add(Array_Age[ag_i]);

        }

        // Push-setting labels pair by index with the codes on the next array: index 0 sends "1"
        // and index 1 sends "2".
        Array_InfoReceive = new String[]{"受信しない", "受信する"};

        Array_InfoReceiveNo = new String[]{"1", "2"};

        for (int ag_i = 0; ag_i < Array_InfoReceive.length; ag_i++) {

            adapter_InfoReceive.add(Array_InfoReceive[ag_i]);

        }

        // Hides the keyboard first so the age dialog is not covered, then opens a dialog with
        // selectedAgeIndex pre-checked.
        o_p_e_TV4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //キーボード非表示
                InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Other_ProfileEdit.this);
                builder.setTitle("年齢選択");
                // onDialogClickListener_Age is a field initializer, so it already exists when this
                // click runs even though it is declared further down.
                builder.setSingleChoiceItems(adapter_Age, selectedAgeIndex, onDialogClickListener_Age);

                alertDialog_Age = builder.create();
                alertDialog_Age.show();

            }
        });

        // Same pattern as the age picker, for the push-setting choice.
        o_p_e_TV6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //キーボード非表示
                InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Other_ProfileEdit.this);
                builder.setTitle("プッシュ通知選択");
                builder.setSingleChoiceItems(adapter_InfoReceive, selectedInfoReceiveIndex, onDialogClickListener_InfoReceive);

                alertDialog_info_receive = builder.create();
                alertDialog_info_receive.show();

            }
        });

        o_p_e_B1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                // Nickname and comment must both be non-empty before anything is sent; the first
                // empty field gets a toast and nothing is posted.
                if(o_p_e_ET1.getText().toString().isEmpty()) {

                    Toast.makeText(getApplicationContext(),"ニックネームを入力して下さい",Toast.LENGTH_LONG).show();

                } else if(o_p_e_ET2.getText().toString().isEmpty()) {

                    Toast.makeText(getApplicationContext(),"コメントを入力して下さい",Toast.LENGTH_LONG).show();

                }else{

                   // The spinner stays up until the upload or update callback hides it.
                   messageDL.show();

                   // Clears the fields shared with profile_update so that values from an earlier
                   // save cannot leak into this one.
                   db_data = new String[6];
                   post_param = "";

                   filename = "";
                   foldername = "";

                   // With a new picture, the profile update is delayed until the upload succeeds,
                   // because it needs the folder name the server returns.
                   if (bmp != null){

                       //画像有りの場合
                       HttpPostTask task = new HttpPostTask("https://" + api_access_url + "/upload_profile.php");

                       try {

                           // Random name with a .jpg suffix; the same value is sent later by
                           // profile_update as the file field.
                           filename = AppController.getRandomString(10) + ".jpg";
                           ByteArrayOutputStream bos = new ByteArrayOutputStream();

                           // 画像をJPEG形式に変換する
                           bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);

                           // 送信したい画像をセット
                           task.addImage(filename, bos.toByteArray());

                       } catch (Exception e) {

                       }

                       // イベントリスナをセット
                       task.setListener(Activity_Other_ProfileEdit.this);

                       // 非同期処理スタート
                       task.execute();

                   }else{

                       //写真無しの場合
                       profile_update();

                   }

                }

            }});

            // Loading the current profile starts at once during onCreate, with the spinner
            // covering the form until the reply arrives.
            messageDL.show();

            // The app's one RequestQueue.
            RequestQueue queue = AppController.getInstance().getRequestQueue();
            // Fetches the member's current profile; the only parameter is the encrypted member ID
            // built in getParams.
            String url = "https://"+ api_access_url + "/22.php";

            // Request a string response from the provided URL.
            StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>()
                    {
                        @Override
                        public void onResponse(String s) {

                            MCrypt mCrypt = new MCrypt();
                            String res;
                            res = "";

                            try {
                                // If decryption fails, res stays "", which splits into one empty
                                // field and makes the length check below close the screen.
                                res = new String(mCrypt.decrypt(s),"UTF-8");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            user_datas = res.split(CommonData.Common_Separate_Value);

                            // Fewer than nine fields is treated as an API error, and the activity
                            // finishes without hiding the spinner or showing a message.
                            if(user_datas.length >= 9){

                                // Any value other than "no" is taken as the photo file name under
                                // /profile/ on the photo host.
                                if(!user_datas[6].equals("no")) {

                                    ProfPhotoFlg = "on";

                                    String imageUrl = "https://" + photo_url + "/profile/" + user_datas[6];
                                    ImageLoader.ImageContainer mContainer = (ImageLoader.ImageContainer) o_p_e_IV1.getTag();
                                    // The ImageContainer kept in the view tag lets an already
                                    // loaded bitmap for the same URL be reused instead of
                                    // requesting it again.
                                    if (mContainer != null && mContainer.getBitmap() != null && mContainer.getRequestUrl().equals(imageUrl)) {
                                        o_p_e_IV1.setImageBitmap(mContainer.getBitmap());
                                    } else {
                                        // Zero for both resource IDs means no placeholder or error
                                        // image is set while loading.
                                        ImageLoader.ImageListener imageListener = ImageLoader.getImageListener(o_p_e_IV1, 0, 0);
                                        ImageLoader.ImageContainer mContainer2 = imageLoader.get(imageUrl, imageListener);
                                        o_p_e_IV1.setTag(mContainer2);
                                    }

                                }else{

                                    // With no photo, a placeholder is chosen from the sex code:
                                    // "1" and "2" get their own images and any other code gets the
                                    // third.
                                    if(user_datas[1].equals("1")){

                                        o_p_e_IV1.setImageResource(R.drawable.no_man);

                                    }else if(user_datas[1].equals("2")){

                                        o_p_e_IV1.setImageResource(R.drawable.no_woman);

                                    }else{

                                        o_p_e_IV1.setImageResource(R.drawable.no_other);

                                    }

                                }

                                o_p_e_ET1.setText(user_datas[0]);

                                // Age is matched by display label, not code. If nothing matches,
                                // the index stays at its previous value, which is 0 on first load.
                                for (int check_i = 0; check_i < Array_Age.length; check_i++) {

                                    if (Array_Age[check_i].equals(user_datas[4])) {

                                        selectedAgeIndex = check_i;
                                        break;

                                    }

                                }

                                o_p_e_TV4.setText(Array_Age[selectedAgeIndex]);

                                // Area is also matched by label, and the result decides which city
                                // list is loaded next.
                                for (int check_i = 0; check_i < Array_Area.length; check_i++) {

                                    if (Array_Area[check_i].equals(user_datas[2])) {

                                        selectedAreaIndex = check_i;
                                        break;

                                    }

                                }

                                o_p_e_TV1.setText(Array_Area[selectedAreaIndex]);

                                // Replaces the city list set up in onCreate with the cities of the
                                // member's area, so city codes stay aligned with the area.
                                Array_City = CommonData.GlobalsGetCity(Array_AreaNo[selectedAreaIndex],false);
                                Array_CityNo = CommonData.GlobalsGetCityCode(Array_AreaNo[selectedAreaIndex],false);

                                // The adapter is cleared before refilling, otherwise the area-0
                                // cities added in onCreate would remain ahead of the new ones.
                                adapter_City.clear();

                                for (int c_i = 0; c_i < Array_City.length; c_i++) {

                                    adapter_City.add(Array_City[c_i]);

                                }

                                // If the city label is not in the reloaded list, selectedCityIndex
                                // keeps its old value, which may point to an unrelated city.
                                for (int check_i = 0; check_i < Array_City.length; check_i++) {

                                    if (Array_City[check_i].equals(user_datas[3])) {

                                        selectedCityIndex = check_i;
                                        break;

                                    }

                                }

                                o_p_e_TV2.setText(Array_City[selectedCityIndex]);

                                // Sex codes other than "1" or "2" are rewritten to "1", so only
                                // those two values ever reach the local profile row.
                                SelectSex = user_datas[1];

                                if (SelectSex.equals("1")) {

                                    o_p_e_TV3.setText("男性");

                                } else if (SelectSex.equals("2")) {

                                    o_p_e_TV3.setText("女性");

                                } else {

                                    SelectSex = "1";

                                    o_p_e_TV3.setText("男性");

                                }

                                // The comment box gets field 5, but comment_check gets field 7.
                                // comment_flg therefore compares the edited text with field 7, not
                                // with the text first shown.
                                o_p_e_ET2.setText(user_datas[5]);

                                o_p_e_TV5.setText(user_datas[7]);

                                comment_check = user_datas[7];

                                // The push setting is matched by code; for example, a field-8
                                // value of "2" selects index 1, "受信する".
                                for (int check_i = 0; check_i < Array_InfoReceive.length; check_i++) {

                                    if (Array_InfoReceiveNo[check_i].equals(user_datas[8])) {

                                        selectedInfoReceiveIndex = check_i;
                                        break;

                                    }

                                }

                                o_p_e_TV6.setText(Array_InfoReceive[selectedInfoReceiveIndex]);

                                // hide keeps the dialog object so it can be shown again when
                                // saving.
                                messageDL.hide();

                            }else{

                                //API異常の場合

                                finish();

                            }

                        }
                    },
                    new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            // On a network error the form stays open and unfilled, with the
                            // default selections.
                            messageDL.hide();
                            Toast.makeText(getApplicationContext(),"通信失敗",Toast.LENGTH_LONG).show();

                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {

                    Map<String, String> params = new HashMap<String, String>();

                    //API引数セット
                    //同期DBから会員IDを取得
                    DB_Regist regist_database = new DB_Regist(getApplicationContext());
                    // The member ID is the first column of the first row in DB_Regist; an empty
                    // table there would fail before any request is sent.
                    final String[][] regist_c_data = regist_database.AllreadDB();
                    regist_database.closeDB();

                    // The single ID is wrapped in double quotes, following the same quoted-field
                    // form profile_update uses.
                    String post_param = "\"" + regist_c_data[0][0] + "\"";

                    MCrypt crypt = new MCrypt();

                    try {
                        // The encrypted quoted ID is sent as the one POST field "param". If
                        // encryption throws, the map is sent empty.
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

    //写真通信
    @Override
    public void postCompletion(byte[] response) {
        // レスポンスバイト配列を文字列に変換する
        String res_data = new String(response);

        // The upload reply is read as plain text, unlike the API replies, which are decrypted.
        String[] back_data = res_data.split(CommonData.Common_Separate_Value);

        // At least three fields are needed, with "OK" second and the folder name third. For
        // example, "x", "OK" and "img01" separated by Common_Separate_Value set foldername to
        // "img01".
        if(back_data.length >= 3) {

            if (back_data[1].equals("OK")) {

                foldername = back_data[2];

                // Only a successful upload moves on to the profile update; every other reply ends
                // the save here with a failure toast.
                profile_update();

            } else {

                messageDL.hide();
                Toast.makeText(getApplicationContext(), "写真登録失敗", Toast.LENGTH_LONG).show();

            }

        }else{

            messageDL.hide();
            Toast.makeText(getApplicationContext(), "写真登録失敗", Toast.LENGTH_LONG).show();

        }

    }

    // 非同期処理失敗した場合に呼び出される関数
    @Override
    public void postFialure() {

        // Transport failures in the upload task end the save in the same way as a rejected upload.
        messageDL.hide();
        Toast.makeText(getApplicationContext(), "写真登録失敗", Toast.LENGTH_LONG).show();

    }

    //プロフィール更新
    public void profile_update() {

        //同期DBから会員IDを取得
        DB_Regist regist_database = new DB_Regist(getApplicationContext());
        // The member ID is read again from DB_Regist on each save rather than cached.
        final String[][] regist_c_data = regist_database.AllreadDB();
        regist_database.closeDB();

        // Compared by equals, so any edit, even whitespace, counts as a comment change.
        comment_flg = !o_p_e_ET2.getText().toString().equals(comment_check);

        // The two branches send the same ten fields. Only the photo triple differs: "on",
        // foldername and filename here, and "off", "no", "no" when there is no new picture.
        if (bmp != null) {

            // Double quotes in free text are turned into single quotes so they cannot end a quoted
            // field. For example, nickname Ann "A" with ID 42 starts the list as "42","Ann 'A'".
            post_param = "\"" + regist_c_data[0][0] + "\",\""
                    + o_p_e_ET1.getText().toString().replaceAll("\"", "'") + "\",\""
                    + Array_AreaNo[selectedAreaIndex] + "\",\""
                    + Array_CityNo[selectedCityIndex] + "\",\""
                    + Array_AgeNo[selectedAgeIndex] + "\",\""
                    + o_p_e_ET2.getText().toString().replaceAll("\"", "'") + "\",\""
                    + "on" + "\",\""
                    + foldername + "\",\""
                    + filename + "\",\""
                    + Array_InfoReceiveNo[selectedInfoReceiveIndex] + "\"";

            // The local row keeps the raw text with its double quotes, unlike the posted copy.
            db_data = new String[]{o_p_e_ET1.getText().toString(),
                    Array_AreaNo[selectedAreaIndex],
                    Array_CityNo[selectedCityIndex],
                    SelectSex,
                    Array_AgeNo[selectedAgeIndex],
                    o_p_e_ET2.getText().toString(),
                    "on"};

            // Marks that a photo now exists, so a later save without a new picture still records
            // "on" locally.
            ProfPhotoFlg = "on";

        } else {

            // Without a new picture the server is told "off" with no folder or file, while the
            // local flag below depends on ProfPhotoFlg.
            post_param = "\"" + regist_c_data[0][0] + "\",\""
                    + o_p_e_ET1.getText().toString().replaceAll("\"", "'") + "\",\""
                    + Array_AreaNo[selectedAreaIndex] + "\",\""
                    + Array_CityNo[selectedCityIndex] + "\",\""
                    + Array_AgeNo[selectedAgeIndex] + "\",\""
                    + o_p_e_ET2.getText().toString().replaceAll("\"", "'") + "\",\""
                    + "off" + "\",\""
                    + "no" + "\",\""
                    + "no" + "\",\""
                    + Array_InfoReceiveNo[selectedInfoReceiveIndex] + "\"";

            //変更無しの場合

            //プロフ写有無判定
            if (ProfPhotoFlg == "on") {

                // The existing photo keeps the local flag at "on" even though the request says
                // "off".
                db_data = new String[]{o_p_e_ET1.getText().toString(),
                        Array_AreaNo[selectedAreaIndex],
                        Array_CityNo[selectedCityIndex],
                        SelectSex,
                        Array_AgeNo[selectedAgeIndex],
                        o_p_e_ET2.getText().toString(),
                        "on"};

            } else {

                db_data = new String[]{o_p_e_ET1.getText().toString(),
                        Array_AreaNo[selectedAreaIndex],
                        Array_CityNo[selectedCityIndex],
                        SelectSex,
                        Array_AgeNo[selectedAgeIndex],
                        o_p_e_ET2.getText().toString(),
                        "off"};

            }

        }

        // The app's one RequestQueue.
        RequestQueue queue = AppController.getInstance().getRequestQueue();
        // The profile update call, sent with the same encrypted param format as the load request.
        String url = "https://" + api_access_url + "/21.php";

        // Request a string response from the provided URL.
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {

                        MCrypt mCrypt = new MCrypt();
                        String res;
                        res = "";

                        try {
                            res = new String(mCrypt.decrypt(s), "UTF-8");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // A successful reply is exactly one field. The error codes ERR1 and ERR2
                        // are also single fields, so anything longer falls through to the generic
                        // failure toast.
                        final String[] back_data = res.split(CommonData.Common_Separate_Value);

                        if (back_data.length == 1) {

                            if (back_data[0].equals("OK")) {

                                // The whole DB_Profile table is deleted before db_data is written,
                                // so it holds only this one profile row.
                                DB_Profile profile_database = new DB_Profile(getApplicationContext());
                                profile_database.deleteDB();
                                profile_database.updateDB(db_data);
                                profile_database.closeDB();

                                messageDL.hide();

                                // The notice depends on what changed: picture and comment, picture
                                // only, or comment only. When neither changed, no popup appears,
                                // only the toast.
                                if (bmp != null && comment_flg) {

                                    //登録成功の場合

                                    final LinearLayout popLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.popup_window_new_mail, null);
                                    TextView popup_window_login_TV1 = (TextView) popLayout.findViewById(R.id.popup_window_login_TV1);
                                    popup_window_login_TV1.setText("コメント投稿＆写真投稿");
                                    TextView popup_window_login_TV2 = (TextView) popLayout.findViewById(R.id.popup_window_login_TV2);
                                    popup_window_login_TV2.setText("コメントと写真は、承認されるまでしばらくお待ちください。");

                                    //ポップアップウィンドを作成
                                    popupWin = new PopupWindow(o_p_e_TV1);
                                    //ポップアップウィンドのサイズ指定
                                    popupWin.setWindowLayoutMode(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                                    //ポップアップウィンドに表示するView を設定
                                    popupWin.setContentView(popLayout);
                                    // A null background along with focus and no outside touch
                                    // means the popup closes only through popupClose.
                                    popupWin.setBackgroundDrawable(null);
                                    //ポップアップウィンドの外側をタッチした場合に、ウィンドウを閉じるかどうかのフラグセット
                                    popupWin.setOutsideTouchable(false);
                                    popupWin.setFocusable(true);
                                    //ポップアップウィンドを表示
                                    popupWin.showAtLocation(o_p_e_TV1, Gravity.CENTER, 0, 0);

                                } else if (bmp != null) {

                                    //登録成功の場合

                                    final LinearLayout popLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.popup_window_new_mail, null);
                                    TextView popup_window_login_TV1 = (TextView) popLayout.findViewById(R.id.popup_window_login_TV1);
                                    popup_window_login_TV1.setText("写真投稿");
                                    TextView popup_window_login_TV2 = (TextView) popLayout.findViewById(R.id.popup_window_login_TV2);
                                    popup_window_login_TV2.setText("写真が承認されるまでしばらくお待ちください。");

                                    //ポップアップウィンドを作成
                                    popupWin = new PopupWindow(o_p_e_TV1);
                                    //ポップアップウィンドのサイズ指定
                                    popupWin.setWindowLayoutMode(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                                    //ポップアップウィンドに表示するView を設定
                                    popupWin.setContentView(popLayout);
                                    // Same popup setup as above, with the picture-only text.
                                    popupWin.setBackgroundDrawable(null);
                                    //ポップアップウィンドの外側をタッチした場合に、ウィンドウを閉じるかどうかのフラグセット
                                    popupWin.setOutsideTouchable(false);
                                    popupWin.setFocusable(true);
                                    //ポップアップウィンドを表示
                                    popupWin.showAtLocation(o_p_e_TV1, Gravity.CENTER, 0, 0);

                                } else if (comment_flg) {

                                    //登録成功の場合

                                    final LinearLayout popLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.popup_window_new_mail, null);
                                    TextView popup_window_login_TV1 = (TextView) popLayout.findViewById(R.id.popup_window_login_TV1);
                                    popup_window_login_TV1.setText("コメント投稿");
                                    TextView popup_window_login_TV2 = (TextView) popLayout.findViewById(R.id.popup_window_login_TV2);
                                    popup_window_login_TV2.setText("コメントが承認されるまでしばらくお待ちください。");

                                    //ポップアップウィンドを作成
                                    popupWin = new PopupWindow(o_p_e_TV1);
                                    //ポップアップウィンドのサイズ指定
                                    popupWin.setWindowLayoutMode(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                                    //ポップアップウィンドに表示するView を設定
                                    popupWin.setContentView(popLayout);
                                    // Same popup setup, with the comment-only text.
                                    popupWin.setBackgroundDrawable(null);
                                    //ポップアップウィンドの外側をタッチした場合に、ウィンドウを閉じるかどうかのフラグセット
                                    popupWin.setOutsideTouchable(false);
                                    popupWin.setFocusable(true);
                                    //ポップアップウィンドを表示
                                    popupWin.showAtLocation(o_p_e_TV1, Gravity.CENTER, 0, 0);

                                }

                                if (bmp != null) {

                                    // Clearing the picture makes a later save take the no-picture
                                    // route unless another image is picked.
                                    bmp = null;

                                }

                                Toast.makeText(getApplicationContext(), "更新が完了しました。", Toast.LENGTH_LONG).show();

                            } else if (back_data[0].equals("ERR1")) {

                                // ERR1 is the server rejecting the text for banned words; the form
                                // keeps the user's input so it can be edited.
                                messageDL.hide();
                                Toast.makeText(getApplicationContext(), "NGワードが含まれています。", Toast.LENGTH_LONG).show();

                            } else if (back_data[0].equals("ERR2")) {

                                messageDL.hide();
                                Toast.makeText(getApplicationContext(), "通信失敗", Toast.LENGTH_LONG).show();

                            } else {

                                messageDL.hide();
                                Toast.makeText(getApplicationContext(), "通信失敗", Toast.LENGTH_LONG).show();

                            }

                        } else {

                            messageDL.hide();
                            Toast.makeText(getApplicationContext(), "通信失敗", Toast.LENGTH_LONG).show();

                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // Volley errors leave the form unchanged, so the user can press save
                        // again.
                        messageDL.hide();
                        Toast.makeText(getApplicationContext(), "通信失敗", Toast.LENGTH_LONG).show();

                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();

                //API引数セット

                MCrypt mCrypt = new MCrypt();

                try {
                    // getParams reads the post_param field as it stands when Volley builds the
                    // body.
                    params.put("param", MCrypt.bytesToHex(mCrypt.encrypt(post_param)));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return params;

            }
        };

        // Add the request to the RequestQueue.
        queue.add(postRequest);

    }

    //年齢ダイアログ
    private DialogInterface.OnClickListener onDialogClickListener_Age = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

            // which is the tapped row. Updating the index and label together keeps profile_update
            // sending the code that matches the shown age.
            selectedAgeIndex = which;
            o_p_e_TV4.setText(adapter_Age.getItem(which));
            // Single-choice dialogs do not close on a tap by themselves, so the listener dismisses
            // the stored dialog.
            alertDialog_Age.dismiss();

        }
    };

    private DialogInterface.OnClickListener onDialogClickListener_InfoReceive = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

            // Index 0 or 1 maps to code "1" or "2" through Array_InfoReceiveNo when saving.
            selectedInfoReceiveIndex = which;
            o_p_e_TV6.setText(adapter_InfoReceive.getItem(which));
            alertDialog_info_receive.dismiss();

        }
    };

    //ギャラリー
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {

        // Cancelled picks and null intents are ignored and leave any earlier bmp in place.
        if (requestCode == RESULT_PICK_IMAGEFILE) {

            if (resultCode == RESULT_OK) {

                if (resultData != null){

                    Uri uri = resultData.getData();

                    try {

                        // The full-size image is decoded. A very large image may throw
                        // OutOfMemoryError, which is caught here instead of crashing, and bmp
                        // keeps its previous value.
                        bmp = getBitmapFromUri(uri);
                        o_p_e_IV1.setImageBitmap(bmp);

                    } catch (OutOfMemoryError ex) {

                        Toast.makeText(this, "画像が大きすぎます。", Toast.LENGTH_LONG).show();

                    } catch (IOException ex){

                        Toast.makeText(this, "画像が大きすぎます。", Toast.LENGTH_LONG).show();
                        ex.printStackTrace();

                    }

                }

            }

        }

    }

    private Bitmap getBitmapFromUri(Uri uri) throws IOException {

        // Opens the picked URI read-only through the content resolver, which works for document
        // and gallery URIs alike.
        ParcelFileDescriptor parcelFileDescriptor =
                getContentResolver().openFileDescriptor(uri, "r");

        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        // decodeFileDescriptor returns null for data it cannot decode. That null would leave bmp
        // null and make a later save take the no-picture route.
        Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
        parcelFileDescriptor.close();

        return image;

    }

    public void popupClose(View view){

        // popupWin is assigned only after a successful update with a notice, so this close handler
        // depends on that popup being open.
        popupWin.dismiss();

    }

    public void common_header_click_1(View view){

        // The header's first control simply closes the screen without saving.
        this.finish();

    }

    public void common_header_click_2(View view){


    }

}
