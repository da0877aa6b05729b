/*
 * Drives the last step of posting or updating an advert: it summarises the ad and price, sends the
 * ad as JSON through the application's DataUpdater, and shows the server's answer. The ad and its
 * price, summary, photos and screen type come from the parent fragment through
 * IPostAdvertListener. Server replies arrive in onDataLoadedSuccessfully, keyed by tag: 8 for a
 * new ad, 16 for an update, 11 for a transaction check. Awaiting-payment and failed-payment
 * replies schedule another transaction check after 10 seconds, which repeats the loop. View
 * changes from those replies are posted to the main looper.
 */
package com.gardelor.buysellxch.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.gardelor.buysellxch.FragmentLauncherActivity;
import com.gardelor.buysellxch.R;
import com.gardelor.buysellxch.helpers.AdHelper;
import com.gardelor.buysellxch.interfaces.IMediaUpload;
import com.gardelor.buysellxch.interfaces.IPostAdvertListener;
import com.gardelor.buysellxch.interfaces.NetworkOperationListener;
import com.gardelor.buysellxch.models.AdFeature;
import com.gardelor.buysellxch.models.AdItem;
import com.gardelor.buysellxch.models.AdvertPhoto;
import com.gardelor.buysellxch.models.AdvertResponseObject;
import com.gardelor.buysellxch.models.ContactInfo;
import com.gardelor.buysellxch.models.TransactionObj;
import com.gardelor.buysellxch.models.UpdateAdObj;
import com.gardelor.buysellxch.server.DB;
import com.gardelor.buysellxch.threads.AsyncMediaUploader;
import com.gardelor.buysellxch.threads.AsyncUITask;
import com.gardelor.buysellxch.threads.DataUpdater;

import java.text.DecimalFormat;
import java.util.SortedSet;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the AsyncUITask client that fills the summary, as the DataUpdater listener for server
 * replies, and as the media-upload callback for ad photos.
 */
public class TabPaymentFragment extends Fragment implements AsyncUITask.IUIExpensiveTask, NetworkOperationListener, IMediaUpload {

	/**
	 * Callback id passed to AsyncUITask; updateUI draws the summary only for this id.
	 */
	public static final int CALLBACK_LOADAD = 0;

	public static TabPaymentFragment newInstance() {
		TabPaymentFragment fragment = new TabPaymentFragment();
		return fragment;
	}

	private TextView summary;
	private TextView totalCost;
	private TextView adSummary;
	private TableLayout summaryTableLayout;
	private ActionBar actionBar;
	/**
	 * Runs the 10-second polls started from the awaiting-payment view; onDetach removes all of its
	 * pending callbacks.
	 */
	private Handler handler = new Handler();

	private IPostAdvertListener listener;
	private TextView primaryMsg;
	private TextView secondaryMsg;
	/**
	 * Created in onCreateView and used by the show methods to reach the UI thread from server
	 * callbacks, so those methods need the view to have been created first.
	 */
	private Handler mainLooper;
	private ProgressBar progressBar;
	private LinearLayout serverContainer;
	private LinearLayout summaryContainer;
	private Button btnPay;
	private Button btnCancel;

	/**
	 * Taken from the parent in onAttach; its id is set from the server reply and used in the
	 * update, transaction and photo-upload requests.
	 */
	private AdItem adItem;

	/**
	 * Takes the parent fragment as the listener and reads the ad at once, so this fragment must be
	 * nested in a fragment that implements IPostAdvertListener; a failed cast is rethrown with a
	 * clearer message.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (IPostAdvertListener) getParentFragment();
			adItem = listener.getAdItem();
		} catch (final ClassCastException e) {
			throw new ClassCastException("Parent Fragment must implement IPostAdvertListener.");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainLooper = new Handler(Looper.getMainLooper());
		final View v = inflater.inflate(R.layout.fragment_post_step_3, container, false);

		summary = (TextView) v.findViewById(R.id.txtSummary);
		totalCost = (TextView) v.findViewById(R.id.txtTotalCost);
		summaryTableLayout = (TableLayout) v.findViewById(R.id.summaryTableLayout);
		adSummary = (TextView) v.findViewById(R.id.txtAdSummary);

		primaryMsg = (TextView) v.findViewById(R.id.primarymsg);
		secondaryMsg = (TextView) v.findViewById(R.id.secondarymsg);
		progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
		progressBar.setMax(100);

		serverContainer = (LinearLayout) v.findViewById(R.id.servermessagecontainer);
		summaryContainer = (LinearLayout) v.findViewById(R.id.mainsummarycontainer);

		btnPay = (Button) v.findViewById(R.id.btnPay);
		btnCancel = (Button) v.findViewById(R.id.btnCancel);

		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});

		// A screen type of "new" (any case) means a new ad is being posted; any other value means
		// an existing ad is being updated.
		if (listener.getScreenType().equalsIgnoreCase("new")) {
			btnPay.setOnClickListener(btnPayListener);

			// An ad with zero price is published with no payment step, so the button text drops
			// "Pay".
			if (listener.getCurrentPrice() == 0) {
				btnPay.setText("Publish Advert");
			} else {
				btnPay.setText("Save & Pay");
			}
		} else {
			// We are updating and not creating a new ad. Skip the payment summary
			btnPay.setText("Update Advert");
			btnPay.setOnClickListener(btnUpdateListener);
			btnCancel.setEnabled(false);

			// Hide ad summary
			summaryContainer.setVisibility(View.GONE);
			serverContainer.setVisibility(View.VISIBLE);

			primaryMsg.setText("Please wait...");
			secondaryMsg.setText("");
			// Update mode begins by asking for the ad's transaction status; the reply (tag 11)
			// replaces the "Please wait..." text.
			runTransactionCheck();
		}

		actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		setHasOptionsMenu(true);

		// Hide keyboard
		View w = getActivity().getCurrentFocus();
		// getCurrentFocus returns null when no view has focus, and then there is no keyboard
		// window to hide.
		if (w != null) {
			InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(w.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}

		// Update UI
		new AsyncUITask(this, CALLBACK_LOADAD).execute();
		return v;
	}

	/**
	 * An ad is valid only when it has a non-empty title and at least one non-empty contact field;
	 * a missing contact object makes it invalid.
	 */
	private boolean validateAdItem() {
		boolean bRet = false;

		if (adItem == null || adItem.getTitle() == null || adItem.getTitle().length() < 1) return false;

		if (adItem.getContactInfo() != null) {
			ContactInfo contactInfo = adItem.getContactInfo();

			// Fields are checked in the order email, mobile, phone, sms, skype, and the checks
			// stop at the first non-empty one.
			if (!bRet) bRet = !contactInfo.getEmail().isEmpty();
			if (!bRet) bRet = !contactInfo.getMobile().isEmpty();
			if (!bRet) bRet = !contactInfo.getPhone().isEmpty();
			if (!bRet) bRet = !contactInfo.getSms().isEmpty();
			if (!bRet) bRet = !contactInfo.getSkype().isEmpty();
		}

		return bRet;
	}

	/**
	 * Listener when user click on the button to update an ad
	 */
	private OnClickListener btnUpdateListener = new OnClickListener() {
		// Sends the edited ad to the server as an update; the reply comes back under tag 16.
		public void onClick(View v) {
			if (validateAdItem() == false) {
				Toast toast = Toast.makeText(getActivity(), "We need at least a title and a contact information from you.", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			} else {

				JSONObject objToSend = constructJSONToSend();
				// A null object means building the JSON failed; nothing is sent and the buttons
				// stay enabled.
				if (objToSend != null) {
					listener.paymentButtonClicked();
					primaryMsg.setText("Please wait...");
					secondaryMsg.setText("");
					btnCancel.setEnabled(false);
					animateProgressOn();
					// Disabling the clicked button stops a second request while one is pending;
					// onActivityResult is the only place that enables the pay button again.
					v.setEnabled(false);
					DataUpdater updater = ((com.gardelor.buysellxch.Application) getActivity().getApplication()).getDataUpdater();
					updater.attachListener(TabPaymentFragment.this);
					// Update request: POST to "ad/<id>" with tag 16, which
					// onDataLoadedSuccessfully handles as an update reply.
					updater.addDownloadUrlWithJson("ad/" + adItem.getId(), 16, "POST", objToSend);
				}
			}
		}
	};

	private OnClickListener btnPayListener = new OnClickListener() {
		// Creates the ad on the server; the reply comes back under tag 8 and may start payment,
		// login or photo upload.
		public void onClick(View v) {
			if (validateAdItem() == false) {
				Toast toast = Toast.makeText(getActivity(), "We need at least a title and a contact information from you.", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			} else {

				JSONObject objToSend = constructJSONToSend();
				if (objToSend != null) {
					listener.paymentButtonClicked();
					primaryMsg.setText("Please wait...");
					secondaryMsg.setText("");
					btnCancel.setEnabled(false);
					animateProgressOn();
					v.setEnabled(false);
					DataUpdater updater = ((com.gardelor.buysellxch.Application) getActivity().getApplication()).getDataUpdater();
					updater.attachListener(TabPaymentFragment.this);
					// Create request: PUT to "ads/<category id>" with tag 8.
					updater.addDownloadUrlWithJson("ads/" + adItem.getCategoryid(), 8, "PUT", objToSend);
				}
			}
		}
	};

	/**
	 * Builds the request body: the ad fields, a "features" array, and a "contactinfo" object.
	 * Featured, visible-on-menu and starred go as "1"/"0" strings, urgent goes as a boolean, and
	 * paymentrequired carries the listener's current price. It returns null if any put throws
	 * JSONException.
	 */
	private JSONObject constructJSONToSend() {

		JSONObject objToSend = new JSONObject();
		try {
			objToSend.put("title", adItem.getTitle()).put("description", adItem.getDescription()).put("location", adItem.getLocation())
					.put("price", adItem.getDisplayPrice()).put("numDays", adItem.getNumDays()).put("startDate", adItem.getDatePublished())
					.put("endDate", adItem.getEndDate()).put("urgent", adItem.isUrgent()).put("featured", adItem.isFeatured() ? "1" : "0")
					.put("visbleonmenu", adItem.isVisibleOnMenu() ? "1" : "0").put("isStarred", adItem.isStarred() ? "1" : "0").put("paymentrequired", listener.getCurrentPrice());

			SortedSet<AdFeature> features = listener.getAdItem().getFeatures();
			JSONArray featuresArr = new JSONArray();

			for (AdFeature feature : features) {
				JSONObject json = new JSONObject();
				json.put("featurekey", feature.getKey());
				json.put("featureval", feature.getValue());
				// Feature order is sent as a string, so order 3 becomes "3".
				json.put("featureorder", String.valueOf(feature.getOrder()));
				featuresArr.put(json);
				Log.i("SVS", "Added feature " + feature.getKey());
			}
			objToSend.put("features", featuresArr);

			ContactInfo c = listener.getAdItem().getContactInfo();
			// Both click listeners run validateAdItem first, and that returns false whenever the
			// ad has no contact info.
			JSONObject contact = new JSONObject().put("phone", c.getPhone()).put("mobile", c.getMobile()).put("sms", c.getSms()).put("skype", c.getSkype()).put("email", c.getEmail());

			objToSend.put("contactinfo", contact);

		} catch (JSONException e) {
			e.printStackTrace();
			// Returning null tells both click listeners to send nothing.
			objToSend = null;
		}
		return objToSend;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	private void animateProgressOn() {
		// ViewPropertyAnimator with a listener needs API 12, so older devices swap the two
		// containers straight away with no fade.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
			summaryContainer.setVisibility(View.GONE);
			serverContainer.setVisibility(View.VISIBLE);
		} else {
			// Fades the summary out over 500 ms, then fades the server-message container in from
			// alpha 0 over another 500 ms, about one second in total.
			summaryContainer.animate().alpha(0).setDuration(500).setListener(new AnimatorListenerAdapter() {

				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					serverContainer.setAlpha(0);
					serverContainer.setVisibility(View.VISIBLE);
					serverContainer.animate().alpha(1).setDuration(500).setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							super.onAnimationEnd(animation);
						}
					});
				}
			});
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// The Up button closes the whole hosting activity and turns the Up arrow off first.
		if (item.getItemId() == android.R.id.home) {
			((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			getActivity().finish();
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Removing pending callbacks stops the awaiting-payment polls from running after detach.
		if (actionBar != null) actionBar.removeAllTabs();
		if (handler != null) handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void preconfigure(int callbackid) {
	}

	@Override
	public void loadInBackground(int callbackid) {
	}

	@Override
	public void updateUI(int callbackid) {

		// Fills the summary on the UI thread: the total cost, an HTML block with the title in
		// bold, the description in italics and the display price, and one table row for each
		// summary key/value pair.
		if (callbackid == CALLBACK_LOADAD) {
			// "#.##" keeps at most two decimals and drops trailing zeros, so a price of 150.5
			// shows "Rs 150.5" and 200.0 shows "Rs 200".
			DecimalFormat df = new DecimalFormat("#.##");
			totalCost.setText("Rs " + df.format(listener.getCurrentPrice()));
			// A zero price replaces the formatted text with "FREE".
			if (listener.getCurrentPrice() == 0) totalCost.setText("FREE");

			String html = "<b>" + listener.getAdItem().getTitle() + "</b><br />";
			html += "<i>" + listener.getAdItem().getDescription() + "</i><br />";
			html += "Price: " + listener.getAdItem().getDisplayPrice();

			adSummary.setText(Html.fromHtml(html));
			LayoutInflater inflater = getActivity().getLayoutInflater();
			if (listener.getSummary() != null) {
				for (String key : listener.getSummary().keySet()) {

					View row = inflater.inflate(R.layout.tablerowsummary, null);
					((TextView) row.findViewById(R.id.adFeatureKey)).setText(key);
					((TextView) row.findViewById(R.id.adFeatureValue)).setText(listener.getSummary().get(key));

					TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
					summaryTableLayout.addView(row, params);
				}
				if (listener.isPaymentButtonClicked()) {

				}
			}
		}
	}

	@Override
	public void onDataLoadedSuccessfully(Object parsedObject, int tag) {
		Log.i("SVS", "onDataLoadedSuccessfully");
		Handler mainLooper = new Handler(getActivity().getMainLooper());
		// Reply to the create request. The code picks the outcome: 500 means the ad already
		// exists, 501 means not logged in, 1000 means success, and 1002 means failure. Other codes
		// are ignored.
		if (tag == 8) {
			final AdvertResponseObject responseObject = (AdvertResponseObject) parsedObject;
			Log.i("SVS", "Status " + responseObject.getStatus() + "Code " + responseObject.getCode());

			// Status codes
			int status = responseObject.getStatus();
			// The status is a bit field: 0x10 published, 2 awaiting payment, 4 payment received, 8
			// payment failed. For example, status 18 (0x12) sets both published and awaiting
			// payment.
			final boolean isPublished = (status & 0x10) > 0;
			final boolean awaitingPayment = (status & 2) > 0;
			final boolean paymentreceived = (status & 4) > 0;
			final boolean paymentfailed = (status & 8) > 0;
			Log.i("SVS", "pub" + isPublished + "- " + awaitingPayment + "-" + paymentreceived + "-" + paymentfailed + " " + responseObject.getMessage());
			switch (responseObject.getCode()) {
			case 500:
				// Advert already exists
				adItem.setId(responseObject.getAdid());
				// Views are only touched on the main thread.
				mainLooper.post(new Runnable() {
					@Override
					public void run() {
						primaryMsg.setText("Advert already exists!");
						if (awaitingPayment) {
							showAwaitingPayment(responseObject.getAdid(), null);
						}
						if ((paymentreceived) || (isPublished)) {
							primaryMsg.setText("Advert already exists and is already published!");
							secondaryMsg.setText("");
							progressBar.setVisibility(View.GONE);
						}

						if (paymentfailed) showPaymentFailed(responseObject.getMessage());
					}
				});

				break;
			case 501:
				// not connected
				showLoginRegisterScreen(responseObject.getAdid());
				break;
			case 1000:
				// success
				adItem.setId(responseObject.getAdid());

				Log.i("SVS", "AdId returned is " + responseObject.getAdid());
				// Photo upload starts only after the server has given the ad an id, because the
				// uploader is given that id.
				uploadMediaItems();

				// The server's features replace the local ones before the ad and its photos are
				// saved to the local database under the new id.
				listener.getAdItem().setFeatures(new TreeSet<AdFeature>(responseObject.getFeatures()));
				SortedSet<AdItem> thisItem = new TreeSet<AdItem>();
				thisItem.add(listener.getAdItem());
				DB.getInstance(getActivity()).saveLocalAdItems(thisItem);
				DB.getInstance(getActivity()).saveLocalMediaItems(String.valueOf(listener.getAdItem().getId()), listener.getAdvertPhotos());

				mainLooper.post(new Runnable() {
					@Override
					public void run() {
						// Awaiting payment wins over published, so status 0x12 shows the payment
						// screen.
						if (awaitingPayment) {
							showAwaitingPayment(responseObject.getAdid(), null);
						} else if (isPublished) {
							showPublishedAd(responseObject.getMessage());
						} else if (paymentfailed) {
							showPaymentFailed(responseObject.getMessage());
						}
					}
				});
				break;
			case 1002:
				showAdvertFailure();
				break;
			}

		} else if (tag == 11) {
			// Received a transaction object
			Log.i("SVS", "AD Transaction response received");
			final TransactionObj transactionObj = (TransactionObj) parsedObject;
			// A null transaction object is treated as a failed request.
			if (transactionObj == null) {
				showAdvertFailure();
			} else {
				// Status codes
				int status = transactionObj.getStatus();
				final boolean isPublished = (status & 0x10) > 0;
				final boolean awaitingPayment = (status & 2) > 0;
				final boolean paymentreceived = (status & 4) > 0;
				final boolean paymentfailed = (status & 8) > 0;
				// Display messages

				// Payment waiting code overrides others
				if (awaitingPayment) {
					// The checks run in the order awaiting, received, failed, published, and only
					// the first set bit is shown; a status with none of these bits changes
					// nothing.
					showAwaitingPayment(listener.getAdItem().getId(), transactionObj);
				} else if (paymentreceived) {
					showPaymentReceived();
				} else if (paymentfailed) {
					showPaymentFailed("Payment has been declined. Please try again.");
				} else if (isPublished) {
					showPublishedAd("Your advert has been published.");
				}
			}

		} else if (tag == 16) {
			Log.i("SVS", "TAG_UPDATE_ADVERT");
			// Update reply: code 600 means the update was accepted, so the server's features are
			// stored on the ad and the local copy is updated; any code shows the server's message.
			final UpdateAdObj obj = (UpdateAdObj) parsedObject;
			switch (obj.getCode()) {
			case 600:
				// update the features and the local copy of the ad
				listener.getAdItem().setFeatures(new TreeSet<AdFeature>(obj.getFeatures()));
				DB.getInstance(getActivity()).updateLocalAdItems(listener.getAdItem());
				inflateAndShowServerMessage(obj.getMessage(), "", false);
				break;
			default:
				inflateAndShowServerMessage(obj.getMessage(), "", false);
				break;
			}

		}

	}

	private void uploadMediaItems() {
		// Does nothing when the listener has no photos; otherwise it copies the photo list into an
		// array for the uploader's varargs execute.
		if ((listener.getAdvertPhotos() == null) || (listener.getAdvertPhotos().size() == 0)) return;

		AdvertPhoto arr[] = new AdvertPhoto[listener.getAdvertPhotos().size()];
		for (int i = 0; i < listener.getAdvertPhotos().size(); i++)
			arr[i] = listener.getAdvertPhotos().get(i);
		// Tag 12 identifies these uploads; each finished file comes back through
		// onMediaUploadComplete.
		new AsyncMediaUploader(getActivity(), this, listener.getAdItem().getId(), 12).execute(arr);
	}

	private void showPaymentFailed(final String message) {
		// Shows the failure text with "FAIL" below it and a spinner, because a new transaction
		// check follows.
		inflateAndShowServerMessage(message, "FAIL", true);

		// Wait 10secs then run check again to see the transaction status. Posted to the main
		// looper, as the updater's thread that may call this has none.
		mainLooper.postDelayed(new Runnable() {
			@Override
			public void run() {
				runTransactionCheck();
			}
		}, 10000);
	}

	private void showPaymentReceived() {
		mainLooper.post(new Runnable() {
			@Override
			public void run() {
				inflateAndShowServerMessage("Payment has been well received.  Your advert is now online.", "SUCCESS", false);
			}
		});
	}

	private void showPublishedAd(final String message) {
		mainLooper.post(new Runnable() {
			@Override
			public void run() {
				inflateAndShowServerMessage(message, "SUCCESS", false);
			}
		});
	}

	private void showAdvertFailure() {
		mainLooper.post(new Runnable() {
			@Override
			public void run() {
				inflateAndShowServerMessage("Sorry...We were unable to process your request at this time.  Please try again.", "FAIL", false);
			}
		});
	}

	/**
	 * Replaces everything in the server container with one generic message view. line2 goes into
	 * the payment-due text, and showProgress shows or hides that view's spinner. All of this is
	 * posted to the main looper, so any thread can call it.
	 */
	private void inflateAndShowServerMessage(final String message, final String line2, final boolean showProgress) {
		mainLooper.post(new Runnable() {
			@Override
			public void run() {
				LayoutInflater inflater = getActivity().getLayoutInflater();
				View v = inflater.inflate(R.layout.payment_genericmessage, serverContainer, false);
				TextView paymentdue = (TextView) v.findViewById(R.id.txtPaymentDue);
				TextView serverMessage = (TextView) v.findViewById(R.id.txtServerMessage);
				ProgressBar progress = (ProgressBar) v.findViewById(R.id.progressBar);

				if (showProgress) {
					progress.setVisibility(View.VISIBLE);
				} else {
					progress.setVisibility(View.GONE);
				}

				serverMessage.setText(message);
				paymentdue.setText(line2);
				// Clearing first keeps only one message on screen as replies arrive one after
				// another.
				serverContainer.removeAllViews();
				serverContainer.addView(v);
			}
		});
	}

	/**
	 * Opens the register choice fragment in FragmentLauncherActivity in payment mode, passing the
	 * ad id, and waits for a result with request code 1001.
	 */
	private void showLoginRegisterScreen(final long adid) {
		Intent intent = new Intent(getActivity(), FragmentLauncherActivity.class);
		intent.putExtra("classname", RegisterChoiceFragment.class);
		Bundle args = new Bundle();
		args.putInt(RegisterChoiceFragment.ARG_SCREEN, RegisterChoiceFragment.SCREEN_PAYMENT);
		args.putLong("adid", adid);
		intent.putExtra("arguments", args);

		startActivityForResult(intent, 1001);
	}

	/**
	 * Switches from the summary to the server container and shows the amount due along with a
	 * button that opens the payment options. Runs on the main looper because replies may arrive on
	 * another thread.
	 */
	private void showAwaitingPayment(final long adid, final TransactionObj obj) {
		mainLooper.post(new Runnable() {
			@Override
			public void run() {
				summaryContainer.setVisibility(View.GONE);
				serverContainer.setVisibility(View.VISIBLE);

				primaryMsg.setText("Awaiting payment to be completed");
				secondaryMsg.setText("");
				inflateAndShowAwaitingPayment(adid, obj);
			}
		});
	}

	/**
	 * Must run on the main thread; showAwaitingPayment calls it only from a posted runnable.
	 */
	private void inflateAndShowAwaitingPayment(final long adid, final TransactionObj obj) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View v = inflater.inflate(R.layout.awaiting_payment, serverContainer, false);
		TextView paymentdue = (TextView) v.findViewById(R.id.txtPaymentDue);
		ProgressBar bar = (ProgressBar) v.findViewById(R.id.progressBar);
		Button btnProgress = (Button) v.findViewById(R.id.btnPaymentOptions);

		// A transaction reply gives the amount due; without one, the listener's current price is
		// shown instead.
		if (obj != null) {
			paymentdue.setText("Rs " + obj.getAmountDue());
		} else {
			paymentdue.setText("Rs " + listener.getCurrentPrice());
		}

		btnProgress.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), FragmentLauncherActivity.class);
				intent.putExtra("classname", PaymentModesFragment.class);
				Bundle args = new Bundle();
				args.putLong("adid", adid);
				intent.putExtra("arguments", args);

				// Started from the activity with request code 1002, so the result goes to the
				// activity, not to this fragment's onActivityResult.
				getActivity().startActivityForResult(intent, 1002);
			}
		});

		serverContainer.removeAllViews();
		serverContainer.addView(v);

		// Launch a handler to refresh the message every 10 secs. If we are posting a new ad
		if (listener.getScreenType().equalsIgnoreCase("new")) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					runTransactionCheck();
				}
			}, 10000);
		}
	}

	@Override
	public void onNetworkFail(int tag) {
		// Not used
	}

	@Override
	public void onCacheValid(int tag) {
	}

	/**
	 * Asks the server for the ad's transaction status and attaches this fragment as the listener;
	 * the reply comes back as tag 11.
	 */
	private void runTransactionCheck() {
		try {
			DataUpdater updater = ((com.gardelor.buysellxch.Application) getActivity().getApplication()).getDataUpdater();
			updater.attachListener(this);
			updater.addDownloadUrl("transaction/" + adItem.getId(), 11, "GET", true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onMediaUploadComplete(int tag, long mediaid, long adid, String json) {
		// Passes the server's JSON for each uploaded photo to AdHelper, with the activity as
		// context.
		AdHelper.parseMediaUploadJson(getActivity(), json);
	}

	@Override
	public void onMediaUploadAllComplete(int tag, long adid) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Continue if the login is successful
		if (resultCode == 1001) {
			btnPay.setEnabled(true);
			btnPay.performClick();
		}
	}

}
