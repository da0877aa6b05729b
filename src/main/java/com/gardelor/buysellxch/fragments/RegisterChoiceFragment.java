/*
 * Offers a choice between registering, signing in, or linking a Facebook account, and passes the
 * caller's screen number and ad id on to whatever comes next. The register and sign-in buttons
 * open RegisterFragment or LoginFragment with those values and with any email or mobile number
 * typed in. A background task reads the device phone number or the first Google account to prefill
 * one of the fields. When the Facebook login button fetches a user, the user's details go as JSON
 * to "user/facebooklink" through the application's DataUpdater with tag 14. The reply is handled
 * on the main thread, where it updates the "APP_GLOBAL" preferences and either opens the user
 * profile or finishes the activity with a result.
 */
package com.gardelor.buysellxch.fragments;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.gardelor.buysellxch.Application;
import com.gardelor.buysellxch.Launcher;
import com.gardelor.buysellxch.R;
import com.gardelor.buysellxch.interfaces.NetworkOperationListener;
import com.gardelor.buysellxch.models.Cache;
import com.gardelor.buysellxch.models.DrawerItem;
import com.gardelor.buysellxch.models.UserFBLinkObj;
import com.gardelor.buysellxch.threads.AsyncUITask;
import com.gardelor.buysellxch.threads.DataUpdater;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterChoiceFragment extends Fragment implements AsyncUITask.IUIExpensiveTask,
															 NetworkOperationListener,
															 Session.StatusCallback {
	
	public static final String ARG_SCREEN = "screen";
	public static final String ARG_ADID = "adid";
	/**
	 * Screen values that arrive in the arguments are forwarded unchanged to the register and login
	 * fragments.
	 */
	public static final int SCREEN_NONE = 10;
	public static final int SCREEN_PAYMENT = 11;
	public static final int CALLBACK_LOADAD = 0;
	
	private Button btnRegister;
	private Button btnLogin;
	private EditText emailAddr;
	private EditText mobileNum;
	private int screenno;
	private String userEmail;
	private String phoneNumber;
	private long adid = -1;
	private ActionBar actionBar;
	private TextView userText;
	private LoginButton btnFBLogin;
	/**
	 * Set in onCreateView, so constructJson and the network callback must not run before the view
	 * exists.
	 */
	private SharedPreferences prefs;
	// Facebook SDK Lifecycle Helper
    private UiLifecycleHelper uiLifecycleHelper;
    private View.OnClickListener facebooklistener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {     
      }

    };
    
	public static RegisterChoiceFragment newInstance() {
		RegisterChoiceFragment fragment = new RegisterChoiceFragment();			
		// An empty Bundle is attached so that onCreate can read getArguments without a null check.
		fragment.setArguments(new Bundle());
		return fragment;		
	}
	
	public RegisterChoiceFragment() {
		// Required empty public constructor
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		// A missing ad id becomes -1, and a missing screen becomes 0. newInstance gives an empty
		// Bundle, for callers that set no arguments.
		adid = getArguments().getLong(ARG_ADID, -1);
		screenno = getArguments().getInt(ARG_SCREEN);
		Log.i("APPLOG", "RCF ADID " + adid);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_registerchoice, container, false);
		prefs = getActivity().getSharedPreferences("APP_GLOBAL", Activity.MODE_PRIVATE);
		// The helper gets this fragment as its session callback; only onCreate and
		// onActivityResult are forwarded to it here.
		uiLifecycleHelper = new UiLifecycleHelper(getActivity(), this);
        uiLifecycleHelper.onCreate(savedInstanceState);
		emailAddr = (EditText) v.findViewById(R.id.edEmail);
		mobileNum = (EditText) v.findViewById(R.id.edPhone);
		btnRegister = (Button) v.findViewById(R.id.btnRegister);
		btnLogin = (Button) v.findViewById(R.id.btnSignin);
		userText = (TextView) v.findViewById(R.id.txtUserText);
		
		// Register and sign-in build the same bundle apart from the action value, then replace the
		// activity's container and add a back-stack entry so Back returns to this choice screen.
		btnRegister.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Fragment fragment = RegisterFragment.newInstance();
				Bundle bundle = new Bundle();
				bundle.putInt(ARG_SCREEN, screenno);
				bundle.putLong(ARG_ADID, adid);
				// Empty fields are left out of the bundle rather than sent as "".
				bundle.putInt("action", RegisterFragment.ACTION_REGISTER);
				if(emailAddr.getText().length() > 0) {
					bundle.putString("email", emailAddr.getText().toString());										
				}
				if(mobileNum.getText().length() > 0) {
					bundle.putString("mobile", mobileNum.getText().toString());	
				}
				fragment.setArguments(bundle);
				getFragmentManager().beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
			}
		});
		
		btnLogin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Fragment fragment = LoginFragment.newInstance();
				Bundle bundle = new Bundle();
				bundle.putInt(ARG_SCREEN, screenno);
				bundle.putLong(ARG_ADID, adid);
				bundle.putInt("action", LoginFragment.ACTION_LOGIN);
				if(emailAddr.getText().length() > 0) {
					bundle.putString("email", emailAddr.getText().toString());										
				}
				if(mobileNum.getText().length() > 0) {
					bundle.putString("mobile", mobileNum.getText().toString());	
				}
				fragment.setArguments(bundle);
				getFragmentManager().beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();				
			}
		});
		
		btnFBLogin = (LoginButton) v.findViewById(R.id.authButton);
		// The "email" permission is what lets the fetched user carry the email property sent in
		// constructJson.
		btnFBLogin.setReadPermissions(Arrays.asList("public_profile", "email","user_friends"));
		btnFBLogin.setUserInfoChangedCallback(new LoginButton.UserInfoChangedCallback() {
	
			@Override
			public void onUserInfoFetched(GraphUser user) {
				// Once the user information has been fetched; we send it to our server to initialize
				
				if (user != null) {
	                Log.i("APPLOG" ,"Hello, " + user.getName());
	                userText.setVisibility(View.VISIBLE);
	                userText.setText("Hello, " + user.getName());
	                
	                Log.i("APPLOG", "Birthday " + user.getBirthday());
	                Log.i("APPLOG", "ID " + user.getId());
	                Log.i("APPLOG", "fname " + user.getFirstName());
	                Log.i("APPLOG", "lname " + user.getLastName());
	                Log.i("APPLOG", "link " + user.getLink());
	                Log.i("APPLOG", "Username " + user.getUsername());
	                Log.i("APPLOG", "Location " + user.getLocation());
	                Log.i("APPLOG", "JSON " + user.getInnerJSONObject().toString());
	                Log.i("APPLOG", "Email " + user.getProperty("email"));
	                Log.i("APPLOG", "updated " + user.getProperty("updated_time"));
	                Log.i("APPLOG", "gender " + user.getProperty("gender"));
	                
	                processUserInfoFetched(user);
	                
	            } else {
	            	userText.setVisibility(View.GONE);
	                Log.i("APPLOG", "You are not logged");
	                // With no Facebook user, the link flag is set to false and the stored Facebook
	                // id is cleared, so the next fetched user goes through linking again.
	                SharedPreferences.Editor editor = prefs.edit();
	        		editor.putBoolean("isfacebooklinked", false);
	        		editor.putString("facebookuserid", "");	        		
	        		editor.commit();
	            }
			}
		
		});		
		btnFBLogin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.i("APPLOG", "on click done");
				
			}
		});
		actionBar = ((ActionBarActivity) getActivity())
				.getSupportActionBar();	
		actionBar.setDisplayHomeAsUpEnabled(true);
		setHasOptionsMenu(true);
		new AsyncUITask(this, CALLBACK_LOADAD).execute();
		
		return v;
	}
	
	/**
	 * Users already marked as linked are not sent again; either login state leads to the same
	 * linking call.
	 */
	private void processUserInfoFetched(GraphUser user) {
		SharedPreferences prefs = getActivity().getSharedPreferences("APP_GLOBAL", Activity.MODE_PRIVATE);
		Boolean fbUserLinked = prefs.getBoolean("isfacebooklinked", false);
		if(!fbUserLinked) {
			// The user has not been linked; check whether the user is already logged in
			Boolean isUserLogin = prefs.getBoolean("isloggedin", false);
			if(isUserLogin) {
				linkUserToFacebook(user);
			} else {
				linkUserToFacebook(user);
			}
		}
	}
	
	/**
	 * Sends the Facebook user details to the server to link them to the user.
	 */
	private void linkUserToFacebook(GraphUser user) {
		JSONObject json = constructJson(user);
		// The listener is attached before the request is queued, so the reply with tag 14 reaches
		// onDataLoadedSuccessfully.
		DataUpdater dataUpdater = ((Application) getActivity().getApplication()).getDataUpdater();
		dataUpdater.attachListener(this);
		dataUpdater.addDownloadUrlWithJson("user/facebooklink", 14, "POST", json);		
	}
	
	private JSONObject constructJson(GraphUser user) {
		// With no stored USERID this sends "-1" as the user id.
		String userid = String.valueOf(prefs.getLong("USERID", -1));				
		JSONObject json = new JSONObject();
		try {
			json.put("userid", userid);
			json.put("birthday", user.getBirthday());
			json.put("firstname", user.getFirstName());
			json.put("lastname", user.getLastName());
			json.put("middlename", user.getMiddleName());
			json.put("username", user.getUsername());
			json.put("displayname", user.getName());
			json.put("fbuserid", user.getId());
			json.put("link", user.getLink());
			json.put("gender", user.getProperty("gender"));
			json.put("email", user.getProperty("email"));			
			// The location is sent as its JSON text, or as an empty string when the user has none.
			if(user.getLocation() != null) {
				json.put("location", user.getLocation().getInnerJSONObject().toString());	
			} else {
				json.put("location", "");	
			}
			
		} catch (JSONException e) {			
			// On a JSONException the object is still returned, holding only the fields put before
			// the failure.
			e.printStackTrace();
		}
		return json;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
		boolean processed = false;
		switch (item.getItemId()) {		
		case android.R.id.home:
			((ActionBarActivity) getActivity())
			.getSupportActionBar().setDisplayHomeAsUpEnabled(false);		
			getActivity().finish();
			processed = true;
			break;
		default:
			processed = super.onOptionsItemSelected(item);
		}
		
	    return processed;
	}
	
    @Override
    public void onResume() {
      super.onResume();
      // For scenarios where the main activity is launched and user
      // session is not null, the session state change notification
      // may not be triggered. Trigger it if it's open/closed.
      Session session = Session.getActiveSession();
      // Only an open or closed session is passed on; onSessionStateChange just logs which of the
      // two it is.
      if (session != null &&
          (session.isOpened() || session.isClosed()) ) {
        onSessionStateChange(session, session.getState(), null);
      }

    }

    @Override
    public void onPause() {
      super.onPause();
    }
	
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Clears the title and subtitle that other screens may have set on the shared action bar.
		actionBar.setTitle("");
		actionBar.setSubtitle("");
	}
	
	@Override
	public void preconfigure(int callbackid) {		
	}

	@Override
	public void loadInBackground(int callbackid) {
		if(callbackid == CALLBACK_LOADAD) {
			// Runs off the main thread; phoneNumber and userEmail are stored here and read later
			// in updateUI.
			TelephonyManager tMgr =(TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
					
	        phoneNumber = tMgr.getLine1Number();

			AccountManager am = AccountManager.get(getActivity());

			Account[] accounts = am.getAccounts();

			// The first account of type "com.google" gives the email; if there is none, userEmail
			// stays null.
			for (Account ac : accounts) {
			   if(ac.type.equals("com.google"))
			   {
			       userEmail = ac.name;
			       break;
			   }

			}			
		}
		// Computes the hash of the signing certificates; the result is not used
		try {
	        PackageInfo info = getActivity().getPackageManager().getPackageInfo(
	                getActivity().getPackageName(), 
	                PackageManager.GET_SIGNATURES);
	        // One SHA digest is taken per signing certificate and Base64-encoded.
	        for (Signature signature : info.signatures) {
	            MessageDigest md = MessageDigest.getInstance("SHA");
	            md.update(signature.toByteArray());
	            String keyHash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
	        }
	    } catch (PackageManager.NameNotFoundException e) {

	    } catch (NoSuchAlgorithmException e) {

	    }

	}

	@Override
	public void updateUI(int callbackid) {
		if(callbackid == CALLBACK_LOADAD) {
			// A non-empty phone number fills the mobile field; only when there is none does the
			// email field get filled, possibly with null.
			if(phoneNumber != null && phoneNumber.length() > 0) {
				mobileNum.setText(phoneNumber);
			} else {
				emailAddr.setText(userEmail);
			}			
		}		
	}

	@Override
	public void onDataLoadedSuccessfully(final Object parsedObject, final int tag) {		
		// The work is posted to the main looper because it touches views, preferences and the
		// fragment stack. A result that arrives after this screen has left its activity is dropped.
		Handler mainHandler = new Handler(Looper.getMainLooper());		 
		Runnable myRunnable = new Runnable() {
		    @Override
		    public void run() {
		    	if(tag == 14 && getActivity() != null) {
		    		UserFBLinkObj obj = (UserFBLinkObj) parsedObject;
		    		// Codes 2000, 2002, 2005 and 2006 store the link and the logged-in state, then
		    		// show the profile in a Launcher, or else finish with result 1001 and the adid.
		    		// Codes 2001, 2003 and 2004 click the login button and show the server message.
		    		// Code 2008 removes the four stored keys first. Any other code is ignored.
		    		switch(obj.getCode()) {
		    		case 2000:
		    		case 2002:
		    		case 2005:
		    		case 2006:
		    			SharedPreferences.Editor edit = prefs.edit();
		    			edit.putBoolean("isfacebooklinked", true);
		    			edit.putLong("facebookuserid", obj.getFacebookid());
		    			edit.putBoolean("isloggedin", true);
		    			edit.putString("displayname", obj.getDisplayname());
		    			edit.commit();
		    			
		    			
		    			/*
		    			 * Change the fragment to the User Profile fragment
		    			 */
		    			if (Cache.drawerItems != null) {
							// Only the first drawer entry of login type becomes the profile entry;
							// the loop stops there.
							for (DrawerItem drawerItem : Cache.drawerItems) {
								// Change the first login item into the user profile item
								if (drawerItem.getType() == Launcher.TYPE_LOGIN) {
									drawerItem.setType(Launcher.TYPE_USER_PROFILE);
									drawerItem.setItemName("User Profile");
									drawerItem.setResourceID(android.R.drawable.ic_menu_info_details);
									break;
								} 
							}
						}
		    			Fragment fragment = UserProfileFragment.newInstance();
						// Inside a Launcher the fragment stack is cleared to the profile; any
						// other host gets result 1001 with the ad id and is finished.
						if (getActivity() instanceof Launcher) {
							((Launcher) getActivity()).clearFragmentStack(fragment);
						} else {
							Intent like = new Intent();
							like.putExtra("adid", adid);
							getActivity().setResult(1001, like);
							getActivity().finish();
						}
		    			
		    			break;
		    		case 2001:
		    		case 2003:
		    		case 2004:
		    			// The Facebook login button is clicked in code and the server's message is
		    			// shown as a long toast.
		    			btnFBLogin.performClick();
		    			Toast.makeText(getActivity(), obj.getMessage(), Toast.LENGTH_LONG).show();
		    			break;
		    		case 2008:
		    			// Clean up
		    			SharedPreferences.Editor editor1 = prefs.edit();
		    			// Removing these four keys leaves the link, Facebook id, display name and
		    			// login state unset, and readers fall back to their defaults.
		    			editor1.remove("isfacebooklinked");
		    			editor1.remove("facebookuserid");
		    			editor1.remove("displayname");
		    			editor1.remove("isloggedin");
		    			editor1.commit();
		    			
		    			Toast.makeText(getActivity(), obj.getMessage(), Toast.LENGTH_LONG).show();
		    			btnFBLogin.performClick();
		    			break;
		    		}
		    	}
		    }
		};
		mainHandler.post(myRunnable);
		
	}

	@Override
	public void onCacheValid(int tag) {
		
	}

	@Override
	public void onNetworkFail(int tag) {
	}
	
	@Override
	public void call(Session session, SessionState state, Exception exception) {
      Log.w("APPLOG", "Session callback");
    }

    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        if (state.isOpened()) {
            Log.w("APPLOG", "state is open");
        } else {
        	Log.w("APPLOG", "state is closed");
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // Forwarding the result lets the Facebook helper finish a login that was started in another
      // activity.
      uiLifecycleHelper.onActivityResult(requestCode, resultCode, data);

    }
	
}
