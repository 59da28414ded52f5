/*
 * Shows another member's profile and a compose area for sending them a message, with favorite,
 * limiter unlock, report and block actions. onCreate reads the member key from the intent, posts
 * an encrypted request to 10.php and fills the header views, flags and unread badge from the split
 * reply, then may open a new-mail popup. When a picture is attached, sending runs in two steps:
 * HttpPostTask uploads the JPEG to upload_mail.php, and postCompletion passes the returned folder
 * name on to mail_send. Without a picture, mail_send is called directly and posts to 9.php. The
 * fields bmp, filename, foldername, post_param and db_data carry state between these steps and the
 * later Volley callbacks, and a successful send is stored in DB_Mail and DB_MailBox.
 */
package site.talk.aqua;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Registered as the HttpPostTask listener by the send button, so the picture upload result arrives
 * in postCompletion or postFialure rather than in a Volley callback.
 */
public class Activity_Main_Mail3 extends Activity implements HttpPostListener {
    /**
     * Static so that another screen can reach it; a fresh FinishFlg replaces it in every onCreate,
     * and onRestart closes this screen when its flag is set.
     */
    public static FinishFlg mFlag = null;
    AppController CommonData;
    SharedPreferences SettingData;
    String api_access_url;
    /**
     * Taken from the application singleton when the field is initialised; it is used only to load
     * the profile photo into m_m3_IV1.
     */
    private ImageLoader imageLoader = AppController.getInstance().getImageLoader();
    /**
     * Spinner for the profile fetch, limiter unlock, report and block requests; it is not
     * cancelable, so each response path has to hide it.
     */
    ProgressDialog messageDL;
    /**
     * Spinner for the send flow; it is shown once by the send button and hidden by whichever
     * upload or 9.php outcome ends the flow.
     */
    ProgressDialog messageDL2;
    PopupWindow popupWin;
    LinearLayout m_m3_LL1;
    LinearLayout m_m3_LL2;
    TextView m_m3_TV1;
    ScrollView m_m3_SV1;
    ImageView m_m3_IV1;
    TextView m_m3_TV2;
    TextView m_m3_TV3;
    TextView m_m3_TV4;
    TextView m_m3_TV5;
    EditText m_m3_ET1;
    ImageButton m_m3_IB1;
    ImageButton m_m3_IB2;
    TextView m_m3_CTV1;
    Button m_m3_B3;
    /**
     * Key of the member shown here, taken from the "user_seq" intent extra; it is the second
     * quoted field of every request and the row key in DB_Favorite.
     */
    String user_seq;
    /**
     * Fields of the decrypted 10.php reply: 0 is shown after a sex sign, 1 is the sex code, 2 to 4
     * fill text views, 5 is a photo file name or "no", 6 is the limiter state, 7 and 8 are
     * numbers, and 10 and 11 feed the new-mail popup.
     */
    String[] user_datas;
    DB_Favorite favorite_database;
    String photo_url;

    /**
     * Read from reply field 8; any value above zero shows the m_m3_CTV1 badge.
     */
    int unread_mail_count = 0;
    /**
     * Read from reply field 7 and shown in the limiter confirmation title as the point cost.
     */
    int limit_unlock_point = 0;

    /**
     * Request code passed with both picker intents; onActivityResult ignores results that carry
     * any other code.
     */
    private static final int RESULT_PICK_IMAGEFILE = 1001;
    /**
     * Picture attached to the next message; the send button and mail_send test this field, not
     * image_flg, to choose the photo path.
     */
    private Bitmap bmp;
    /**
     * True while m_m3_IB1 shows the delete icon, which makes the next tap on that button drop the
     * picture instead of opening the picker.
     */
    private boolean image_flg = false;
    /**
     * Random upload name made just before the upload; mail_send then sends the same name, so the
     * message refers to the uploaded file.
     */
    String filename = "";
    /**
     * Set from field 2 of a successful upload reply and sent by mail_send on the photo path.
     */
    String foldername = "";

    /**
     * Whether user_seq is stored in DB_Favorite; it also sets the m_m3_TV1 colour.
     */
    private boolean favarite_flg = false;

    /**
     * Row written to DB_Mail after a successful send; kept in a field because the Volley listener
     * reads it after mail_send has returned.
     */
    String[] db_data = new String[6];
    /**
     * Quoted six-field message built by mail_send and read by that request's getParams; it holds
     * the values of the latest mail_send call.
     */
    String post_param = "";

    /**
     * Filled only when the profile reply has at least 12 fields.
     */
    String new_mail_name = "";
    String new_mail_msg = "";

    /**
     * True once the limiter is unlocked, either from reply field 6 being "on" or after a 35.php
     * "OK"; while it is true, limiter_change does nothing.
     */
    boolean limiter_flg = false;

    DB_Mail mail_database;
    DB_MailBox mailbox_database;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A new flag object each time the screen is created, so a flag left over from an earlier
        // instance does not close this one.
        mFlag = new FinishFlg();

        SettingData = getSharedPreferences("LIKE_DATA", MODE_PRIVATE);
        CommonData = (AppController) this.getApplication();
        CommonData.GlobalsAllInit();

        api_access_url = SettingData.getString("access_url", "");
        photo_url = SettingData.getString("photo_url", "");

        Intent intent = getIntent();
        user_seq = intent.getStringExtra("user_seq");

        messageDL = new ProgressDialog(this);
        messageDL.setTitle("データ取得");
        messageDL.setMessage("取得中...");
        messageDL.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        messageDL.setCancelable(false);

        messageDL2 = new ProgressDialog(this);
        messageDL2.setTitle("メール送信");
        messageDL2.setMessage("送信中...");
        messageDL2.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        messageDL2.setCancelable(false);

        // The layout must be set before the findViewById calls below, or they would find nothing.
        setContentView(R.layout.activity_main_mail3);

        m_m3_LL1 = (LinearLayout) findViewById(R.id.m_m3_LL1);
        m_m3_LL2 = (LinearLayout) findViewById(R.id.m_m3_LL2);
        m_m3_TV1 = (TextView) findViewById(R.id.m_m3_TV1);
        m_m3_SV1 = (ScrollView) findViewById(R.id.m_m3_SV1);
        m_m3_IV1 = (ImageView) findViewById(R.id.m_m3_IV1);
        m_m3_TV2 = (TextView) findViewById(R.id.m_m3_TV2);
        m_m3_TV3 = (TextView) findViewById(R.id.m_m3_TV3);
        m_m3_TV4 = (TextView) findViewById(R.id.m_m3_TV4);
        m_m3_TV5 = (TextView) findViewById(R.id.m_m3_TV5);
        m_m3_ET1 = (EditText) findViewById(R.id.m_m3_ET1);
        m_m3_IB1 = (ImageButton) findViewById(R.id.m_m3_IB1);
        m_m3_IB2 = (ImageButton) findViewById(R.id.m_m3_IB2);
        m_m3_B3 = (Button) findViewById(R.id.m_m3_B3);

        m_m3_CTV1 = (TextView) findViewById(R.id.m_m3_CTV1);

        // Runs after m_m3_TV1 is looked up, because it sets that view's colour.
        favorite_check();

        //ソフトキーボードを常に非表示に
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Toggles the attachment: with a picture attached it clears bmp and restores the picture
        // icon; otherwise it opens an image picker whose result arrives in onActivityResult.
        m_m3_IB1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (image_flg) {
                    bmp = null;
                    image_flg = false;
                    m_m3_IB1.setImageResource(R.drawable.picture_button);

                } else {

                    // On KitKat and later the document picker with CATEGORY_OPENABLE is used, so
                    // the returned Uri can be opened with openFileDescriptor in getBitmapFromUri.
                    if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.KITKAT) {
                        // SAF インテント
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

                        // 読み出しやバーチャルデータ
                        intent.addCategory(Intent.CATEGORY_OPENABLE);

                        // 画像
                        intent.setType("image/*");

                        startActivityForResult(intent, RESULT_PICK_IMAGEFILE);
                    }else {
                        Intent intent = new Intent(Intent.ACTION_PICK);
                        // setAction replaces ACTION_PICK, so older devices actually get an
                        // ACTION_GET_CONTENT chooser limited to images.
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        intent.setType("image/*");
                        startActivityForResult(intent, RESULT_PICK_IMAGEFILE);
                    }

                }
            }
        });

        // Sends the message: it hides the keyboard, requires text or a picture, shows messageDL2,
        // then either uploads the picture first or goes straight to mail_send.
        m_m3_IB2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                // Only an empty field with no picture is rejected; text made only of spaces still
                // counts as content.
                if (m_m3_ET1.getText().toString().equals("") && bmp == null) {
                    Toast.makeText(getApplicationContext(), "内容を入力して下さい。", Toast.LENGTH_LONG).show();

                } else {
                    messageDL2.show();

                    if (bmp != null) {

                        // Photo path: the upload must finish before the message is posted, because
                        // mail_send needs the folder name that the upload reply returns.
                        HttpPostTask task = new HttpPostTask("https://" + api_access_url + "/upload_mail.php");

                        try {
                            // Ten random characters plus ".jpg"; kept in the field so the later
                            // mail_send call can send the same name.
                            filename = CommonData.getRandomString(10) + ".jpg";
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            // Compressed at JPEG quality 100 into memory, and the byte array is
                            // handed to the task under the random file name.
                            bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                            task.addImage(filename, bos.toByteArray());
                        } catch (Exception e) {

                        }

                        // The listener is set before execute so that the result callbacks reach
                        // this activity.
                        task.setListener(Activity_Main_Mail3.this);
                        task.execute();

                    } else {
                        mail_send();
                    }

                }
            }
        });

        // The spinner is shown before the profile request is queued; it is hidden by the success
        // branch or by the error listener.
        messageDL.show();

        RequestQueue queue = AppController.getInstance().getRequestQueue();
        String url = "https://" + api_access_url + "/10.php";

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {

                        // If decryption throws, res stays empty; "".split(...) gives one empty
                        // element, so the length check below closes the screen.
                        MCrypt mCrypt= new MCrypt();
                        String res = "";
                        try {
                            res = new String(mCrypt.decrypt(s), "UTF-8");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // String.split treats Common_Separate_Value as a regular expression and
                        // drops trailing empty fields, which can lower the count checked next.
                        user_datas = res.split(CommonData.Common_Separate_Value);

                        // Fewer than 9 fields cannot fill the views below, which read up to index
                        // 8, so the screen is closed instead.
                        if(user_datas.length < 9){
                            finish();
                        }else{

                            if (!user_datas[5].equals("no")) {
                                String imageUrl = "https://" + photo_url + "/profile/" + user_datas[5] ;

                                // The ImageContainer stored in the view's tag lets a bitmap that
                                // is already loaded for the same URL be reused without asking
                                // ImageLoader again.
                                ImageLoader.ImageContainer mContainer = (ImageLoader.ImageContainer) m_m3_IV1.getTag();

                                if(mContainer != null && mContainer.getBitmap() != null &&  mContainer.getRequestUrl().equals(imageUrl)){
                                    m_m3_IV1.setImageBitmap(mContainer.getBitmap());
                                }else{
                                    // Passing 0 for both the default and the error image leaves
                                    // the view unchanged until a bitmap arrives; the new container
                                    // is saved in the tag for the check above.
                                    ImageLoader.ImageListener imageListener = ImageLoader.getImageListener(
                                            m_m3_IV1, 0, 0);
                                    ImageLoader.ImageContainer mContainer1 = imageLoader.get(imageUrl, imageListener);

                                    m_m3_IV1.setTag(mContainer1);
                                }

                            } else {
                                // With no photo, a placeholder is chosen by sex code: "1" gives
                                // no_man, "2" gives no_woman, and any other value gives no_other.
                                if (user_datas[1].equals("1")) {
                                    m_m3_IV1.setImageResource(R.drawable.no_man);
                                } else if (user_datas[1].equals("2")) {
                                    m_m3_IV1.setImageResource(R.drawable.no_woman);
                                } else {
                                    m_m3_IV1.setImageResource(R.drawable.no_other);
                                }
                            }

                            // Only code "1" gets ♂; every other code, including values that are
                            // neither "1" nor "2", is shown with ♀.
                            if (user_datas[1].equals("1")) {
                                m_m3_TV2.setText("♂" + user_datas[0]);
                            } else {
                                m_m3_TV2.setText("♀" + user_datas[0]);
                            }

                            m_m3_TV3.setText(user_datas[2]);
                            m_m3_TV4.setText(user_datas[3]);
                            m_m3_TV5.setText(user_datas[4]);

                            if (user_datas[6].equals("on")) {
                                limiter_flg = true;
                            } else {
                                limiter_flg = false;
                            }

                            // Integer.parseInt throws NumberFormatException if field 7 or 8 is not
                            // a plain integer, and that would stop this listener before the
                            // spinner is hidden.
                            limit_unlock_point = Integer.parseInt(user_datas[7]);
                            unread_mail_count = Integer.parseInt(user_datas[8]);

                            if (unread_mail_count > 0) {
                                m_m3_CTV1.setVisibility(View.VISIBLE);
                            } else {
                                m_m3_CTV1.setVisibility(View.GONE);
                            }


                            // There is no else branch, so the button keeps its layout look unless
                            // the reply says the limiter is already on.
                            if (limiter_flg) {
                                m_m3_B3.setText("リミッター解除済み");
                                int color=getResources().getColor(R.color.btn_text_color2);
                                m_m3_B3.setBackgroundColor(color);
                            }

                            // Field 9 is not read here; fields 10 and 11 carry an optional
                            // new-mail notice.
                            if(user_datas.length >= 12){
                                new_mail_name = user_datas[10];
                                new_mail_msg = user_datas[11];

                                // The popup is skipped for an empty message, and also when the
                                // activity is finishing, so no window is attached to a closing
                                // screen.
                                if(!new_mail_msg.equals("") && !isFinishing()){
                                    LinearLayout popLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.popup_window_new_mail, null);

                                    TextView popupTextView1 = (TextView) popLayout.findViewById(R.id.popup_window_login_TV1);
                                    popupTextView1.setText(new_mail_name);

                                    TextView popupTextView2 = (TextView) popLayout.findViewById(R.id.popup_window_login_TV2);
                                    popupTextView2.setText(new_mail_msg);

                                    // The popup is anchored on the scroll view and fills the
                                    // screen. Because it is focusable and ignores outside touches,
                                    // it stays open until popupClose dismisses it.
                                    popupWin = new PopupWindow(m_m3_SV1);
                                    popupWin.setWindowLayoutMode(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                                    popupWin.setContentView(popLayout);
                                    popupWin.setBackgroundDrawable(null);
                                    popupWin.setOutsideTouchable(false);
                                    popupWin.setFocusable(true);

                                    popupWin.showAtLocation(m_m3_SV1, Gravity.CENTER, 0, 0);
                                }
                            }

                            messageDL.hide();
                        }
                    }
                },

                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network error the screen stays open with its layout defaults and
                        // only a failure toast is shown.
                        messageDL.hide();
                        Toast.makeText(getApplicationContext(), "通信失敗", Toast.LENGTH_LONG).show();
                    }
                }
        ) {

            // Volley calls this when it sends the request. The body is two quoted fields, the
            // first cell of DB_Regist's first row and user_seq, so values A and 42 give "A","42";
            // this text is encrypted and hex-encoded into "param". If encryption throws, the map
            // goes out empty.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                DB_Regist regist_database = new DB_Regist(getApplicationContext());
                String[][] regist_c_data = regist_database.AllreadDB();
                regist_database.closeDB();

                String post_param = "\"" + regist_c_data[0][0] + "\",\"" + user_seq + "\"";

                MCrypt crypt = new MCrypt();

                try {
                    params.put("param", MCrypt.bytesToHex(crypt.encrypt(post_param)));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return params;
            }
        };

        queue.add(postRequest);

    }

    /**
     * Returning to this screen closes it when another screen has set the shared finish flag.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        if (mFlag.getFinishFlg()) {
            this.finish();
        }
    }

    /**
     * Only a picker result with the matching request code and RESULT_OK is used; a null Intent
     * leaves the current attachment as it was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {

        if (requestCode == RESULT_PICK_IMAGEFILE && resultCode == RESULT_OK) {

            // SAF インテント
            Uri uri = null;

            if (resultData != null) {
                uri = resultData.getData();

                try {
                    // The image flag and the delete icon are set only after decoding succeeds. On
                    // OutOfMemoryError, bmp keeps its previous value and a "too large" toast is
                    // shown.
                    bmp = getBitmapFromUri(uri);
                    image_flg = true;
                    m_m3_IB1.setImageResource(R.drawable.delete_button);

                } catch (OutOfMemoryError e) {
                    Toast.makeText(this, "画像が大きすぎます。", Toast.LENGTH_LONG).show();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Opens the Uri read-only through the content resolver and decodes it at full size with no
     * downsampling, which is why large images can exhaust memory. BitmapFactory returns null for
     * data it cannot decode.
     */
    private Bitmap getBitmapFromUri(Uri uri) throws IOException {
        ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
        parcelFileDescriptor.close();
        return image;
    }

    /**
     * The upload reply is raw bytes decoded with the platform charset, not decrypted. It needs at
     * least 3 fields with field 1 equal to "OK"; for example "x", "OK", "f1" sets foldername to
     * "f1" and continues the send.
     */
    @Override
    public void postCompletion(byte[] response) {
        String res_data = new String(response);
        String[] back_data = res_data.split(CommonData.Common_Separate_Value);

        if (back_data.length >= 3) {

            if (back_data[1].equals("OK")) {
                foldername = back_data[2];

                mail_send();

            } else {

                // A failed upload ends the send flow here, so the spinner is hidden and the
                // message is not posted.
                messageDL2.hide();
                Toast.makeText(getApplicationContext(), "写真登録失敗", Toast.LENGTH_LONG).show();
            }
        } else {

            messageDL2.hide();
            Toast.makeText(getApplicationContext(), "写真登録失敗", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Called by HttpPostTask when the upload itself fails; the flow stops just as it does after a
     * rejected upload reply.
     */
    @Override
    public void postFialure() {
        messageDL2.hide();
        Toast.makeText(getApplicationContext(), "写真登録失敗", Toast.LENGTH_LONG).show();
    }

    /**
     * Posts the message to 9.php. With an empty text field, a fixed marker string is sent as the
     * body so that a photo-only message still has text.
     */
    void mail_send() {
        String send_msg = m_m3_ET1.getText().toString();

        if(send_msg.equals("")){
            send_msg = "_-_-_-PHOTO_-_-_-";
        }

        DB_Regist regist_database = new DB_Regist(getApplicationContext());
        String[][] regist_c_data = regist_database.AllreadDB();
        regist_database.closeDB();

        // Local device time in "yyyy-MM-dd HH:mm:ss" form; it goes only into the DB_Mail row and
        // is not sent to the server.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String now_date = sdf.format(new Date());

        db_data = new String[6];
        post_param = "";

        // Six quoted fields: account cell, user_seq, text, "on", foldername and filename. Double
        // quotes in the text become single quotes so that they cannot end a field early, for
        // example say "hi" becomes say 'hi'.
        if (bmp != null) {
            post_param = "\"" + regist_c_data[0][0] + "\",\"" + user_seq + "\",\"" + send_msg.replaceAll("\"", "'") + "\",\"on\",\"" + foldername + "\",\"" + filename + "\"";
            db_data = new String[]{"1", "0", send_msg, now_date, "on", user_seq};
        } else {
            // Text-only messages send "off" and "-" in place of the folder and file names; db_data
            // records the same on/off flag.
            post_param = "\"" + regist_c_data[0][0] + "\",\"" + user_seq + "\",\"" + send_msg.replaceAll("\"", "'") + "\",\"off\",\"-\",\"-\"";
            db_data = new String[]{"1", "0", send_msg, now_date, "off", user_seq};
        }

        RequestQueue queue = AppController.getInstance().getRequestQueue();
        String url = "https://" + api_access_url + "/9.php";

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {

                        MCrypt mCrypt= new MCrypt();
                        String res = "";
                        try {
                            res = new String(mCrypt.decrypt(s), "UTF-8");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        String[] back_data = res.split(CommonData.Common_Separate_Value);

                        // Split drops trailing empty strings, so a reply made only of separators
                        // yields zero fields and falls to the failure toast below.
                        if (back_data.length >= 1) {

                            // Success needs "OK" and exactly 10 fields; fields 1 to 9, with "1"
                            // put in front, form the mailbox row. An "OK" reply of any other
                            // length falls through to the final else.
                            if (back_data[0].equals("OK") && back_data.length == 10) {

                                String[] mailbox_Data = {"1", back_data[1], back_data[2], back_data[3], back_data[4], back_data[5], back_data[6], back_data[7], back_data[8], back_data[9]};
                                mail_database = new DB_Mail(getApplicationContext());
                                // The sent message is saved locally only after the server accepts
                                // it, and each database is opened and closed around its one call.
                                mail_database.insertDB(db_data);
                                mail_database.closeDB();

                                mailbox_database = new DB_MailBox(getApplicationContext());
                                mailbox_database.updateDB(mailbox_Data);
                                mailbox_database.closeDB();

                                // Clears the picture, icon and text so that the next send starts
                                // empty.
                                bmp = null;
                                image_flg = false;
                                m_m3_IB1.setImageResource(R.drawable.picture_button);
                                m_m3_ET1.setText("");
                                messageDL2.hide();

                                Toast.makeText(getApplicationContext(), "送信が完了しました。", Toast.LENGTH_LONG).show();
                            } else if (back_data[0].equals("ERR1")) {

                                messageDL2.hide();
                                Toast.makeText(getApplicationContext(), "NGワードが含まれています。", Toast.LENGTH_LONG).show();

                            } else if (back_data[0].equals("ERR2")) {
                                messageDL2.hide();
                                Intent intent = new Intent(getApplicationContext(), Activity_Error1.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);

                            } else if (back_data[0].equals("ERR3")){
                                messageDL2.hide();
                                Toast.makeText(getApplicationContext(), "送信失敗", Toast.LENGTH_LONG).show();
                            }else {
                                messageDL2.hide();
                                Toast.makeText(getApplicationContext(), "通信失敗", Toast.LENGTH_LONG).show();
                            }

                        } else {

                            messageDL2.hide();
                            Toast.makeText(getApplicationContext(), "通信失敗", Toast.LENGTH_LONG).show();
                        }

                    }
                },

                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        messageDL2.hide();
                        Toast.makeText(getApplicationContext(), "通信失敗", Toast.LENGTH_LONG).show();
                    }
                }
        ) {

            // Reads the post_param field when Volley sends the request, not when mail_send built
            // it.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                MCrypt mCrypt = new MCrypt();

                try {
                    params.put("param", MCrypt.bytesToHex(mCrypt.encrypt(post_param)));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return params;
            }
        };

        queue.add(postRequest);

    }

    /**
     * Scrolls the profile scroll view to its bottom.
     */
    public void mail_view(View view) {
        m_m3_SV1.fullScroll(ScrollView.FOCUS_DOWN);
    }

    /**
     * Removing deletes the user_seq row. Adding deletes it first and then writes it again, so the
     * table never holds two rows for one member. Either way, the flag and the m_m3_TV1 colour
     * change to match.
     */
    public void favorite_change(View view) {
        if (favarite_flg) {
            favorite_database = new DB_Favorite(this);
            favorite_database.deleteDB(user_seq);
            favorite_database.closeDB();
            favarite_flg = false;
            m_m3_TV1.setTextColor(Color.parseColor("#ffffff"));
        } else {
            favorite_database = new DB_Favorite(this);
            favorite_database.deleteDB(user_seq);
            favorite_database.updateDB(user_seq);
            favorite_database.closeDB();
            favarite_flg = true;
            m_m3_TV1.setTextColor(Color.parseColor("#a1c4ea"));
        }
    }

    /**
     * A null result, or an empty first element, counts as not a favorite; any other first element
     * counts as a favorite and turns m_m3_TV1 blue.
     */
    void favorite_check() {
        favorite_database = new DB_Favorite(this);
        String[] favorite_datas = favorite_database.readDB(user_seq);
        favorite_database.closeDB();

        if (favorite_datas != null) {
            if (favorite_datas[0].equals("")) {
                favarite_flg = false;
            } else {
                favarite_flg = true;
            }
        } else {
            favarite_flg = false;
        }

        if (favarite_flg) {
            m_m3_TV1.setTextColor(Color.parseColor("#a1c4ea"));
        } else {
            m_m3_TV1.setTextColor(Color.parseColor("#ffffff"));
        }
    }

    /**
     * Does nothing once the limiter is unlocked. Otherwise it asks for confirmation with the point
     * cost from the profile reply, and "yes" posts the two-field parameter to 35.php.
     */
    public void limiter_change(View view) {
        if (!limiter_flg) {

            AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);

            alertDlg.setTitle("所持Pt" + limit_unlock_point + "Ptを差し引きしてリミッター解除を行いますか？");

            alertDlg.setPositiveButton(
                    "はい",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            messageDL.show();

                            RequestQueue queue = AppController.getInstance().getRequestQueue();
                            String url = "https://" + api_access_url + "/35.php";

                            StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                                    new Response.Listener<String>() {
                                        @Override
                                        public void onResponse(String s) {

                                            MCrypt mCrypt= new MCrypt();
                                            String res = "";
                                            try {
                                                res = new String(mCrypt.decrypt(s), "UTF-8");
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                            String[] back_data = res.split(CommonData.Common_Separate_Value);

                                            // Only a one-field reply is accepted: "OK" marks the
                                            // button as unlocked and sets limiter_flg, and "ERR1"
                                            // opens Activity_Error1.
                                            if (back_data.length == 1) {
                                                if (back_data[0].equals("OK")) {

                                                    messageDL.hide();

                                                    m_m3_B3.setText("リミッター解除済み");
                                                    int color=getResources().getColor(R.color.btn_text_color2);
                                                    m_m3_B3.setBackgroundColor(color);

                                                    limiter_flg = true;


                                                    Toast.makeText(getApplicationContext(), "解除が完了しました。", Toast.LENGTH_LONG).show();

                                                } else if (back_data[0].equals("ERR1")) {

                                                    messageDL.hide();
                                                    Intent intent = new Intent(getApplicationContext(), Activity_Error1.class);
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    startActivity(intent);
                                                } else {
                                                    messageDL.hide();
                                                    Toast.makeText(getApplicationContext(), "解除に失敗しました。", Toast.LENGTH_LONG).show();
                                                }
                                            } else {
                                                messageDL.hide();
                                                Toast.makeText(getApplicationContext(), "解除に失敗しました。", Toast.LENGTH_LONG).show();
                                            }

                                        }
                                    },

                                    new Response.ErrorListener() {

                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            messageDL.hide();
                                            Toast.makeText(getApplicationContext(), "通信失敗", Toast.LENGTH_LONG).show();
                                        }
                                    }
                            ) {

                                @Override
                                protected Map<String, String> getParams() {
                                    Map<String, String> params = new HashMap<String, String>();

                                    DB_Regist regist_database = new DB_Regist(getApplicationContext());
                                    String[][] regist_c_data = regist_database.AllreadDB();
                                    regist_database.closeDB();

                                    String post_param = "\"" + regist_c_data[0][0] + "\",\"" + user_seq + "\"";

                                    MCrypt crypt = new MCrypt();

                                    try {
                                        params.put("param", MCrypt.bytesToHex(crypt.encrypt(post_param)));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    return params;
                                }
                            };

                            queue.add(postRequest);

                        }
                    });

            // キャンセルボタン
            alertDlg.setNegativeButton(
                    "いいえ",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

            alertDlg.show();


        }
    }

    /**
     * Reports this member after confirmation by posting the same two-field parameter to 30.php;
     * only a one-field "OK" reply counts as success, and nothing changes locally.
     */
    public void request_exec(View view) {
        AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);

        alertDlg.setTitle("該当の会員を通報致しますか。");

        alertDlg.setPositiveButton(
                "はい",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        messageDL.show();

                        RequestQueue queue = AppController.getInstance().getRequestQueue();
                        String url = "https://" + api_access_url + "/30.php";

                        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String s) {

                                        MCrypt mCrypt= new MCrypt();
                                        String res = "";
                                        try {
                                            res = new String(mCrypt.decrypt(s), "UTF-8");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        String[] back_data = res.split(CommonData.Common_Separate_Value);

                                        if (back_data.length == 1) {
                                            if (back_data[0].equals("OK")) {
                                                messageDL.hide();

                                                Toast.makeText(getApplicationContext(), "通報が完了しました。", Toast.LENGTH_LONG).show();

                                            } else {
                                                messageDL.hide();
                                                Toast.makeText(getApplicationContext(), "通報に失敗しました。", Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            messageDL.hide();
                                            Toast.makeText(getApplicationContext(), "通報に失敗しました。", Toast.LENGTH_LONG).show();
                                        }

                                    }
                                },

                                new Response.ErrorListener() {

                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        messageDL.hide();
                                        Toast.makeText(getApplicationContext(), "通信失敗", Toast.LENGTH_LONG).show();
                                    }
                                }
                        ) {

                            @Override
                            protected Map<String, String> getParams() {
                                Map<String, String> params = new HashMap<String, String>();

                                DB_Regist regist_database = new DB_Regist(getApplicationContext());
                                String[][] regist_c_data = regist_database.AllreadDB();
                                regist_database.closeDB();

                                String post_param = "\"" + regist_c_data[0][0] + "\",\"" + user_seq + "\"";

                                MCrypt crypt = new MCrypt();

                                try {
                                    params.put("param", MCrypt.bytesToHex(crypt.encrypt(post_param)));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                return params;
                            }
                        };

                        queue.add(postRequest);

                    }
                });

        // キャンセルボタン
        alertDlg.setNegativeButton(
                "いいえ",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        alertDlg.show();
    }

    /**
     * Blocks this member after confirmation through 31.php, using the same parameter and reply
     * rules as request_exec; a success only shows a toast and leaves this screen open.
     */
    public void block_exec(View view) {
        AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);

        alertDlg.setTitle("該当の会員をブロック致しますか。");

        alertDlg.setPositiveButton(
                "はい",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        messageDL.show();

                        RequestQueue queue = AppController.getInstance().getRequestQueue();
                        String url = "https://" + api_access_url + "/31.php";

                        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String s) {

                                        MCrypt mCrypt= new MCrypt();
                                        String res = "";
                                        try {
                                            res = new String(mCrypt.decrypt(s), "UTF-8");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        String[] back_data = res.split(CommonData.Common_Separate_Value);

                                        if (back_data.length == 1) {
                                            if (back_data[0].equals("OK")) {
                                                messageDL.hide();

                                                Toast.makeText(getApplicationContext(), "ブロックが完了しました。", Toast.LENGTH_LONG).show();

                                            } else {
                                                messageDL.hide();
                                                Toast.makeText(getApplicationContext(), "ブロックに失敗しました。", Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            messageDL.hide();
                                            Toast.makeText(getApplicationContext(), "ブロックに失敗しました。", Toast.LENGTH_LONG).show();
                                        }

                                    }
                                },

                                new Response.ErrorListener() {

                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        messageDL.hide();
                                        Toast.makeText(getApplicationContext(), "通信失敗", Toast.LENGTH_LONG).show();
                                    }
                                }
                        ) {

                            @Override
                            protected Map<String, String> getParams() {
                                Map<String, String> params = new HashMap<String, String>();

                                DB_Regist regist_database = new DB_Regist(getApplicationContext());
                                String[][] regist_c_data = regist_database.AllreadDB();
                                regist_database.closeDB();

                                String post_param = "\"" + regist_c_data[0][0] + "\",\"" + user_seq + "\"";

                                MCrypt crypt = new MCrypt();

                                try {
                                    params.put("param", MCrypt.bytesToHex(crypt.encrypt(post_param)));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                return params;
                            }
                        };

                        queue.add(postRequest);

                    }
                });

        // キャンセルボタン
        alertDlg.setNegativeButton(
                "いいえ",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        alertDlg.show();
    }

    public void common_header_click_1(View view) {
        finish();
    }

    public void common_header_click_2(View view) {
        Intent intent = new Intent(this, Activity_Other_Menu.class);
        startActivity(intent);
    }

    /**
     * Does nothing on this screen.
     */
    public void common_footer_click_1(View view) {
    }

    /**
     * Returns to Activity_Main_Mail1 in a cleared task, passing list_view_flg "1".
     */
    public void common_footer_click_2(View view) {
        Intent intent = new Intent(this, Activity_Main_Mail1.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("list_view_flg", "1");
        startActivity(intent);
    }

    public void common_footer_click_3(View view) {
        Intent intent = new Intent(this, Activity_Main_Search1.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    public void common_footer_click_4(View view) {
        Intent intent = new Intent(this, Activity_Main_Other1.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    public void common_footer_click_5(View view) {
        Intent intent = new Intent(this, Activity_Main_LoginTop.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Dismisses the popup that the profile response opens when a new-mail notice is present.
     */
    public void popupClose(View view) {
        popupWin.dismiss();
    }

}
