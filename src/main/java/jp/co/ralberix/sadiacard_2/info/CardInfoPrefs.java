/*
 * Runs a preference screen where the user authenticates a card by serial and PIN against the card
 * server, registers the handset's phone number, and cancels authentication. Toggling the
 * "authentication" checkbox reaches onSharedPreferenceChanged. Checking it runs getCardAuth on a
 * worker thread, followed by setCardAccount when that succeeds. Unchecking it asks for
 * confirmation and then runs setSummaryCancel, which resets saved values and calls
 * getCardAuthCancel. The Activate button goes from onClick to setActivateDisplayNumberCheck;
 * server results land in static CardInfo fields, the "prefs_account" preferences and account row 1
 * through DBAdapter, and server requests are serialized by locking the class object.
 */
package jp.co.ralberix.sadiacard_2.info;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import jp.co.ralberix.sadiacard_2.R;
import jp.co.ralberix.sadiacard_2.db.DBAdapter;
import jp.co.ralberix.sadiacard_2.service.SipService;
import jp.co.ralberix.sadiacard_2.ui.SipHome;
import jp.co.ralberix.sadiacard_2.utils.Compatibility;
import jp.co.ralberix.sadiacard_2.utils.PreferencesWrapper;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Preference activity that also listens to its own preference changes and to clicks on the regist
 * button; the three request paths share the prefs field, the static bAuth flag and the CardInfo
 * statics.
 */
@SuppressLint("NewApi")
public class CardInfoPrefs extends SherlockPreferenceActivity implements SipHome.ViewPagerVisibilityListener, SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener{

	/**
	 * Log tag used by every Log.e call in this class.
	 */
	private static final String THIS_FILE = "CARD AUTH";
	public static Context mContext = null;
	/**
	 * Created lazily by startSipService and reused; disconnectAndQuit broadcasts only when it is
	 * non-null, then clears it.
	 */
	private Intent serviceIntent;
	/**
	 * Defaults to this activity; onCreate replaces it with the parent when the screen is hosted
	 * inside another activity, and onBackPressed delegates to it when it is a SipHome.
	 */
	private Activity contextToBind = this;
	
	/**
	 * The serial_number EditTextPreference; its edit box gets the upper-case filter in onCreate.
	 */
	private EditTextPreference mSerialNumber;
	/**
	 * Opened and closed around each updateAccountUri call, so no connection is held between
	 * requests.
	 */
	private DBAdapter dbAdapter;
	public static final String KEY_SERIAL_NUMBER = "serial_number";
	/**
	 * Set by createThreadAndDialog and dismissed by handler; it is null until that method runs.
	 */
	private ProgressDialog loadingDialog;
	
	/**
	 * Static flag set to true by getCardAuth when the server answers AUTH "NO".
	 * onSharedPreferenceChanged reads it when the checkbox turns off so it can tell a
	 * failure-driven uncheck from a user uncheck, and clears it afterwards.
	 */
	public static boolean bAuth = false;
	
	
	/**
	 * Built with no Looper argument, so it binds to the thread that constructs the activity, the
	 * main thread; any message dismisses loadingDialog, whatever its content.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		loadingDialog.dismiss();
		}
	   };
	
	/**
	 * Builds the service intent once, then starts the service from a new thread each time it is
	 * called.
	 */
	private void startSipService() {

		// 서비스로 실행
		if (serviceIntent == null) {
			serviceIntent = new Intent(this, SipService.class);
		}
		Thread t = new Thread() {
			public void run() {
				startService(serviceIntent);
			 }
		};  
		t.start();
	}
	
	/**
	 * Runnable wrapper around startSipService, so the start can be handed to a thread or handler
	 * as a task.
	 */
	class tmp_handler implements Runnable {
		public void run() {
			startSipService();		
		}
	}
	
	/** 
	 * 프로그래스바 띄우기
	 * **/
	void createThreadAndDialog() {
		 // Indeterminate and not cancelable (the true, false arguments), so only the handler
		 // message closes it.
		 loadingDialog = ProgressDialog.show(this, "Authentication","Loading!!! Please wait...",true, false);
		 Log.e(THIS_FILE, "로딩 처리");
		 Thread thread = new Thread(new Runnable() {

		 @Override
		   public void run() {
			   // The thread only schedules message 0 after 2500 ms; the dialog therefore closes
			   // about 2.5 seconds after it appears, regardless of any work being done.
			   handler.sendEmptyMessageDelayed(0, 2500);
		   }
		  });
		  thread.start();
	}
	
	PreferenceCategory category2;
	/**
	 * Handle to the private "prefs_account" preferences; several methods reassign it, and
	 * onSharedPreferenceChanged relies on the assignment made in onCreate.
	 */
	private SharedPreferences prefs;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	
		// When the screen runs inside a host activity (getParent non-null), the host becomes the
		// target for back handling.
		if(getParent() != null){
	 		contextToBind = this.getParent();
	 	}
		
		prefWrapper = new PreferencesWrapper(this);
		
		
		// The preference hierarchy is inflated first so that every findPreference lookup below and
		// in later methods resolves.
		addPreferencesFromResource(R.xml.prefs_card);
		 
			dbAdapter = new DBAdapter(this);
		  	
			 setContentView(R.layout.number_regist);
			 
			 mSerialNumber = (EditTextPreference)getPreferenceScreen().findPreference(KEY_SERIAL_NUMBER);
			 
			 // The listener goes on the dialog's EditText, so it acts while the serial is being
			 // typed, before the value is saved.
			 final EditText myEditText = mSerialNumber.getEditText();
			 TextWatcher T_watcher = new TextWatcher() 
			   {
				    public void onTextChanged(CharSequence s, int start,int before, int count) 
				    {
				        // Each text change replaces the filter array with a single AllCaps filter,
				        // so typed letters are stored in upper case.
				        myEditText.setFilters(new InputFilter[]
				        		{new InputFilter.AllCaps()}); //대문자 자동전환..
				    }
				                                    
				    public void beforeTextChanged(CharSequence s, int start,int count, int after) 
				    {
				    }
				                                    public void afterTextChanged(Editable s) 
				    {
				    }
				  };
				  
				  myEditText.addTextChangedListener(T_watcher);
			 
			 
			 
			 Button registButton = (Button)findViewById(R.id.regist);
			 registButton.setOnClickListener(this);
			 
			 // "phone_number" is the default sentinel, meaning no number has been stored yet; the
			 // reset branch of setActivateDisplayNumberCheck writes the same sentinel back.
			 prefs = getSharedPreferences("prefs_account", Activity.MODE_PRIVATE);
			 String start = prefs.getString("phone_number", "phone_number");
			 Log.e(THIS_FILE,"prefs 저장된 폰넘버"+start);
			
			Preference pref = findPreference("authentication");
			CheckBoxPreference cbp = (CheckBoxPreference)pref;
			
			Log.e(THIS_FILE,"체크버튼 상태 ---> "+ cbp.isChecked());
	 
			// With the sentinel nothing is changed, so the button keeps its layout text.
			if(!start.equals("phone_number"))
			{
				// The button shows the stored number and is locked only when the number does not
				// start with "0000" (the value setSummaryCancel writes) or "0813" and the checkbox
				// is checked. For example, "09012345678" with the box checked locks the button,
				// while "0000000000" shows Activate.
				if(!start.substring(0,4).equals("0000") && !start.equals("")&& start!=null && !start.substring(0,4).equals("0813") && cbp.isChecked()==true   ) //정상적으로 사디아카드를 이용중일 경우.
				{
						registButton.setText(""+start);
						registButton.setEnabled(false);
					} else{
			 
					registButton.setText("Activate");
						
					}
				}
		
		// Registered here and removed in onDestroy; any saved change on this screen, including
		// setChecked and setText calls made by this class, comes back through
		// onSharedPreferenceChanged.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		
	}


	@Override
	public void onClick(View v) {
		
		// Only the regist button is handled; any other view id is ignored.
		switch(v.getId()){
		case R.id.regist: 		//아이디 등종 
			try
			{
				// A null line number makes toString throw, and the catch shows the "impossible"
				// alert; an empty number only logs. Exceptions thrown inside
				// setActivateDisplayNumberCheck also land in that catch.
				if(getPhoneNumber().toString().equals("")|| getPhoneNumber() ==null)
				{
					Log.e(THIS_FILE,"push button ---> "+ getPhoneNumber());
				}else
				{
					setActivateDisplayNumberCheck();
				}

			}catch (Exception e) {
				new AlertDialog.Builder(this)
				.setTitle("Alert")
				.setMessage("This Phone is Activate Number impossible!!")
				.setNeutralButton("close", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.show();
			}
			
			break;
		default:
			break;
		}
		

	}
	
	public String getPhoneNumber()
	{
		
		TelephonyManager manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		
		return manager.getLine1Number(); //폰넘버 가져오기
		 
	}
	/**
	 * Returns the TelephonyManager device identifier, which is sent as device_id in every server
	 * request.
	 */
	public String getDeviceID()
	{
		
		TelephonyManager manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		
		return manager.getDeviceId(); //디바이스 아이디 가져오기
		 
	}
	
	@Override
	protected void onStart() {
		
		super.onStart();
		
	}
	
	
	@Override 
	protected void onDestroy() {
		super.onDestroy();
		// Matches the registration made in onCreate, so the listener stops receiving changes once
		// the activity is gone.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		Log.e(THIS_FILE, "---DESTROY CardInfoPrefs END---");
		

	}
	
	@Override
	protected void onPause() {
		
		super.onPause();
		
		}
	
	
	@Override
	protected void onResume() {
		// Summaries are refreshed here so that values saved while the screen was in the background
		// are shown.
		Log.e(THIS_FILE, "---onResume CardInfoPrefs ---");
		super.onResume();
		
		Preference pref;
		pref = findPreference("pin_number");
		setSummaryPin(pref);
		
		
		pref = findPreference("serial_number");
		setSummarySerial(pref);
		
		}
	
	/**
	 * Shows the stored PIN text itself as the summary, or the default summary string when it is
	 * null or empty; a preference that is not an EditTextPreference is left untouched.
	 */
	private void setSummaryPin(Preference pref) {
		if (pref instanceof EditTextPreference) {
			EditTextPreference etp = (EditTextPreference) pref;
			String value = etp.getText();
			if (value != null && value.length() > 0) {
				pref.setSummary(etp.getText());
			} else {
				pref.setSummary(R.string.pin_number_summary);
			}
		}
}
	
	/**
	 * Same rule as setSummaryPin for the serial: the stored text if non-empty, otherwise the
	 * default summary resource.
	 */
	private void setSummarySerial(Preference pref) {
		if (pref instanceof EditTextPreference) {
			EditTextPreference etp = (EditTextPreference) pref;
			String value = etp.getText();
			if (value != null && value.length() > 0) {
				pref.setSummary(etp.getText());
			} else {
				pref.setSummary(R.string.serial_number_summary);
			}
		}
}

	/**
	 * Runs when the user confirms deletion. It writes the "0000000000" number that onCreate treats
	 * as not registered, starts the cancel request in the background, and resets the button to
	 * Activate.
	 */
	public void setSummaryCancel() {
		
		Log.e(THIS_FILE,"setSummaryCancel 실행 ===>");
		
		Preference pref;
		
		pref = findPreference("pin_number");
		EditTextPreference etpPin = (EditTextPreference) pref;
		etpPin.getText();
		  
		  pref = findPreference("serial_number");
		  
		  EditTextPreference etpSerial = (EditTextPreference) pref;
		  etpSerial.getText();
		  
		  prefs = getSharedPreferences("prefs_account", Activity.MODE_PRIVATE);
		  SharedPreferences.Editor editor2 = prefs.edit();
		  
		  editor2.remove("phone_number"); // 기존에 값 삭제
		  editor2.remove("service");
		  editor2.remove("serial");
		  
		  // The first commit removes phone_number, service and serial; the second writes only
		  // phone_number and service back, so "serial" stays removed.
		  editor2.commit();
		  
		  editor2.putString("phone_number", "0000000000");
			editor2.putString("service", "SMTDF");
			editor2.commit();
		  
		  Log.e(THIS_FILE,"해제후 폰넘버 리셋 ===>");
			
			// The request runs on its own thread, and locking CardInfoPrefs.class makes it wait
			// for any auth or registration request still running.
			new Thread() {
				public void run() {
					synchronized (CardInfoPrefs.class) { // 카드 서버 요청은 차례대로
			getCardAuthCancel();
					}
				}
			}.start();
			// Called from a dialog click, so this runs on the UI thread and can touch the button
			// directly; it does not wait for the cancel request to finish.
			Button registButton = (Button)findViewById(R.id.regist);
			registButton.setText("Activate");
			registButton.setEnabled(true);
			registButton.setFocusable(true);

	}
	
	/**
	 * setChecked(false) persists the value, which calls onSharedPreferenceChanged with key
	 * "authentication".
	 */
	private void setCheckBox() {
		Log.e(THIS_FILE," setCheckBox : =====> ");
		  Preference pref = findPreference("authentication");
		  CheckBoxPreference cbp = (CheckBoxPreference) pref;
		  cbp.setChecked(false);
	}

	/**
	 * Handles three cases. Unchecked authentication only shows an alert. Checked with the button
	 * reading "Activate" registers the handset number. Checked with the button showing a number
	 * resets the registration.
	 */
	private void setActivateDisplayNumberCheck()
	{
		
		Preference pref = findPreference("authentication");
		CheckBoxPreference cbp = (CheckBoxPreference) pref;
		
		
		if(cbp.isChecked() == false) //유효인증이 안된경우.
		{
			
			new AlertDialog.Builder(this)
			.setTitle("Alert")
			.setMessage("Please authentication!")
			.setNeutralButton("close", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.show();
			cbp.setChecked(false);
		}
		else
		{
			
			final Button registButton = (Button)findViewById(R.id.regist);
		// The button text doubles as state: "Activate" means no number is registered, and any
		// other text is the registered number.
		if(registButton.getText().equals("Activate") )
		{	
		
			// Relaxes StrictMode for the calling UI thread; the request itself still runs on the
			// worker thread started below.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	        StrictMode.setThreadPolicy(policy);
	        
			String deviceId = getDeviceID();
			Preference prefSerial;	
			prefSerial = findPreference("serial_number");
			EditTextPreference etpSerial = (EditTextPreference) prefSerial;
			String serial = etpSerial.getText(); 

			
			prefs = getSharedPreferences("prefs_account", Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			
			String phoneNumber = getPhoneNumber(); 
				
					// Only numbers whose first three digits are 090, 080 or 070 are registered.
					// For example, "09012345678" gives "090" and proceeds, while "05012345678"
					// gives "050" and gets the alert. A number shorter than three characters
					// throws, and the exception reaches the catch in onClick.
					String subNum = phoneNumber.substring(0, 3);
					
					
					if(subNum.equals("090") || subNum.equals("080")|| subNum.equals("070") ){
				// The registration request is serialized with the other server calls through the
				// class lock.
				new Thread() {
					public void run() {
						synchronized (CardInfoPrefs.class) { // 카드 서버 요청은 차례대로

	 		// Query carries the handset number, device id, an empty token, the saved serial text
	 		// and device_type=A.
	 		String DEFAULT_UPDATE_URI = CardInfo.CARD_SERVER_URL + "/cbj/smartphone/ice/ice_regist.jsp?"
	 				+ "phone_number=" + phoneNumber
	 				+ "&device_id=" + deviceId
	 				+ "&token=&serial="+serial
	 				+"&device_type=A";
	 		
	 		Log.e(THIS_FILE,"ice_regist AUTH_URI : " + DEFAULT_UPDATE_URI); 
	 		HttpClient updateHttpClient = new DefaultHttpClient(); 
	 		HttpUriRequest updateReq = new HttpGet(DEFAULT_UPDATE_URI); 
	 		updateReq.addHeader("Cache-Control", "no-cache");
	 		try{ 
	 			// The body is read line by line into one string; the dropped line breaks do not
	 			// matter to the JSON parser.
	 			HttpResponse updateResponse = updateHttpClient.execute(updateReq);  
	 			HttpEntity updateResponseEntity = updateResponse.getEntity(); 
	 			BufferedReader upLineReader = new BufferedReader(new InputStreamReader(updateResponseEntity.getContent()), 2048);
	 			String upLine = null; 
	 			StringBuffer upBuf = new StringBuffer(); 
	 			while ((upLine = upLineReader.readLine()) != null) { 
 				upBuf.append(upLine); 
	 			} 
	 			upLineReader.close(); 
	 			 
	 			String content = upBuf.toString(); 
	 			Log.e(THIS_FILE,"regist  CardInfo Number CB05N_Regist content length:" + content.length()); 
	 			try{  
	 				JSONObject mainJSONObject = new JSONObject(content);
	 				
	 				// DN decides the outcome. For "YES" (first registration), the DB row is
	 				// rewritten on this worker thread. For "1", the same work happens inside the
	 				// UI runnable. Any other value changes nothing, and the button stays on
	 				// Activate.
	 				String DN = mainJSONObject.getString("DN").toString();
	 				Log.e(THIS_FILE,"basic server dn = ? ===>"+DN);
	 				if(DN.equals("YES")) //최초 전화번호 등록 
	 			 	{
	 					Log.e(THIS_FILE,"최초 번호 등록시 ? ===>");
	 					String PASSWD = mainJSONObject.getString("PASSWD").toString(); //core 데이터 정보(서버에서 받은값)
	 					// The server password goes into CardInfo.ACCT_PASSWORD and also into
	 					// account row 1 below.
	 					CardInfo.ACCT_PASSWORD = mainJSONObject.getString("PASSWD").toString();
	 					
	 					Log.e(THIS_FILE,"CardInfo Number Regist content:password==>");

	 					dbAdapter.open(); //기존디비 업데이트
						// Account row 1 is rebuilt around the handset number as the SIP user, with
						// the server-supplied password.
						dbAdapter.updateAccountUri(1, "<sip:"+phoneNumber+"@sip.service.example:10510>", "sip:sip.service.example:10510", "sip:sip.service.example:10510", phoneNumber, PASSWD);
						dbAdapter.close();
						
						
						// Toast and button changes must run on the UI thread; the editor created
						// before the worker thread is reused inside the runnable.
						runOnUiThread(new Runnable() {
							public void run() {
					 	Toast toast = Toast.makeText(CardInfoPrefs.this, "Phone Number '"+phoneNumber+"' Registed", Toast.LENGTH_LONG);
					 	 toast.setGravity(Gravity.CENTER, 0, 0);
	 					 toast.show();
	 					
	 					// The saved number is replaced with the handset's current number, which
	 					// makes onCreate lock the button on the next launch.
	 					editor.remove("phone_number"); // 기존에 값 삭제
						editor.putString("phone_number", getPhoneNumber());
						editor.commit();
					 	
					 	registButton.setText(""+phoneNumber);
					 	registButton.setTextSize(20);
					 	registButton.setEnabled(false);
							}
						});
					 	
	 			 	}
	 			
					// Second registration answer; it applies the same results as "YES", but the DB
					// write runs on the UI thread.
					if (DN.equals("1")) {
						
						Log.e(THIS_FILE, "basic server password1( dn =1 ) ===>");
						String PASSWD = mainJSONObject.getString("PASSWD").toString(); //core 데이터 정보(서버에서 받은값)
						CardInfo.ACCT_PASSWORD = mainJSONObject.getString("PASSWD").toString();
						
						
						Log.e(THIS_FILE, "basic server password1( dn =1 ) ===> 두번째 패스워드 변경");
						runOnUiThread(new Runnable() {
							public void run() {
						Toast toast = Toast.makeText(CardInfoPrefs.this,	"Phone Number '" + phoneNumber + "' Registed", Toast.LENGTH_LONG);
					 	 toast.setGravity(Gravity.CENTER, 0, 0);
	 					 toast.show();
	 					 
	 					 Log.e(THIS_FILE, "basic server phoneNumber( dn =1 일때 ) ===> 두번째" +phoneNumber);
	 					
	 					dbAdapter.open(); //기존디비 업데이트
						dbAdapter.updateAccountUri(1, "<sip:"+phoneNumber+"@sip.service.example:10510>", "sip:sip.service.example:10510", "sip:sip.service.example:10510", phoneNumber, PASSWD);
						dbAdapter.close();
						
						editor.remove("phone_number"); // 기존에 값 삭제
						editor.putString("phone_number", getPhoneNumber());
						editor.commit();
	 					
					    registButton.setText(""+phoneNumber);
					  	registButton.setTextSize(20);
					    registButton.setEnabled(false);
							}
						});
					 	 
					}
			        
	 	} 
	 		catch (JSONException e) { 
	 				// A malformed or field-missing body is only logged; the user gets no message
	 				// and the button stays on Activate.
	 				Log.e(THIS_FILE, "CardInfo Number Regist content : JSONException ERROR" + e.toString()); 
	 		} 
		  
	 }
	 		catch (Exception e) { 
	 			// Network and stream failures are also only logged.
	 			Log.e(THIS_FILE, "CardInfo Number Regist content : Exception ERROR" + e.toString()); 
	 		}
						}
					}
				}.start();
 
					}
					else {
						// Numbers outside the three accepted prefixes are refused, and the
						// checkbox is set unchecked.
						new AlertDialog.Builder(this)
						.setTitle("Alert")
						.setMessage("This Phone Number is impossible!!")
						.setNeutralButton("close", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.show();
						cbp.setChecked(false);
					}
		  }
		else {
						
						// Reset branch: phone_number returns to the "phone_number" sentinel that
						// onCreate treats as never stored, and service returns to SMTDF.
						prefs = getSharedPreferences("prefs_account", Activity.MODE_PRIVATE);
						SharedPreferences.Editor editor2 = prefs.edit();
					  
						editor2.remove("phone_number"); // 기존에 값 삭제
						editor2.remove("service");
						
						editor2.commit();
						
						editor2.putString("phone_number", "phone_number");
						editor2.putString("service", "SMTDF");
						editor2.commit();
								  
						dbAdapter.open();
						// Row 1 is rebuilt from the card account last loaded into CardInfo,
						// replacing the handset-number account.
						dbAdapter.updateAccountUri(1,"<sip:"+CardInfo.ACCT_USER_NAME+"@"+CardInfo.ACCT_SERVER+">", "sip:"+CardInfo.ACCT_SERVER, "sip:"+CardInfo.ACCT_SERVER, CardInfo.ACCT_USER_NAME, CardInfo.ACCT_PASSWORD);
						dbAdapter.close();
						
						// Runs on the UI thread (reached from onClick), so the button can be
						// changed directly.
						registButton.setText("Activate");
						registButton.setEnabled(true);
						registButton.setFocusable(true);
						
						
						 new AlertDialog.Builder(this)
						  .setTitle("Alert")
						  .setMessage("Phone Number Reset OK!")
						  .setNeutralButton("close", new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int which) {
						    dialog.dismiss();
						   }
						  })
						  .show();
						
					}
		}
		
			
	}
	
	/**
	 * Short toast shown with the base context rather than the activity.
	 */
	public void MessageView(String message)
	{
		Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
	}
	/**
	 * Asks the server for the current DN info for this handset after cancellation. It returns true
	 * only when UPDATE is "YES"; any other UPDATE value, a parse error or an I/O error gives
	 * false. It blocks on the network, so callers run it on a worker thread.
	 */
	public boolean getCardAuthCancel(){
		
		boolean result = false;
		
		Preference pref;
		
		pref = findPreference("pin_number");
		EditTextPreference etpPin = (EditTextPreference) pref;
		etpPin.getText();
		  
		  pref = findPreference("serial_number");
		  
		  EditTextPreference etpSerial = (EditTextPreference) pref;
		  String serial = etpSerial.getText(); 

		  StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
          .permitAll().build();
          StrictMode.setThreadPolicy(policy); 
		  
		  // The serial is read from the preference text, not from the "serial" key that
		  // setSummaryCancel has just removed.
		  String DEFAULT_UPDATE_URI =CardInfo.CARD_SERVER_URL + "/cbj/smartphone/ice/ice_dn_info.jsp?update_count=0&device_type=A"+"&phone_number="+getPhoneNumber()+"&device_id="+getDeviceID()+"&service=SMTDF"+"&token="+"&serial="+serial+"&agency=99999"+"&app_name=SadiaCard";
			
	    Log.e(THIS_FILE,"CANCEL ICE_AUTH_URI : " + DEFAULT_UPDATE_URI); 
		HttpClient updateHttpClient = new DefaultHttpClient(); 
		HttpUriRequest updateReq = new HttpGet(DEFAULT_UPDATE_URI); 
		updateReq.addHeader("Cache-Control", "no-cache");
		try{ 
			HttpResponse updateResponse = updateHttpClient.execute(updateReq); 
			// A status other than 200 is only logged; the body is still read and parsed.
			int updateServerResponse = updateResponse.getStatusLine().getStatusCode(); 
				if (updateServerResponse != 200) { 
					Log.e(THIS_FILE,"SipHome getCardInfo ERROR");
				}  
			HttpEntity updateResponseEntity = updateResponse.getEntity(); 
			BufferedReader upLineReader = new BufferedReader(new InputStreamReader(updateResponseEntity.getContent()), 2048);
			String upLine = null; 
			StringBuffer upBuf = new StringBuffer(); 
				while ((upLine = upLineReader.readLine()) != null) { 
					upBuf.append(upLine); 
				} 
			upLineReader.close(); 
			// in json format 
			String content = upBuf.toString(); 
			Log.e(THIS_FILE,"CANCEL CardAuth getCardInfo content length:" + content.length()); 
			try{ 
				JSONObject mainJSONObject = new JSONObject(content); 
				String UPDATE = mainJSONObject.getString("UPDATE").toString();
				if (UPDATE.equals("YES")) {
					// All account fields are overwritten from the response before the DN table is
					// rebuilt.
					CardInfo.UPDATE_COUNT = Integer.parseInt(mainJSONObject.getString("UPDATE_COUNT").toString());
					CardInfo.ACCT_SERVER = mainJSONObject.getString("SERVER").toString();
					CardInfo.ACCT_USER_NAME = mainJSONObject.getString("USER_ID").toString();
					CardInfo.ACCT_PASSWORD = mainJSONObject.getString("USER_PWD").toString();
					CardInfo.IPPHONE_DN = mainJSONObject.getString("IPPHONE_DN").toString();
					CardInfo.DN_COUNT = Integer.parseInt(mainJSONObject.getString("DN_COUNT").toString());
					CardInfo.SERVICE = mainJSONObject.getString("SERVICE").toString();
					CardInfo.ACCT_PHONE_NUMBER = mainJSONObject.getString("PHONE_NUMBER").toString();
					
					JSONArray callTypeArray = mainJSONObject.getJSONArray("DN");
					// One row per array entry with three columns: index 0 is DN_NUMBER, 1 is
					// DISPLAY_NAME and 2 is SORT.
					CardInfo.DN = new String[callTypeArray.length()][3];
					
					prefs = getSharedPreferences("prefs_account", Activity.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					
					// The saved phone_number becomes the server's USER_ID, replacing the
					// "0000000000" written by setSummaryCancel.
					editor.putString("phone_number", CardInfo.ACCT_USER_NAME); //서버에서 받은 전화번호
					editor.commit();
					
					  
					for (int i = 0; i < callTypeArray.length(); i++) { //서버에서 받은값만큼 반복함.  
						String DN_NUMBER = callTypeArray.getJSONObject(i).getString("DN_NUMBER").toString(); 
						String DISPLAY_NAME = callTypeArray.getJSONObject(i).getString("DISPLAY_NAME").toString(); 
						String SORT = callTypeArray.getJSONObject(i).getString("SORT").toString();   
						 
						CardInfo.DN[i][0] = DN_NUMBER; 
						CardInfo.DN[i][1] = DISPLAY_NAME;  
						CardInfo.DN[i][2] = SORT;  
					} 
					
					// 기본 서비스일 때 기본값으로 보관
					if(CardInfo.SERVICE.equals("SMTDF")){
						  
						// For the SMTDF service the values are also copied into the DEFAULT
						// fields, which setDefaultDNInfo later restores.
						CardInfo.DEFAULT_IPPHONE_DN = CardInfo.IPPHONE_DN;
						CardInfo.DEFAULT_ACCT_USER_NAME = CardInfo.ACCT_USER_NAME;
						CardInfo.DEFAULT_ACCT_SERVER = CardInfo.ACCT_SERVER;
						CardInfo.DEFAULT_ACCT_PASSWORD = CardInfo.ACCT_PASSWORD;
						CardInfo.DEFAULT_ACCT_PHONE_NUMBER = CardInfo.ACCT_PHONE_NUMBER;
						
					}
					
					result = true;
					
					 dbAdapter.open(); 
					 // Row 1 is rewritten with the account the server returned.
					 dbAdapter.updateAccountUri(1,"<sip:"+CardInfo.ACCT_USER_NAME+"@"+CardInfo.ACCT_SERVER+">", "sip:"+CardInfo.ACCT_SERVER, "sip:"+CardInfo.ACCT_SERVER, CardInfo.ACCT_USER_NAME, CardInfo.ACCT_PASSWORD);
					 dbAdapter.close();
					
				} else { 
					result = false;
				} 
			} 
			catch (JSONException e) { 
				Log.e(THIS_FILE,"SipHome getCardInfo ERROR:" + e.toString()); 
			} 
		} 
		catch (ClientProtocolException cpe) {  
			Log.e(THIS_FILE,"SipHome getCardInfo ERROR:" + cpe.toString()); 
		} catch (IOException ioe) { 
			Log.e(THIS_FILE,"SipHome getCardInfo ERROR:" + ioe.toString()); 
		}
		
		return result;
	}
	
	/**
	 * Summaries are kept in sync for PIN and serial edits. For "authentication", the outcome
	 * depends on the checkbox and on bAuth. Checked starts authentication. Unchecked with bAuth
	 * set handles a failed authentication. Unchecked without bAuth asks whether to delete.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		
		Log.e(THIS_FILE,"click key!!!! ===> "+ key);

		if(key.equals("pin_number")) { 
			Log.e(THIS_FILE,"pin_number key!!!! ===> "+ key);
			Preference pref = findPreference(key);
			setSummaryPin(pref); 
			
		}
		
		if(key.equals("serial_number")) {
			Log.e(THIS_FILE,"serial_number key!!!! ===> "+ key);
			
			Preference pref = findPreference(key);
			setSummarySerial(pref); 
			
		}
		
		// Looked up for every key, since the dialog callbacks below need it as a final local.
		Preference pref = findPreference("authentication");
		final CheckBoxPreference cbp = (CheckBoxPreference) pref;
		
		
		if(key.equals("authentication")){ //checkbox change 
			
			Log.e(THIS_FILE,"authentication 클릭시 ===>");
			
			Preference prefPin = findPreference("pin_number");
			EditTextPreference etpPin = (EditTextPreference) prefPin;
			 String pin = etpPin.getText(); //수정페이지에서의 값
			 
			 Preference prefSerial = findPreference("serial_number");
			  
			  EditTextPreference etpSerial = (EditTextPreference) prefSerial;
			  String serial = etpSerial.getText(); //수정페이지에서의 값
			  
			  Log.e(THIS_FILE,"authentication 클릭시 pin_auth===>");
			  Log.e(THIS_FILE,"authentication 클릭시 serial_auth===>"+serial);
			  
			  Log.e(THIS_FILE,"onSharedPreferenceChanged 여기!!!==>"+cbp.isChecked());
					  
			// Only null values (never entered) count as missing; empty strings pass this test.
			if(pin != null && serial != null) 
			{
			        Log.e(THIS_FILE,"둘다 널이 아님!!!==>");
					if(cbp.isChecked()) 
					{
						// getCardAuth blocks on the network, so it runs on a worker thread under
						// the class lock, and setCardAccount(1) stores the results only when it
						// returns true.
						new Thread() {
							public void run() {
								synchronized (CardInfoPrefs.class) { // 카드 서버 요청은 차례대로
						if(getCardAuth())
						setCardAccount(1);
								}
							}
						}.start();
					}
					else if(!cbp.isChecked() && bAuth )
				{
					Log.e(THIS_FILE,"둘다 널이 아니고 체크 false 고 bAuth true!!!==>");
					
					// "serial2" holds the serial from the last successful authentication; its
					// absence is signalled by the default "serial2".
					String re_serial = prefs.getString("serial2", "serial2");
					
					String re_pin = prefs.getString("serial2", "pin2");
					
					
					Log.e(THIS_FILE,"re_serial !!!==>"+re_serial+" / "+ re_pin);
				
					// Worked case: with no earlier success, getCardAuth has already put the
					// literal "serial2" into the serial field. This branch then clears both fields
					// (each setText re-enters this listener for its own key) and resets their
					// summaries.
					if(re_serial.equals("serial2") ){ //원복할 경우가 없다... 초기화
						
						etpPin.setText(null);
					    prefPin.setSummary(R.string.pin_number_summary);
							 
						etpSerial.setText(null);
					    prefSerial.setSummary(R.string.serial_number_summary);
					    
					    new AlertDialog.Builder(this)
						  .setTitle("Alert")
						  .setMessage("Authentication failure")
						  .setNeutralButton("close", new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int which) {
						    
						    if(dialog != null)
						    
						     dialog.dismiss();
						    
						   }
						  })
						  .show(); 	
					
					
					}
					else  {
						
						new AlertDialog.Builder(this)
						.setTitle("Authentication Fail")
						.setMessage("Restore the serial, pin number. Please check Authentication!!!!")
						.setNeutralButton("close", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							}
						})
						.show();
	 
					}
					
					// Cleared so that the next uncheck made by the user reaches the delete
					// confirmation instead.
					bAuth = false;
					
				} else {
					

					Log.e(THIS_FILE,"둘다 널이 아니고 체크 false !!!==>");
					
					
					 // OK runs setSummaryCancel. CANCEL re-checks the box, and that persisted
					 // change re-enters this listener in its checked branch, which starts
					 // getCardAuth again.
					 new AlertDialog.Builder(this)
					  .setTitle("Authentication Delete")
					  .setMessage("Do yon want delete????")
					  
					  .setPositiveButton("OK", new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int which) {
					    Log.e(THIS_FILE,"OK 클릭");
					       
					    setSummaryCancel();
					    
					   dialog.dismiss();    
					   }
					  })
					  .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int which) {
					    Log.e(THIS_FILE,"Cancel 클릭");
					    
					   dialog.dismiss();
					   
					   cbp.setChecked(true);
					   
					   }
					  })
					  .show();
					    
				}
			}else{
				// Checking without both values is undone. setChecked(false) re-enters this
				// listener, and since the box is then unchecked and a value is still null, it only
				// logs.
				if(cbp.isChecked()){
					Log.e(THIS_FILE,"NOTHING!!!==>");
					
					
					 new AlertDialog.Builder(this)
					  .setTitle("Alert")
					  .setMessage("Authentication failure")
					  .setNeutralButton("close", new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int which) {
					    
					    if(dialog != null)
					    
					     dialog.dismiss();
					    
					   }
					  })
					  .show();
					 
					 cbp.setChecked(false);
					 
				}
				
				Log.e(THIS_FILE,"NOTHING!!!==>");
			}
			
			
		}
		
 	}
	
	/**
	 * Authenticates serial and PIN with the server; must run off the UI thread. On AUTH "YES" it
	 * stores backups and account data and returns true. On "NO" it restores the fields, sets bAuth
	 * and unchecks the box. Any other answer or error returns false.
	 */
	public boolean getCardAuth(){
		
		boolean result = false;
		
		
		Preference prefPin = findPreference("pin_number");
		EditTextPreference etpPin = (EditTextPreference) prefPin;
		String pin = etpPin.getText(); //수정페이지에서의 값
		 
		Preference prefSerial = findPreference("serial_number");
		  
		  EditTextPreference etpSerial = (EditTextPreference) prefSerial;
		  String serial = etpSerial.getText(); //수정페이지에서의 값
		  
		  Log.e(THIS_FILE,"fisrt pin_auth===>");
		  Log.e(THIS_FILE,"fisrt serial_auth===>"+serial);
		  
		  	// Without both values, no request is made and false is returned.
		  	if(pin != null && serial != null) //null이 아닐경우에만 실행.
		  	{
		  	
		  		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
          		StrictMode.setThreadPolicy(policy);
          		
          		// Sends serial, PIN, agency, device id, an empty token and device_type=A.
          		String DEFAULT_UPDATE_URI = CardInfo.CARD_SERVER_URL + "/cbj/smartphone/ice/ice_auth.jsp?serial="+serial+"&pin="+pin+"&agency=99999&device_id="+getDeviceID()+"&token=&device_type=A";
          		
          		HttpClient updateHttpClient = new DefaultHttpClient(); 
          			HttpUriRequest updateReq = new HttpGet(DEFAULT_UPDATE_URI); 
	  				updateReq.addHeader("Cache-Control", "no-cache");
	  				try{ 
	  					HttpResponse updateResponse = updateHttpClient.execute(updateReq); 
	  					int updateServerResponse = updateResponse.getStatusLine().getStatusCode(); 
	  					// A status other than 200 is only logged; the body is still parsed.
	  					if (updateServerResponse != 200) { 
	  						Log.e(THIS_FILE,"SipHome getCardInfo ERROR????");
	  					} 
	  							  
	  					HttpEntity updateResponseEntity = updateResponse.getEntity(); 
	  					BufferedReader upLineReader = new BufferedReader(new InputStreamReader(updateResponseEntity.getContent()), 2048);
	  					String upLine = null; 
	  					StringBuffer upBuf = new StringBuffer(); 
	  						while ((upLine = upLineReader.readLine()) != null) { 
	  							upBuf.append(upLine); 
	  						} 
	  					upLineReader.close(); 
	  					// in json format 
	  					String content = upBuf.toString(); 
	  					try{ 
	  						JSONObject mainJSONObject = new JSONObject(content);
	  						 
	  						String AUTH = mainJSONObject.getString("AUTH").toString();
	  						
	  						prefs = getSharedPreferences("prefs_account", Activity.MODE_PRIVATE);
							SharedPreferences.Editor editor = prefs.edit();
							
							Log.e(THIS_FILE,"여기서 CardInfo.ACCT_Phone_number ???....."+CardInfo.ACCT_PHONE_NUMBER);
							
	  						if(AUTH.equals("YES")) { 
							// The serial is saved first; serial2 and pin2 below are the backups
							// that a later failed attempt restores.
							editor.putString("serial",serial);
							editor.commit();
							
							// phone_number is first written with the previous ACCT_USER_NAME, then
							// overwritten with the new USER_ID a few lines below.
							editor.putString("phone_number", CardInfo.ACCT_USER_NAME);
							editor.commit();
							
	  							
	  							editor.putString("serial2", serial);
								editor.putString("pin2", pin);
								editor.commit();
							 	
	  							CardInfo.ACCT_USER_NAME = mainJSONObject.getString("USER_ID").toString();
	  							
	  							// endsWith on a three-character substring is a plain equality
	  							// test. For example, USER_ID "05012345678" gives "050" and takes
	  							// the first branch, while "09012345678" takes the else branch.
	  							String subNum = CardInfo.ACCT_USER_NAME.substring(0, 3);
								editor.putString("phone_number", CardInfo.ACCT_USER_NAME);
								editor.commit();
	  							
	  							if(subNum.endsWith("050") || subNum.endsWith("070") ){

									Log.e(THIS_FILE, "CardInfo.ACCT_USER_NAME 050 OR 070 임");
									CardInfo.UPDATE_COUNT = Integer.parseInt(mainJSONObject.getString("UPDATE_COUNT").toString());
									CardInfo.ACCT_SERVER = mainJSONObject.getString("SERVER").toString();
									CardInfo.ACCT_PASSWORD = mainJSONObject.getString("USER_PWD").toString();
									CardInfo.IPPHONE_DN = mainJSONObject.getString("IPPHONE_DN").toString();
									CardInfo.DN_COUNT = Integer.parseInt(mainJSONObject.getString("DN_COUNT").toString());
									CardInfo.SERVICE = mainJSONObject.getString("SERVICE").toString();
									
									JSONArray callTypeArray = mainJSONObject.getJSONArray("DN");
									CardInfo.DN = new String[callTypeArray.length()][3];
									
									Log.e(THIS_FILE, "SipHome getCardInfo AUTH:" + AUTH);
									Log.e(THIS_FILE, "SipHome getCardInfo SERVER:" + CardInfo.ACCT_SERVER);
									Log.e(THIS_FILE, "SipHome getCardInfo USER_ID:" + CardInfo.ACCT_USER_NAME);
									Log.e(THIS_FILE, "SipHome getCardInfo USER_PWD:");
									Log.e(THIS_FILE, "SipHome getCardInfo IP_PHONE_DN:" + CardInfo.IPPHONE_DN);
									Log.e(THIS_FILE, "SipHome getCardInfo LIST_COUNT:" + CardInfo.DN_COUNT);
									Log.e(THIS_FILE, "SipHome getCardInfo dnJSONArray:" + callTypeArray.length());
									Log.e(THIS_FILE, "SipHome getCardInfo SERVICE:" + CardInfo.SERVICE);

									for (int i = 0; i < callTypeArray.length(); i++) {
										String DN_NUMBER = callTypeArray.getJSONObject(i).getString("DN_NUMBER").toString();
										String DISPLAY_NAME = callTypeArray.getJSONObject(i).getString("DISPLAY_NAME").toString();
										String SORT = callTypeArray.getJSONObject(i).getString("SORT").toString();

										CardInfo.DN[i][0] = DN_NUMBER;
										CardInfo.DN[i][1] = DISPLAY_NAME;
										CardInfo.DN[i][2] = SORT;
									}
									
									result = true;
									
									// Only this branch saves the service, rewrites account row 1
									// and locks the button; setCardAccount still runs for both
									// branches once true is returned.
									editor.remove("service");
									editor.putString("service", CardInfo.SERVICE);
									editor.commit();
									
									dbAdapter.open();
									dbAdapter.updateAccountUri(1,"<sip:"+CardInfo.ACCT_USER_NAME+"@"+CardInfo.ACCT_SERVER+">", "sip:"+CardInfo.ACCT_SERVER, "sip:"+CardInfo.ACCT_SERVER, CardInfo.ACCT_USER_NAME, CardInfo.ACCT_PASSWORD);
									dbAdapter.close();
									
									// The button is shown on the UI thread with the new user id
									// and disabled.
									runOnUiThread(new Runnable() {
										public void run() {
									Button registButton = (Button)findViewById(R.id.regist);
									registButton.setText(""+CardInfo.ACCT_USER_NAME);
									registButton.setTextSize(20);
									registButton.setEnabled(false);
										}
									});
									
								} else // 050 070이 아닌경우..
								{

									// This branch fills CardInfo and returns true, but leaves the
									// DB row, the service key and the button as they were.
									Log.e(THIS_FILE,"CardInfo.ACCT_USER_NAME 050 아님");
									CardInfo.UPDATE_COUNT = Integer.parseInt(mainJSONObject.getString("UPDATE_COUNT").toString());
									CardInfo.ACCT_SERVER = mainJSONObject.getString("SERVER").toString();
									CardInfo.ACCT_PASSWORD = mainJSONObject.getString("USER_PWD").toString();
									CardInfo.IPPHONE_DN = mainJSONObject.getString("IPPHONE_DN").toString();
									CardInfo.DN_COUNT = Integer.parseInt(mainJSONObject.getString("DN_COUNT").toString());
									CardInfo.SERVICE = mainJSONObject.getString("SERVICE").toString();
									
									JSONArray callTypeArray = mainJSONObject.getJSONArray("DN");
									CardInfo.DN = new String[callTypeArray.length()][3];

									for (int i = 0; i < callTypeArray.length(); i++) {
										String DN_NUMBER = callTypeArray.getJSONObject(i).getString("DN_NUMBER").toString();
										String DISPLAY_NAME = callTypeArray.getJSONObject(i).getString("DISPLAY_NAME").toString();
										String SORT = callTypeArray.getJSONObject(i).getString("SORT").toString();

										CardInfo.DN[i][0] = DN_NUMBER;
										CardInfo.DN[i][1] = DISPLAY_NAME;
										CardInfo.DN[i][2] = SORT;
									}
									
									result = true;
								}
	  						}else if(AUTH.equals("NO")) { 
	  							Log.e(THIS_FILE, "AUTH is failure!!!!!");
								// The restore runs on the UI thread. When no backup exists, the
								// defaults "serial2" and "pin2" are written into the fields, and
								// the bAuth branch of onSharedPreferenceChanged then detects the
								// "serial2" value and clears them.
								runOnUiThread(new Runnable() {
									public void run() {
	  							if(serial != null ) //실패시 원복
	  							{
	  								String re_serial = prefs.getString("serial2", "serial2");
	  								
	  								Log.e(THIS_FILE,"serial 원복 ====> "+re_serial);
	  								
	  								etpSerial.setText(re_serial);
	  							      
	  							}
	  							
	  							
	  							if(pin != null)
	  							{
	  								String re_pin = prefs.getString("pin2", "pin2");
	  								
	  								Log.e(THIS_FILE,"pin 원복 ====> ");
	  								
	  								etpPin.setText(re_pin);
	  							      
	  							}
									}
								});
	  				
	  							result = false;
	  							// Set before the uncheck is posted, so the listener triggered by
	  							// setChecked(false) sees it as true.
	  							bAuth = true;
	  							
								// Posted after the restore runnable, and both run in order on the
								// UI thread, so the fields are restored before the listener reacts
								// to the uncheck.
								runOnUiThread(new Runnable() {
									public void run() {
	  							Preference pref = findPreference("authentication");
	  							CheckBoxPreference cbp = (CheckBoxPreference) pref;
	  							cbp.setChecked(false);
									}
								});
	  							
	  						
	  						} 
	  			  			  
	  					} catch (JSONException e) { 
	  						Log.e(THIS_FILE, "SipHome getCardInfo ERROR==>:" + e.toString());
	  						} 
	  				} catch (ClientProtocolException cpe) {  
	  						Log.e(THIS_FILE,"SipHome getCardInfo ERROR:" + cpe.toString()); 
	  					} catch (IOException ioe) { 
	  						Log.e(THIS_FILE,"SipHome getCardInfo ERROR:" + ioe.toString()); 
	  					}
		  		}
		  	// Stays false for a null field, AUTH "NO", any other AUTH value, or a parse or I/O
		  	// error.
		  	return result;
		  
			 
	}
	
	/**
	 * Restores the account fields from the DEFAULT copies saved by getCardAuthCancel and empties
	 * the DN table and count.
	 */
	public void setDefaultDNInfo(){ //기본정보로 표시 
		
		CardInfo.IPPHONE_DN = CardInfo.DEFAULT_IPPHONE_DN;
		CardInfo.ACCT_SERVER = CardInfo.DEFAULT_ACCT_SERVER;
		CardInfo.ACCT_USER_NAME = CardInfo.DEFAULT_ACCT_USER_NAME;
		CardInfo.ACCT_PASSWORD = CardInfo.DEFAULT_ACCT_PASSWORD;
		CardInfo.ACCT_PHONE_NUMBER = CardInfo.DEFAULT_ACCT_PHONE_NUMBER;
		CardInfo.DN_COUNT = 0;
		CardInfo.SERVICE = "SMTDF";
		
		CardInfo.DN = new String[0][0];
		
		Log.e(THIS_FILE,"setDefaultDNInfo");
						
	}
	
	/**
	 * Copies the current CardInfo account into "prefs_account". card_set gets the resource value
	 * for mode 0 and "1" for any other mode. Expects CardInfo.DN to hold at least DN_COUNT rows.
	 */
	public void setCardAccount(int cardSetMode){
		
		Log.e(THIS_FILE,"setCardAccount ===> 시작"); 
		SharedPreferences prefs = getSharedPreferences("prefs_account", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("card_dn", CardInfo.IPPHONE_DN);
		editor.putString("card_account", CardInfo.ACCT_USER_NAME);
		editor.putString("card_user", CardInfo.ACCT_DISPLAY_NAME);
		editor.putString("card_server", CardInfo.ACCT_SERVER);
		editor.putString("card_password", CardInfo.ACCT_PASSWORD);
		// Counts are stored as strings, like the other values in this file.
		editor.putString("dn_count", CardInfo.DN_COUNT+"");
		
		if (cardSetMode == 0) {
			editor.putString("card_set",getString(R.string.card_set_value));
		} else {
			editor.putString("card_set", "1");
		}
		
		editor.putString("update_count", CardInfo.UPDATE_COUNT+"");
		editor.putString("service", CardInfo.SERVICE+"");
		
		// At most five DN entries are saved. With DN_COUNT 2, for example, only the _1 and _2 keys
		// are written, and any _3 to _5 keys keep their earlier values.
		if(1 <= CardInfo.DN_COUNT ){
			editor.putString("dn_number_1",CardInfo.DN[0][0]);
			editor.putString("display_name_1",CardInfo.DN[0][1]);
			editor.putString("sort_1",CardInfo.DN[0][2]);
		}
		if(2 <= CardInfo.DN_COUNT ){
			editor.putString("dn_number_2",CardInfo.DN[1][0]);
			editor.putString("display_name_2",CardInfo.DN[1][1]);
			editor.putString("sort_2",CardInfo.DN[1][2]);
		}
		if(3 <= CardInfo.DN_COUNT ){
			editor.putString("dn_number_3",CardInfo.DN[2][0]);
			editor.putString("display_name_3",CardInfo.DN[2][1]);
			editor.putString("sort_3",CardInfo.DN[2][2]);
		}
		if(4<= CardInfo.DN_COUNT ){
			editor.putString("dn_number_4",CardInfo.DN[3][0]);
			editor.putString("display_name_4",CardInfo.DN[3][1]);
			editor.putString("sort_4",CardInfo.DN[3][2]);
		}
		if(5 <= CardInfo.DN_COUNT ){
			editor.putString("dn_number_5",CardInfo.DN[4][0]);
			editor.putString("display_name_5",CardInfo.DN[4][1]);
			editor.putString("sort_5",CardInfo.DN[4][2]);
		}
		
		
		Log.e(THIS_FILE,"setCardAccount ===> "); 
		// Nothing is written until this single commit.
		editor.commit();
	

	} 
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
         // When Compatibility.isCompatible(ECLAIR) is false, the first back press (no repeat) is
         // routed to onBackPressed; the event is still passed to super afterwards.
         if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && (!Compatibility.isCompatible(Build.VERSION_CODES.ECLAIR))) 
		 {
		 
		  onBackPressed();		 
		  
		 }	
		 return super.onKeyDown(keyCode, event);
		}
	
	@Override
	public void onBackPressed() {
		
		// Inside a SipHome host, back handling goes to the host; otherwise this screen just
		// finishes.
		if(contextToBind != null && contextToBind instanceof SipHome){
			((SipHome)contextToBind).onBackPressed();
		}else {
			this.finish();
		}
  	}
	
	/**
	 * Sends the stop-allowed broadcast only if the service was started from here, then clears the
	 * intent and finishes.
	 */
	private void disconnectAndQuit() {
		Log.e(THIS_FILE, "True disconnection...");	
		
		if (serviceIntent != null) {	
			Intent it = new Intent("jp.co.ralberix.sadiacard_2.service.ACTION_SIP_CAN_BE_STOPPED");				
			sendBroadcast(it);
		}
		
		serviceIntent = null;
		finish();
	
	}
	
	/**
	 * Visibility changes from SipHome's pager need no action on this screen.
	 */
	@Override
	public void onVisibilityChanged(boolean visible) {
		
	}
	private PreferencesWrapper prefWrapper;
	
}
