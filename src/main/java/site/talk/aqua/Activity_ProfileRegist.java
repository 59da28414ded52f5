/*
 * Runs the profile registration screen, where the user picks area, city, sex and age from
 * single-choice dialogs, types a nickname and a comment, may pick a photo, and submits once
 * consentBtn has enabled the submit button. With a photo, the JPEG is uploaded first through
 * HttpPostTask, and postCompletion reads a folder name back before calling profile_regist; without
 * one, profile_regist is called directly. profile_regist builds a quoted comma-separated record,
 * encrypts it with MCrypt into a hex "param" field, and POSTs it with Volley. On an "OK" reply it
 * writes db_data to the local profile database. The selected*Index fields are shared state that
 * index both the label arrays and the parallel code arrays built in onCreate.
 */
package site.talk.aqua;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class Activity_ProfileRegist extends Activity implements HttpPostListener {
	String api_access_url;
	String post_param;
	AppController CommonData;
	SharedPreferences SettingData;
	ProgressDialog messageDL;
	/**
	 * True during the one-second window after a first back press; keyEventTimer's onFinish clears
	 * it again.
	 */
	private boolean pressed = false;
	private CountDownTimer keyEventTimer;
	protected ArrayAdapter<String> adapter_Sex, adapter_Area, adapter_City, adapter_Age;
	protected AlertDialog alertDialog_Sex, alertDialog_Area, alertDialog_City, alertDialog_Age;
	/**
	 * Each index selects from a label array and from its parallel code array, so selectedAreaIndex
	 * 2 shows Array_Area[2] and sends Array_AreaNo[2].
	 */
	protected int selectedSexIndex = 0, selectedAreaIndex = 0, selectedCityIndex = 0,
			selectedAgeIndex = 0;
	String[] Array_Sex, Array_Area, Array_City, Array_Age;
	/**
	 * The code arrays hold the values actually sent and stored, in the same order as the labels;
	 * for sex, index 0 maps to "1" and index 1 maps to "2".
	 */
	String[] Array_SexNo, Array_AreaNo, Array_CityNo, Array_AgeNo;
	/**
	 * Mirrors whether regpro_B2 is enabled; consentBtn flips both together.
	 */
	protected boolean consent_flg = false;
	EditText regpro_ET1, regpro_ET2;
	TextView regpro_TV1, regpro_TV2, regpro_TV3, regpro_TV4;
	Button regpro_B1, regpro_B2;
	private static final int RESULT_PICK_IMAGEFILE = 1001;
	/**
	 * Both are reset on each submit. filename is chosen before the upload, and foldername is taken
	 * from the upload reply; both go into the photo record.
	 */
	String filename = "", foldername = "";
	/**
	 * Non-null once an image has been picked, and it selects the photo branch both on submit and
	 * in profile_regist; it is cleared after a successful photo registration.
	 */
	private Bitmap bmp;
	ImageView regpro_IV1;
	/**
	 * Row handed to the profile database on success; profile_regist replaces it with a seven-entry
	 * array.
	 */
	String[] db_data = new String[6];
	CheckBox regpro_CB1;
	/**
	 * Set to "on" once a photo record is built; a later no-photo registration in the same activity
	 * then stores "on" locally while sending "off".
	 */
	String ProfPhotoFlg;
	PopupWindow popupWin;

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		SettingData = getSharedPreferences("LIKE_DATA", MODE_PRIVATE);

		CommonData = (AppController)this.getApplication();
		// Runs before the GlobalsGet* calls below that fill the area, city and age pickers.
		CommonData.GlobalsAllInit();

		api_access_url = SettingData.getString("access_url",  "");

	    // The one-second countdown with 100 ms ticks only matters for its onFinish, which ends the
	    // double-back window.
	    keyEventTimer = new CountDownTimer(1000, 100) {
	        public void onTick(long millisUntilFinished) {
	            //処理なし
	        }

	        public void onFinish() {
	            pressed = false;
	        }
	    };

	    // Made non-cancelable so it stays up during the upload and registration; every completion
	    // and failure path below hides it.
	    messageDL = new ProgressDialog(this);
		messageDL.setTitle("データ登録");
		messageDL.setMessage("登録中...");
		messageDL.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		messageDL.setCancelable(false);

		setContentView(R.layout.activity_profile_regist);

		// ソフトキーボードを常に非表示で開始
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


		regpro_ET1 = (EditText) findViewById(R.id.regpro_ET1);
		regpro_TV1 = (TextView) findViewById(R.id.regpro_TV1);
		regpro_TV2 = (TextView) findViewById(R.id.regpro_TV2);
		regpro_TV3 = (TextView) findViewById(R.id.regpro_TV3);
		regpro_TV4 = (TextView) findViewById(R.id.regpro_TV4);
		regpro_ET2 = (EditText) findViewById(R.id.regpro_ET2);
		regpro_IV1 = (ImageView) findViewById(R.id.regpro_IV1);
		regpro_B1 = (Button) findViewById(R.id.regpro_B1);
		regpro_B2 = (Button) findViewById(R.id.regpro_B2);
		regpro_CB1 = (CheckBox) findViewById(R.id.regpro_CB1);

		// Submit stays disabled until the consent handler enables it.
		regpro_B2.setEnabled(false);

		// On KitKat and later, the document picker is used; on older releases, setAction replaces
		// ACTION_PICK with ACTION_GET_CONTENT. Either way, the result comes back to
		// onActivityResult under RESULT_PICK_IMAGEFILE.
		regpro_IV1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.setType("image/*");
					startActivityForResult(intent, RESULT_PICK_IMAGEFILE);
				} else {
					Intent intent = new Intent(Intent.ACTION_PICK);
					intent.setAction(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					startActivityForResult(intent, RESULT_PICK_IMAGEFILE);
				}
			}
		});

		adapter_Sex = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice);
		adapter_Area = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice);
		adapter_City = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice);
		adapter_Age = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice);

		// selectedSexIndex is still 0 here, so the male placeholder image is shown first.
		if(selectedSexIndex == 0){
			regpro_TV3.setText("男性");
			regpro_IV1.setImageResource(R.drawable.no_man);
		}else if(selectedSexIndex == 1){
			regpro_TV3.setText("女性");
			regpro_IV1.setImageResource(R.drawable.no_woman);
		}else{
			selectedSexIndex = 0;
			regpro_TV3.setText("男性");
			regpro_IV1.setImageResource(R.drawable.no_man);
		}
		// Labels and codes must stay the same length and order, because one index reads both.
		Array_Sex = new String[]{"男性", "女性"};
        Array_SexNo = new String[]{"1", "2"};
        for (int s_i = 0; s_i < Array_Sex.length; s_i++) {
            adapter_Sex.add(Array_Sex[s_i]);
        }
        regpro_TV3.setText(Array_Sex[selectedSexIndex]);

        // Area labels and codes come from the application object, and the first entry is shown
        // initially.
        Array_Area = CommonData.GlobalsGetArea(false);
        Array_AreaNo = CommonData.GlobalsGetAreaCode(false);
        for (int a_i = 0; a_i < Array_Area.length; a_i++) {
            adapter_Area.add(Array_Area[a_i]);
        }
        regpro_TV1.setText(Array_Area[selectedAreaIndex]);

        // The city list depends on the selected area's code, so it is built after the area arrays
        // and rebuilt when the area changes.
        Array_City = CommonData.GlobalsGetCity(Array_AreaNo[selectedAreaIndex], false);
        Array_CityNo = CommonData.GlobalsGetCityCode(Array_AreaNo[selectedAreaIndex], false);
        for (int c_i = 0; c_i < Array_City.length; c_i++) {
        	adapter_City.add(Array_City[c_i]);
        }
        regpro_TV2.setText(Array_City[selectedCityIndex]);

        Array_Age = CommonData.GlobalsGetAge(false);
        Array_AgeNo = CommonData.GlobalsGetAgeCode(false);
        for (int ag_i = 0; ag_i < Array_Age.length; ag_i++) {
            adapter_Age.add(Array_Age[ag_i]);
        }
        regpro_TV4.setText(Array_Age[selectedAgeIndex]);


		// Each of the four pickers hides the keyboard, then opens a single-choice dialog with the
		// current index preselected; the matching listener stores the choice.
		regpro_TV1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	InputMethodManager imm = (InputMethodManager) getSystemService(
						getApplicationContext().INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                AlertDialog.Builder builder = new AlertDialog.Builder(Activity_ProfileRegist.this);
                builder.setTitle("地域選択");
                builder.setSingleChoiceItems(adapter_Area, selectedAreaIndex, onDialogClickListener_Area);
                alertDialog_Area = builder.create();
                alertDialog_Area.show();
            }
        });

		// adapter_City is refilled by the area listener, so this dialog always lists cities of the
		// current area.
		regpro_TV2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	InputMethodManager imm = (InputMethodManager) getSystemService(
						getApplicationContext().INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                AlertDialog.Builder builder = new AlertDialog.Builder(Activity_ProfileRegist.this);
                builder.setTitle("地域詳細選択");
                builder.setSingleChoiceItems(adapter_City, selectedCityIndex, onDialogClickListener_City);
                alertDialog_City = builder.create();
                alertDialog_City.show();
            }
        });

		regpro_TV3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	InputMethodManager imm = (InputMethodManager) getSystemService(
						getApplicationContext().INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                AlertDialog.Builder builder = new AlertDialog.Builder(Activity_ProfileRegist.this);
                builder.setTitle("性別選択");
                builder.setSingleChoiceItems(adapter_Sex, selectedSexIndex, onDialogClickListener_Sex);
                alertDialog_Sex = builder.create();
                alertDialog_Sex.show();
            }
        });

		regpro_TV4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	InputMethodManager imm = (InputMethodManager) getSystemService(
						getApplicationContext().INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                AlertDialog.Builder builder = new AlertDialog.Builder(Activity_ProfileRegist.this);
                builder.setTitle("年齢選択");
                builder.setSingleChoiceItems(adapter_Age, selectedAgeIndex, onDialogClickListener_Age);
                alertDialog_Age = builder.create();
                alertDialog_Age.show();
            }
        });


		// Returns to Activity_Auth; CLEAR_TOP reuses an existing instance, and this screen
		// finishes.
		regpro_B1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), Activity_Auth.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
			}
		});

		regpro_B2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				// The nickname is checked before the comment, so only the first empty field is
				// reported. Text made only of spaces is not empty and passes.
				if(regpro_ET1.getText().toString().isEmpty()){
					Toast toast = Toast.makeText(getApplicationContext(), "ニックネームを入力して下さい", Toast.LENGTH_LONG);
					toast.show();
				}else if(regpro_ET2.getText().toString().isEmpty()){
					Toast toast = Toast.makeText(getApplicationContext(), "コメントを入力して下さい", Toast.LENGTH_LONG);
					toast.show();
				}else{
					messageDL.show();

					// Per-attempt state is cleared so values from an earlier failed attempt do not
					// carry into this record.
					db_data = new String[6];
					post_param = "";
					filename = "";
					foldername = "";

					// With a photo, registration waits for the upload: profile_regist runs later
					// from postCompletion. Without one, it runs at once.
					if(bmp != null){
						HttpPostTask task =
								new HttpPostTask("https://" + api_access_url + "/upload_profile.php");
					    try{
					    	// The name is ten random characters plus ".jpg"; the same name is
					    	// later sent as a field of the profile record.
					    	filename = AppController.getRandomString(10) + ".jpg";
					        ByteArrayOutputStream bos = new ByteArrayOutputStream();
					        // bmpをJPEGに圧縮
					        bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);

					        // 画像イメージをPOST引数に追加
					        task.addImage(filename, bos.toByteArray());
					    }catch(Exception e){
					    }

					    // The upload result comes back through postCompletion or postFialure on
					    // this activity.
					    task.setListener(Activity_ProfileRegist.this);
					    task.execute();
					}else{
						profile_regist();
					}
				}
			}
		});
	}

	/**
	 * Stores the sex choice. If no photo was picked, it also swaps the placeholder image to match,
	 * so a picked photo is never replaced.
	 */
	private DialogInterface.OnClickListener onDialogClickListener_Sex = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			selectedSexIndex = which;
			regpro_TV3.setText(adapter_Sex.getItem(which));
			alertDialog_Sex.dismiss();

			if(bmp == null){
				if(selectedSexIndex == 0){
					regpro_TV3.setText("男性");
					regpro_IV1.setImageResource(R.drawable.no_man);
				}else if(selectedSexIndex == 1){
					regpro_TV3.setText("女性");
					regpro_IV1.setImageResource(R.drawable.no_woman);
				}
			}
		}
	};

	/**
	 * Changing area resets the city index to 0 and refills the city arrays and adapter. Otherwise,
	 * an old city index could point past the new, shorter list, or at the wrong city code.
	 */
	private DialogInterface.OnClickListener onDialogClickListener_Area = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        	selectedAreaIndex = which;
        	regpro_TV1.setText(adapter_Area.getItem(which));

        	selectedCityIndex = 0;
        	Array_City = CommonData.GlobalsGetCity(Array_AreaNo[selectedAreaIndex], false);
            Array_CityNo = CommonData.GlobalsGetCityCode(Array_AreaNo[selectedAreaIndex], false);
            adapter_City.clear();
            for (int c_i = 0; c_i < Array_City.length; c_i++) {
            	adapter_City.add(Array_City[c_i]);
            }
            regpro_TV2.setText(Array_City[selectedCityIndex]);

        	alertDialog_Area.dismiss();
        }
    };

    /**
     * Only the index and label change; Array_CityNo was already set by the area choice.
     */
    private DialogInterface.OnClickListener onDialogClickListener_City = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        	selectedCityIndex = which;
        	regpro_TV2.setText(adapter_City.getItem(which));

        	alertDialog_City.dismiss();
        }
    };

    /**
     * Stores the age index that profile_regist later maps through Array_AgeNo.
     */
    private DialogInterface.OnClickListener onDialogClickListener_Age = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        	selectedAgeIndex = which;
        	regpro_TV4.setText(adapter_Age.getItem(which));
        	alertDialog_Age.dismiss();
        }
    };

    /**
     * The upload reply is split on Common_Separate_Value and needs at least three fields, with
     * "OK" in the second one. For example, "x", "OK", "dir" sets foldername to "dir" before
     * registration. Any other shape shows the photo-failure toast.
     */
    @Override
    public void postCompletion(byte[] response) {
        String res_data = new String(response);
        String[] back_data = res_data.split(CommonData.Common_Separate_Value);
        if(back_data.length >= 3){
        	if(back_data[1].equals("OK")){
        		foldername = back_data[2];
        		profile_regist();
        	}else{
    			messageDL.hide();
    			Toast toast = Toast.makeText(getApplicationContext(), "写真登録失敗", Toast.LENGTH_LONG);
    			toast.show();
        	}
        }else{
			messageDL.hide();
			Toast toast = Toast.makeText(getApplicationContext(), "写真登録失敗", Toast.LENGTH_LONG);
			toast.show();
        }
    }

    /**
     * Called when the upload itself fails; registration is not attempted.
     */
    @Override
    public void postFialure() {
    	messageDL.hide();
		Toast toast = Toast.makeText(getApplicationContext(), "写真登録失敗", Toast.LENGTH_LONG);
		toast.show();
    }


    /**
     * Builds the record from the first row of the registration database plus device data, then
     * sends it. It must run after foldername is set when a photo is involved.
     */
    public void profile_regist(){
    	DB_Regist regist_database = new DB_Regist(getApplicationContext());
		String[][] regist_c_data = regist_database.AllreadDB();
		regist_database.closeDB();

		// An empty ANDROID_ID is sent as "-", so the field is never blank.
		String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		if(android_id.equals("")){
			android_id = "-";
		}
		String model_name = "";
		// MODEL is read by scanning Build's declared fields; an empty value, or no match, leaves
		// "-".
		Field[] fs = Build.class.getDeclaredFields();
		for(Field f : fs){
			f.setAccessible(true);
			try{
				if(f.getName().equals("MODEL")){
					if(!(f.get(null).equals(""))){
						model_name = f.get(null).toString();
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		if(model_name.equals("")){
			model_name = "-";
		}

		// The photo record has twelve quoted fields, with "on", foldername and filename in fields
		// eight to ten. Double quotes in the nickname and comment become single quotes, so Ta"ro
		// is sent as Ta'ro and cannot close a field early.
		if(bmp != null){
			post_param = "\"" +
						regist_c_data[0][0] + "\",\"" +
						regpro_ET1.getText().toString().replaceAll("\"","'") + "\",\"" +
						Array_AreaNo[selectedAreaIndex] + "\",\"" +
						Array_CityNo[selectedCityIndex] + "\",\"" +
						Array_SexNo[selectedSexIndex] + "\",\"" +
						Array_AgeNo[selectedAgeIndex] + "\",\"" +
						regpro_ET2.getText().toString().replaceAll("\"","'") + "\",\"" +
						"on" + "\",\"" +
						foldername + "\",\"" +
						filename + "\",\"" +
						android_id + "\",\"" +
						model_name + "\"";
			// The local row keeps the nickname and comment exactly as typed, not quote-replaced.
			db_data = new String[]{
					regpro_ET1.getText().toString(),
					Array_AreaNo[selectedAreaIndex],
					Array_CityNo[selectedCityIndex],
					Array_SexNo[selectedSexIndex],
					Array_AgeNo[selectedAgeIndex],
					regpro_ET2.getText().toString(),
					"on"
			};
			ProfPhotoFlg = "on";
		}else{
			// Without a photo, the record has the same twelve fields, with "off" and "no" in place
			// of the photo flag, folder and file name.
			post_param = "\"" +
						regist_c_data[0][0] + "\",\"" +
						regpro_ET1.getText().toString().replaceAll("\"","'") + "\",\"" +
						Array_AreaNo[selectedAreaIndex] + "\",\"" +
						Array_CityNo[selectedCityIndex] + "\",\"" +
						Array_SexNo[selectedSexIndex] + "\",\"" +
						Array_AgeNo[selectedAgeIndex] + "\",\"" +
						regpro_ET2.getText().toString().replaceAll("\"","'") + "\",\"" +
	    				"off" + "\",\"" +
	    				"no" + "\",\"" +
	    				"no" + "\",\"" +
	    				android_id + "\",\"" +
	    				model_name + "\"";
			if(ProfPhotoFlg == "on"){
				db_data = new String[]{
						regpro_ET1.getText().toString(),
						Array_AreaNo[selectedAreaIndex],
						Array_CityNo[selectedCityIndex],
						Array_SexNo[selectedSexIndex],
						Array_AgeNo[selectedAgeIndex],
						regpro_ET2.getText().toString(),
						"on"
				};
			}else{
				db_data = new String[]{
						regpro_ET1.getText().toString(),
						Array_AreaNo[selectedAreaIndex],
						Array_CityNo[selectedCityIndex],
						Array_SexNo[selectedSexIndex],
						Array_AgeNo[selectedAgeIndex],
						regpro_ET2.getText().toString(),
						"off"
				};
			}
		}

		// The request goes through the application's shared Volley queue to /4.php on the same
		// host.
		RequestQueue queue = AppController.getInstance().getRequestQueue();
		String url = "https://" + api_access_url + "/4.php";
		StringRequest postRequest = new StringRequest(
			Request.Method.POST,
			url,
			new Response.Listener<String>(){
				@Override
				public void onResponse(String s){
					// The reply is MCrypt-decrypted and read as UTF-8. If decryption throws, res
					// stays "", and splitting it yields one empty field, which falls through to
					// the generic failure toast.
					MCrypt mCrypt = new MCrypt();
					String res = "";
					try{
						res = new String(mCrypt.decrypt(s),"UTF-8");
					}catch(Exception e){
						e.printStackTrace();
					}
					String[] back_data = res.split(CommonData.Common_Separate_Value);
					// A reply must be exactly one field; "OK", "ERR1" and "ERR2" are told apart
					// below.
					if(back_data.length == 1){
						if(back_data[0].equals("OK")){
							// On success, deleteDB runs before updateDB writes db_data, and the
							// database is closed right after.
							DB_Profile profile_database = new DB_Profile(getApplicationContext());
							profile_database.deleteDB();
							profile_database.updateDB(db_data);
							profile_database.closeDB();

							// A tracking event is sent only after the profile has been saved
							// locally.
							AdjustEvent event1 = new AdjustEvent("YOUR_ADJUST_EVENT_TOKEN");
					        Adjust.trackEvent(event1);


					        messageDL.hide();

					        // A photo registration shows a full-screen notice that the photo
					        // awaits approval, and navigation waits for popupClose. Clearing bmp
					        // makes the next record a no-photo one. Without a photo, the app goes
					        // straight to Activity_Main_LoginTop.
					        if(bmp != null){
					        	LinearLayout popLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.popup_window_new_mail, null);
								TextView popup_window_login_TV1 = (TextView) popLayout.findViewById(R.id.popup_window_login_TV1);
								popup_window_login_TV1.setText("写真投稿");
								TextView popup_window_login_TV2 = (TextView) popLayout.findViewById(R.id.popup_window_login_TV2);
								popup_window_login_TV2.setText("写真が承認されるまでしばらくお待ちください。");

								popupWin = new PopupWindow(regpro_TV1);
								popupWin.setWindowLayoutMode(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
								popupWin.setContentView(popLayout);
								popupWin.setBackgroundDrawable(null);
								popupWin.setOutsideTouchable(false);
								popupWin.setFocusable(true);

								popupWin.showAtLocation(regpro_TV1, Gravity.CENTER, 0, 0);
								bmp = null;
					        }else{
					        	Intent intent = new Intent(getApplicationContext(), Activity_Main_LoginTop.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
								startActivity(intent);
								finish();
					        }
						}else if(back_data[0].equals("ERR1")){
							messageDL.hide();
							Toast toast = Toast.makeText(getApplicationContext(), "NGワードが含まれています。", Toast.LENGTH_LONG);
							toast.show();
						}else if(back_data[0].equals("ERR2")){
							messageDL.hide();
							Toast toast = Toast.makeText(getApplicationContext(), "通信失敗", Toast.LENGTH_LONG);
							toast.show();
						}else{
							messageDL.hide();
							Toast toast = Toast.makeText(getApplicationContext(), "通信失敗", Toast.LENGTH_LONG);
							toast.show();
						}
					}else{
						messageDL.hide();
						Toast toast = Toast.makeText(getApplicationContext(), "通信失敗", Toast.LENGTH_LONG);
						toast.show();
					}
				}
			},
			new Response.ErrorListener(){
				@Override
				public void onErrorResponse(VolleyError volleyError){
					messageDL.hide();
					Toast toast = Toast.makeText(getApplicationContext(), "通信失敗", Toast.LENGTH_LONG);
					toast.show();
				}
			}
		){
			// Volley calls this when building the body, so post_param is encrypted at send time
			// and sent hex-encoded as "param". If encryption throws, the body has no param.
			@Override
			protected Map<String, String> getParams(){
				Map<String, String> params = new HashMap<String, String>();

				MCrypt mCrypt = new MCrypt();
				try{
					params.put(
						"param",
						MCrypt.bytesToHex(mCrypt.encrypt(post_param))
					);
				}catch(Exception e){
					e.printStackTrace();
				}

				return params;
			}
		};

		queue.add(postRequest);
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		// Only a successful result for this request code is used; a cancelled pick keeps any
		// earlier bmp.
		if (requestCode == RESULT_PICK_IMAGEFILE && resultCode == RESULT_OK) {
			if (resultData != null) {

				Uri uri = resultData.getData();
				try {
					bmp = getBitmapFromUri(uri);
					regpro_IV1.setImageBitmap(bmp);
				} catch (OutOfMemoryError e) {
					Toast.makeText(this, "画像が大きすぎます。", Toast.LENGTH_LONG).show();
				} catch (IOException e) {
					Toast.makeText(this, "画像が大きすぎます。", Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Decodes the image at full size from a read-only descriptor, then closes the descriptor
	 * before returning.
	 */
	private Bitmap getBitmapFromUri(Uri uri) throws IOException {
		ParcelFileDescriptor parcelFileDescriptor =
				getContentResolver().openFileDescriptor(uri, "r");

		FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();

		Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
		parcelFileDescriptor.close();
		return image;
	}

	/**
	 * Each call flips the consent flag and the submit button together, so two calls leave submit
	 * disabled again.
	 */
	public void consentBtn(View v){
		if(consent_flg == false){
			regpro_B2.setEnabled(true);
			consent_flg = true;
		}else{
			regpro_B2.setEnabled(false);
			consent_flg = false;
		}
	}

	/**
	 * Closes the photo-approval notice and then leaves for Activity_Main_LoginTop, finishing this
	 * screen.
	 */
	public void popupClose(View v){
		popupWin.dismiss();
		Intent intent = new Intent(getApplicationContext(), Activity_Main_LoginTop.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}

	/**
	 * Opens Activity_RegistDescription with SelectNo "-1"; read_pp opens the same screen with
	 * "-2".
	 */
	public void read_kiyaku(View v){
		Intent intent = new Intent(getApplicationContext(), Activity_RegistDescription.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("SelectNo","-1");
		startActivity(intent);
	}

	public void read_pp(View v){
		Intent intent = new Intent(getApplicationContext(), Activity_RegistDescription.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("SelectNo","-2");
		startActivity(intent);
	}

	public void common_header_click_1(View v){
	}

	public void common_header_click_2(View v){
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean returnValue = false;
        if(event.getKeyCode()==KeyEvent.KEYCODE_BACK){
            if(pressed==false){
            	keyEventTimer.cancel();
                keyEventTimer.start();
                Toast.makeText(this, "もう一度、押すと、終了します。", Toast.LENGTH_SHORT).show();
                pressed = true;
            }else{
            	returnValue = super.dispatchKeyEvent(event);
            }
        } else {
        	returnValue = super.dispatchKeyEvent(event);
        }
        return returnValue;
    }
}
