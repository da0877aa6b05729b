/*
 * Runs a sign-in screen. onCreate reads the ad id, screen number, action and any given email or
 * phone number from the arguments. onCreateView wires the views and starts an AsyncUITask, which
 * fills the still-empty phone and email fields in loadInBackground and shows one of them in
 * updateUI. The login button checks the input and posts a JSON body to the shared DataUpdater with
 * tag 10. The reply comes back through onDataLoadedSuccessfully or onNetworkFail, which update the
 * views on the main looper and, on success, store the session and leave the screen.
 */
package com.gardelor.buysellxch.fragments;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.widget.TextView;

import com.gardelor.buysellxch.Application;
import com.gardelor.buysellxch.Launcher;
import com.gardelor.buysellxch.R;
import com.gardelor.buysellxch.helpers.Helper;
import com.gardelor.buysellxch.interfaces.NetworkOperationListener;
import com.gardelor.buysellxch.models.Cache;
import com.gardelor.buysellxch.models.DrawerItem;
import com.gardelor.buysellxch.models.UserLoginObj;
import com.gardelor.buysellxch.threads.AsyncUITask;
import com.gardelor.buysellxch.threads.DataUpdater;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends Fragment implements AsyncUITask.IUIExpensiveTask, NetworkOperationListener {

	public static final String ARG_MOB = "mobile";
	public static final String ARG_EMAIL = "email";
	public static final int CALLBACK_LOADAD = 0;
	public static final String ARG_ACTION = "action";
	public static final int ACTION_LOGIN = 10;
	public static final int ACTION_REGISTER = 11;

	private EditText password;
	private EditText identifier;
	private Button btnLogin;
	private Button btnForgot;
	private TextView messageBox;
	private int screenno;
	private int action;
	private ActionBar actionBar;

	private String phoneNumber = "";
	private String emailAddr = "";
	/**
	 * -1 means no ad; the success path returns the ad id to the caller only when it is above 0.
	 */
	private long adid = -1;

	/**
	 * The empty Bundle means getArguments() in onCreate is never null; absent keys then give adid
	 * -1, screen 0 and action 0.
	 */
	public static LoginFragment newInstance() {
		LoginFragment fragment = new LoginFragment();
		fragment.setArguments(new Bundle());
		return fragment;
	}

	public LoginFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle saved) {
		super.onCreate(saved);
		adid = getArguments().getLong("adid", -1);
		screenno = getArguments().getInt("screen");
		action = getArguments().getInt(ARG_ACTION);
		// The checks keep the "" defaults when a key is absent, so the length() calls in
		// loadInBackground never see null from here.
		if(getArguments().getString(ARG_EMAIL)!= null){
			emailAddr = getArguments().getString(ARG_EMAIL);
		}
		if(getArguments().getString(ARG_MOB)!= null){
			phoneNumber = getArguments().getString(ARG_MOB);
		}
		Log.i("VIK", "LF   ADID " + adid);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_login, container, false);
		password = (EditText) v.findViewById(R.id.edpassword);
		identifier = (EditText) v.findViewById(R.id.edIdentifier);
		btnLogin = (Button) v.findViewById(R.id.btnlogin);
		btnForgot = (Button) v.findViewById(R.id.btnforgotpassword);
		messageBox = (TextView) v.findViewById(R.id.loginmessage);

		if(screenno == RegisterChoiceFragment.SCREEN_PAYMENT){
			messageBox.setText("You need to login/register first before you can post an advert.");
		}

		btnLogin.setOnClickListener(loginlistener);
		// onDetach clears the title and subtitle through this same field, so it relies on
		// onCreateView having run.
		actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setSubtitle("Sign-in");
		setHasOptionsMenu(true);
		// The task is started only after the views are found, because updateUI writes into
		// identifier.
		new AsyncUITask(this, CALLBACK_LOADAD).execute();
		return v;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// Up finishes the whole activity instead of popping the fragment back stack.
		if (item.getItemId() == android.R.id.home) {
			handled = true;
			((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			getActivity().finish();
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}


	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		actionBar.setTitle("");
		actionBar.setSubtitle("");
	}

	private View.OnClickListener loginlistener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Every check runs before passed is tested, so each bad field shows its own error; an
			// empty identifier with a 4-character password gives two errors.
			boolean passed = true;
			if (identifier.getText().length() == 0) {
				identifier.setError("Phone number/Email is required");
				passed = false;
			}

			if (password.getText().length() == 0) {
				password.setError("We need a password");
				passed = false;
			} else if (password.getText().length() < 6) {
				password.setError("Your password must have a minimum length of 6 characters");
				passed = false;
			}

			if (passed) {
				JSONObject data = new JSONObject();
				try {
					// The identifier text goes under "phonenumber" even when the user typed an
					// email address.
					data.put("phonenumber", identifier.getText().toString());
					// Only the Helper.md5 value of the password joined to a fixed suffix is sent,
					// not the typed password.
					data.put("pwd", Helper.md5(password.getText().toString() + "YOUR_PASSWORD_SALT"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				DataUpdater updater = ((Application) getActivity().getApplication()).getDataUpdater();
				updater.attachListener(LoginFragment.this);
				// Tag 10 is what onDataLoadedSuccessfully and onNetworkFail match on, so it must
				// stay in step with them.
				updater.addDownloadUrlWithJson("user/", 10, "POST", data);

				// The button stays disabled until a reply re-enables it: codes 1001 and 1004, or a
				// network failure.
				btnLogin.setEnabled(false);
				btnLogin.setText("Logging in...please wait.");
			}
		}
	};

	@Override
	public void preconfigure(int callbackid) {

	}

	@Override
	public void loadInBackground(int callbackid) {
		if (callbackid == CALLBACK_LOADAD) {
			// Values already set from the arguments take precedence, because only empty fields are
			// filled here. getLine1Number can give null, which updateUI checks for.
			TelephonyManager tMgr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
			if(phoneNumber.length() == 0){
				phoneNumber = tMgr.getLine1Number();
			}
			AccountManager am = AccountManager.get(getActivity());
			Account[] accounts = am.getAccounts();
			// The length check fails once emailAddr is set, so the first Google account found is
			// kept.
			for (Account ac : accounts) {
				if (ac.type.equals("com.google") && emailAddr.length() ==  0) {
					emailAddr = ac.name;
				}
			}

		}
	}

	@Override
	public void updateUI(int callbackid) {
		if (callbackid == CALLBACK_LOADAD) {

			// A phone number is preferred, and the email is shown only when there is no number.
			if (phoneNumber != null && phoneNumber.length() > 0) {
				identifier.setText(phoneNumber);
			} else {
				identifier.setText(emailAddr);
			}
		}
	}

	@Override
	public void onCacheValid(int tag) {

	}

	@Override
	public void onDataLoadedSuccessfully(final Object parsedData, final int tag) {
		// Posting to the main looper keeps all view changes on the UI thread, whatever thread
		// DataUpdater calls this from.
		Handler mainHandler = new Handler(Looper.getMainLooper());

		Runnable myRunnable = new Runnable() {
			@Override
			public void run() {
				// A reply that arrives after this screen has left its activity is dropped.
				if (tag == 10 && getActivity() != null) {
					Log.i("SVS", "login user json parsed");
					UserLoginObj r = (UserLoginObj) parsedData;
					// A null result disables the button for good, and no later reply path
					// re-enables it.
					if (r == null) {
						messageBox.setText("We have encountered a problem.  Please contact support@vendor.example.");
						btnLogin.setEnabled(false);
						btnLogin.setText("Contact support");
						btnLogin.setBackgroundColor(android.graphics.Color.GRAY);
					} else {
						// A code not listed here changes nothing, so the button stays disabled
						// with its "please wait" text.
						switch (r.getCode()) {
							case 1005:
								messageBox.setText(r.getMessage());
								btnLogin.setEnabled(false);
								btnLogin.setText("ALRIGHT, SUCCESS!!!");
								// The session values go into the private "APP_GLOBAL" preferences.
								// They are committed only after the drawer is updated.
								SharedPreferences.Editor e = getActivity().getSharedPreferences("APP_GLOBAL", Context.MODE_PRIVATE).edit();
								e.putString("DEVICEID", r.getDeviceuuid());
								e.putLong("USERID", r.getUserid());
								e.putBoolean("isloggedin", true);
								e.putString("displayname", r.getDisplayname());
								// Turn the drawer's login entry into the user profile entry
								if (Cache.drawerItems != null) {
									Iterator<DrawerItem> iter = Cache.drawerItems.iterator();
									while (iter.hasNext()) {
										DrawerItem item = iter.next();
										if (item.getType() == Launcher.TYPE_LOGIN) {
											item.setType(Launcher.TYPE_USER_PROFILE);
											item.setItemName("User Profile");
											item.setResourceID(android.R.drawable.ic_menu_info_details);
											break;
										}
									}
								}
								// commit() writes synchronously, so the session is stored before
								// the activity can finish below.
								e.commit();

								// With an ad id, the caller gets result 1001 carrying that id.
								// Otherwise a Launcher host swaps its stack to the profile, and
								// any other host finishes with the same result code, carrying adid
								// as -1 or 0.
								if (adid > 0) {
									Intent like = new Intent();
									Bundle b = new Bundle();
									b.putLong("adid", LoginFragment.this.adid);
									like.putExtras(b);
									getActivity().setResult(1001, like);
									getActivity().finish();
								} else

									if (getActivity() instanceof Launcher) {
										Fragment profileFragment = UserProfileFragment.newInstance();
										((Launcher) getActivity()).clearFragmentStack(profileFragment);
									} else {
										Log.i("VIK", "Ok...finishing this activity with result" + getActivity().getClass().toString());
										Intent like = new Intent();
										Bundle b = new Bundle();
										b.putLong("adid", LoginFragment.this.adid);
										like.putExtras(b);
										getActivity().setResult(1001, like);
										getActivity().finish();

									}

								break;
							case 1006:
								messageBox.setText("We have encountered a severe problem.  Please contact support-mru@vendor.example.");
								btnLogin.setEnabled(false);
								btnLogin.setText("Error!");
								break;
							case 1001:
							case 1004:
								messageBox.setText(r.getMessage());
								btnLogin.setText("TRY AGAIN!");
								btnLogin.setEnabled(true);
								break;
						}
					}

				}
			}

		};
		mainHandler.post(myRunnable);


	}

	@Override
	public void onNetworkFail(int tag) {
		// Only the login request is handled. The button is re-enabled so the user can retry.
		if (tag == 10) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					messageBox.setText("We could not reach the server. Please check your connection and try again.");
					btnLogin.setText("TRY AGAIN!");
					btnLogin.setEnabled(true);
				}
			});
		}
	}


}
