/*
 * Shows a registration form and pre-fills the phone and email fields. Values come from the
 * fragment arguments or, failing those, from the device's line number and first Google account,
 * found by an AsyncUITask. A valid submit sends the form as JSON through the application's shared
 * DataUpdater with request tag 9. Replies come through NetworkOperationListener and are reposted
 * to the main looper. A success code stores the user id, login flag and display name in shared
 * preferences and removes the login entry from the cached drawer list, while failure codes or a
 * network failure re-enable the register button that the click disabled.
 */
package com.gardelor.buysellxch.fragments;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.gardelor.buysellxch.Application;
import com.gardelor.buysellxch.R;
import com.gardelor.buysellxch.helpers.Helper;
import com.gardelor.buysellxch.interfaces.NetworkOperationListener;
import com.gardelor.buysellxch.models.Cache;
import com.gardelor.buysellxch.models.DrawerItem;
import com.gardelor.buysellxch.models.UserRegisterObj;
import com.gardelor.buysellxch.threads.AsyncUITask;
import com.gardelor.buysellxch.threads.DataUpdater;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterFragment extends Fragment  implements AsyncUITask.IUIExpensiveTask, NetworkOperationListener{

    /**
     * Argument keys read in onCreate; a non-null value pre-fills its field and stops
     * loadInBackground from looking that value up on the device.
     */
    public static final String ARG_MOB = "mobile";
    public static final String ARG_EMAIL = "email";

    public static final String ARG_ACTION = "action";

    /**
     * Values meant for the "action" argument, which onCreate copies into the action field.
     */
    public static final int ACTION_LOGIN = 10;
    public static final int ACTION_REGISTER = 11;
	
	/**
	 * Callback id passed to AsyncUITask; loadInBackground and updateUI act only when handed this
	 * id.
	 */
	public static final int CALLBACK_LOADAD = 0;	

	private int screenno;
	
	private EditText phonenum;
	private EditText password;
    private EditText fname;
    private EditText lname;
    private EditText displayname;
    private EditText email;

    private Button btnRegister;

    /**
     * These start empty rather than null so the length checks in loadInBackground work before any
     * lookup; phoneNumber can become null afterwards if the device reports no line number, which
     * updateUI guards against.
     */
    private String phoneNumber = "";
    private String emailAddr = "";

    private int action;

	private long adid = -1;
	
	private ActionBar actionBar;

    public static RegisterFragment newInstance() {
    	RegisterFragment fragment = new RegisterFragment();
        // An empty Bundle is set so the getArguments() reads in onCreate fall back to their
        // defaults instead of failing on a missing bundle.
        fragment.setArguments(new Bundle());
        return fragment;
    }
    
    public RegisterFragment() {
    }
    
    @Override
    public void onAttach(Activity activity) {
       super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		// Missing keys give -1 for adid and 0 for screen and action.
		adid = getArguments().getLong("adid", -1);
		screenno = getArguments().getInt("screen");
        action = getArguments().getInt("action");
        if(getArguments().getString(ARG_EMAIL) != null) emailAddr = getArguments().getString(ARG_EMAIL);
		if(getArguments().getString(ARG_MOB) != null) phoneNumber = getArguments().getString(ARG_MOB);
	}
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {       
        View v = inflater.inflate(R.layout.quick_register, container, false);
        phonenum = (EditText)v.findViewById(R.id.edPhone);
        password = (EditText)v.findViewById(R.id.edpassword);
        fname = (EditText)v.findViewById(R.id.edfname);
        lname = (EditText)v.findViewById(R.id.edlname);
        displayname = (EditText)v.findViewById(R.id.eddisplayname);
        email = (EditText)v.findViewById(R.id.edEmail);

        btnRegister = (Button) v.findViewById(R.id.btnregister);
        btnRegister.setOnClickListener(registerlistener);

		// The host activity must be an ActionBarActivity, or this cast throws.
		actionBar = ((ActionBarActivity)getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setSubtitle("Registration");
        setHasOptionsMenu(true);
        // Started only after the views exist, because updateUI writes into phonenum and email.
        new AsyncUITask(this, CALLBACK_LOADAD).execute();
		return v;
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) { 
        // Up navigation closes the whole hosting activity rather than popping this fragment.
        if (item.getItemId() == android.R.id.home) {
        	((ActionBarActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onPause() {
    	super.onPause(); 
    }

    @Override
	public void onDetach() {
		super.onDetach();
    	// Clears the "Registration" subtitle set in onCreateView so the action bar does not keep
    	// it after this fragment leaves.
    	actionBar.setTitle("");
    	actionBar.setSubtitle("");
	}
	
	private View.OnClickListener registerlistener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

           // Every check runs even after one fails, so each bad field shows its own error at once;
           // for example, an empty phone and a 4-character password mark both fields.
           boolean passed = true;

            if(phonenum.getText().length() == 0 ){
                passed = false;
                phonenum.setError("Phone number is required");
            }
            if(email.getText().length() == 0 ){
                passed = false;
                email.setError("Email address is required");
            }

            if(password.getText().length() == 0 ){
                passed = false;
                password.setError("We need a password");
            }else if(password.getText().length() < 6){
                passed = false;
                password.setError("Your password must have a minimum length of 6 characters");
            }

            if(passed){
                JSONObject pData = new JSONObject();
                try {
                    pData.put("emailaddr", email.getText().toString());
                    // Only the Helper.md5 result of the typed password with a fixed suffix
                    // appended goes into the request, not the typed text.
                    pData.put("pwd", Helper.md5(password.getText().toString()+"YOUR_PASSWORD_SALT"));
                    pData.put("fname", fname.getText().toString());
                    pData.put("lname", lname.getText().toString());
                    pData.put("displayname", displayname.getText().toString());
                    pData.put("phonenumber", phonenum.getText().toString());

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Application application = (Application) getActivity().getApplication();

                DataUpdater dataupdater = application.getDataUpdater();
                // Attaching this fragment before queuing the request lets the tag-9 reply reach
                // onNetworkFail or onDataLoadedSuccessfully.
                dataupdater.attachListener(RegisterFragment.this);
                dataupdater.addDownloadUrlWithJson("user/", 9, "PUT", pData);
                // The disabled button blocks repeat submissions; only a network failure or a
                // 1001–1003 reply enables it again, so after success it stays disabled.
                v.setEnabled(false);
            }
		}
	};

	@Override
	public void preconfigure(int callbackid) {
		//nothing to preconfigure for background processing
	}

	@Override
	public void loadInBackground(int callbackid) {
		// Only fills phoneNumber and emailAddr here, leaving all view changes to updateUI.
		if(callbackid == CALLBACK_LOADAD){
            TelephonyManager tMgr =(TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            // The device's line number is looked up only when no "mobile" argument was given, and
            // the lookup may return null.
            if(phoneNumber.length() == 0 ){
                phoneNumber = tMgr.getLine1Number();
            }

            AccountManager am = AccountManager.get(getActivity());
            Account []accounts = am.getAccounts();
            for (Account ac : accounts) {
                // The emptiness check makes the first "com.google" account win; later ones are
                // skipped, and an email argument blocks all of them.
                if(ac.type.equals("com.google") && emailAddr.length() == 0){
                    emailAddr = ac.name;
                }
            }

		}
	}

	@Override
	public void updateUI(int callbackid) {
		if(callbackid == CALLBACK_LOADAD){
            // A null or empty number falls back to a fixed starting string in the field.
            if(phoneNumber != null && phoneNumber.length() > 0) {
                phonenum.setText(phoneNumber);
            }else{
                phonenum.setText("+2305");
            }

            // emailAddr is never null here, so the field is set to an empty string when nothing
            // was found.
            email.setText(emailAddr);
		}
		
	}

    @Override
    public void onCacheValid(int tag) {

    }

    @Override
    public void onNetworkFail(int tag) {
        // Only the registration request (tag 9) re-enables the button, and the change is posted to
        // the main looper because views must be touched on the UI thread.
        if (tag == 9) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    btnRegister.setEnabled(true);
                }
            });
        }
    }

    @Override
    public void onDataLoadedSuccessfully(final Object parsedObject, final int tag) {
        // All view and preference work is posted to the main looper, since this callback is not
        // tied to the UI thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                // A reply that arrives after this screen has left its activity is dropped.
                if(tag == 9 && getActivity() != null)
                {
                    Log.i("SVS", "register user json parsed");
                    // For tag 9, parsedObject is cast to UserRegisterObj.
                    UserRegisterObj uro = (UserRegisterObj) parsedObject;
                    // Code 1000 is handled as success, while 1001, 1002 and 1003 only re-enable
                    // the button so the form can be sent again; any other code leaves the button
                    // disabled.
                    switch(uro.getCode()) {
                        case 1000: {
                            btnRegister.setText("Registered");

                            SharedPreferences sp = getActivity().getSharedPreferences("APP_GLOBAL", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sp.edit();

                            editor.putLong("USERID", uro.getUserid());
                            editor.putBoolean("isloggedin", true);
                            editor.putString("displayname", uro.getDisplay());
                            // commit writes synchronously, so the login state is stored before the
                            // drawer list is changed.
                            editor.commit();

                            //remove login option from drawer
                            DrawerItem itemtoremove = null;
                            // Matching is by name, ignoring case, and only the first
                            // "Login/Register" entry is removed.
                            if (Cache.drawerItems != null) {
                                for (DrawerItem item : Cache.drawerItems) {
                                    if (item.getItemName().equalsIgnoreCase("Login/Register")) {
                                        itemtoremove = item;
                                        break;
                                    }
                                }
                            }

                            if (itemtoremove != null)
                                Cache.drawerItems.remove(itemtoremove);
                            break;
                        }
                        case 1001:
                        case 1002:
                        case 1003: {
                            btnRegister.setEnabled(true);
                        }
                    }
                }
            }};
        mainHandler.post(myRunnable);
    }
}
