/*
 * Shows one advert's details, read from the local database by id, and falls back to a download
 * when the ad is missing. onCreate reads the id and refresh flag from the arguments, and
 * onCreateView binds the views and starts an AsyncUITask keyed by CALLBACK_LOADAD.
 * loadInBackground fills the shared adItem field from the database, and updateUI either renders it
 * or registers with the application's DataUpdater and queues "ad/<id>" under tag 5. The
 * DataUpdater callbacks for tag 5 post to the main looper and rerun the same load, so each
 * finished download ends with another database read and render. Rendering wires the contact
 * buttons, a star toggle that writes back to the database, the image slider and the feature table.
 */
package com.gardelor.buysellxch.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.gardelor.buysellxch.Application;
import com.gardelor.buysellxch.R;
import com.gardelor.buysellxch.helpers.Helper;
import com.gardelor.buysellxch.interfaces.NetworkOperationListener;
import com.gardelor.buysellxch.models.AdFeature;
import com.gardelor.buysellxch.models.AdItem;
import com.gardelor.buysellxch.models.ContactInfo;
import com.gardelor.buysellxch.models.MediaItem;
import com.gardelor.buysellxch.server.DB;
import com.gardelor.buysellxch.threads.AsyncUITask;
import com.gardelor.buysellxch.threads.DataUpdater;
import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.ocpsoft.prettytime.PrettyTime;

/**
 * Acts as the background-load target for AsyncUITask, the click target for slider images, and the
 * listener for DataUpdater network results.
 */
public class AdvertFragment extends Fragment implements AsyncUITask.IUIExpensiveTask,BaseSliderView.OnSliderClickListener, NetworkOperationListener{

    /**
     * Argument key for the advert id; it is read back in onCreate.
     */
    public static final String ARG_ADVERT_ID ="parentid";
    /**
     * Argument key for the refresh flag; a missing key reads back as false.
     */
    public static final String ARG_NETWORK_REFRESH ="networkrefresh";
    /**
     * Callback id passed to AsyncUITask; loadInBackground and updateUI act only when they receive
     * this id.
     */
    public static final int CALLBACK_LOADAD=0;
    /**
     * Chooses which of the two missing-ad branches updateUI takes. It is cleared once a tag-5
     * download succeeds or the cache is reported valid.
     */
    private boolean networkRefresh =false;
    private TextView txtTitle;
    private TextView txtDescription;
    private TextView txtLocation;
    private TextView txtPrice;
    private TextView txtDate;
    private ImageView imgLocation;
    private ImageView imgAdImage;
    private ImageView imgStarred;
    private LinearLayout primaryContainer;
    private  ProgressBar progressBar;
    private SliderLayout sliderLayout;
    private TableLayout featureTable;
    private Button btnPhone;
    private Button btnMobile;
    private Button btnSMS;
    private Button btnEmail;
    private Button btnShowAll;

    /**
     * Written by loadInBackground and read on the UI thread by updateUI and the click listeners;
     * it is null when the database has no ad for advertId.
     */
    private AdItem adItem;
    /**
     * Used both as the database key and in the download path "ad/<id>".
     */
    private String advertId;
    private ActionBar actionBar;
    public AdvertFragment() {
        // Required empty public constructor
    }

    /**
     * The refresh flag is false, so a missing ad takes the error branch of updateUI, which still
     * queues a download.
     */
    public static AdvertFragment newInstance(String advertId) {
        AdvertFragment fragment = new AdvertFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ADVERT_ID, advertId);
        args.putBoolean(ARG_NETWORK_REFRESH,false);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Creates the fragment, and when refreshFromNetwork is true a missing ad is fetched behind a
     * progress view.
     */
    public static AdvertFragment newInstance(String advertId,boolean refreshFromNetwork) {
        AdvertFragment fragment = new AdvertFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ADVERT_ID, advertId);
        args.putBoolean(ARG_NETWORK_REFRESH,refreshFromNetwork);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes arguments were set by newInstance. A null id becomes "-1", which is then looked
        // up in the database and requested as "ad/-1".
        advertId = getArguments().getString(ARG_ADVERT_ID);
        if(advertId==null)
            advertId ="-1";
        networkRefresh = getArguments().getBoolean(ARG_NETWORK_REFRESH);

    }

    /**
     * Shared by the location text and its icon. It builds a maps query from the text currently on
     * screen, not from adItem, so before rendering it queries whatever placeholder the layout
     * holds.
     */
    private View.OnClickListener locationListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String map = "http://maps.google.mu/maps?q=" + txtLocation.getText().toString();
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(map));
            getActivity().startActivity(intent);
        }
    };
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v= inflater.inflate(R.layout.fragment_advert, container, false);
        txtTitle =(TextView) v.findViewById(R.id.txtAdTitle);
        txtDescription = (TextView) v.findViewById(R.id.txtAdDescription);
        txtLocation = (TextView) v.findViewById(R.id.txtLocation);
        txtPrice = (TextView) v.findViewById(R.id.txtAdPrice);
        txtDate=(TextView) v.findViewById(R.id.txtAdDatePosted);
        primaryContainer= (LinearLayout) v.findViewById(R.id.primaryadcontainer);
        progressBar= (ProgressBar) v.findViewById(R.id.advert_progress);
        // Hidden until updateUI decides the page must wait on a download.
        progressBar.setVisibility(View.GONE);
        imgLocation =  (ImageView) v.findViewById(R.id.imgLocation);
        imgAdImage=(ImageView) v.findViewById(R.id.imgAdImage);
        sliderLayout = (SliderLayout)v.findViewById(R.id.imageSlider);
        imgStarred =(ImageView) v.findViewById(R.id.imgStarred);
        //featurelist starts here!
        featureTable =(TableLayout) v.findViewById(R.id.featuretablelayout);
        //end feature list
        //button starts here
        btnPhone =(Button) v.findViewById(R.id.btnCallPhone);
        btnSMS=(Button) v.findViewById(R.id.btnSendSMS);
        btnMobile=(Button)v.findViewById(R.id.btnCallMobile);
        btnEmail=(Button) v.findViewById(R.id.btnSendEmail);
        btnShowAll=(Button) v.findViewById(R.id.btnShowContacts);
        //end button
        txtLocation.setOnClickListener(locationListener);
        imgLocation.setOnClickListener(locationListener);
        // Casts the host, so the fragment must sit in an ActionBarActivity or this throws
        // ClassCastException.
        actionBar =((ActionBarActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Needed so onOptionsItemSelected receives the home (up) press.
        setHasOptionsMenu(true);
        // Starts the database load each time the view is created, including on return from the
        // back stack.
        new AsyncUITask(this,CALLBACK_LOADAD).execute();
        return v;
    }
    /**
     * Each of the four contact fields gets its button shown and wired only when the field is
     * non-null and non-empty; otherwise the button is GONE. visibleContacts counts the shown
     * buttons. For example, phone and email set with mobile and SMS empty gives 2, so the show-all
     * button is wired. Nothing here runs when adItem or its ContactInfo is null, and that includes
     * the star listener.
     */
    private void attachButtonListeners(){
        if(adItem!=null){
            ContactInfo info =adItem.getContactInfo();
            if(info !=null){
                Log.i("SVS","contactinfo is "+ info.getPhone());
                int visibleContacts=0;
                if(info.getPhone()!=null && !info.getPhone().isEmpty()) {
                   // The event map is built once per call and captured by the listener, so every
                   // click sends the same ad id and action.
                   Map<String,String> event= new HashMap<>();
                    event.put("ADID",String.valueOf(adItem.getId()));
                    event.put("ACTION","CALLPHONE");
                    btnPhone.setVisibility(View.VISIBLE);
                    visibleContacts++;
                    btnPhone.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FlurryAgent.onEvent("AD-ACTION",event);
                            String uri = "tel:" + info.getPhone();
                            // ACTION_CALL places the call directly instead of opening the dialer,
                            // which needs the platform's call-phone permission.
                            Intent intent = new Intent(Intent.ACTION_CALL);
                            intent.setData(Uri.parse(uri));
                            startActivity(intent);
                        }
                    });
                }else{
                    btnPhone.setVisibility(View.GONE);
                }
                if(info.getMobile()!=null && !info.getMobile().isEmpty()) {
                    Map<String,String> event= new HashMap<>();
                    event.put("ADID",String.valueOf(adItem.getId()));
                    event.put("ACTION","CALLMOB");
                    btnMobile.setVisibility(View.VISIBLE);
                    visibleContacts++;
                    btnMobile.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FlurryAgent.onEvent("AD-ACTION",event);
                            String uri = "tel:" + info.getMobile();
                            Intent intent = new Intent(Intent.ACTION_CALL);
                            intent.setData(Uri.parse(uri));
                            startActivity(intent);
                        }
                    });
                }else{
                    btnMobile.setVisibility(View.GONE);
                }
                if(info.getSms()!=null && !info.getSms().isEmpty()) {
                    Map<String,String> event= new HashMap<>();
                    event.put("ADID",String.valueOf(adItem.getId()));
                    event.put("ACTION","SENDSMS");
                    btnSMS.setVisibility(View.VISIBLE);
                    visibleContacts++;
                    btnSMS.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FlurryAgent.onEvent("AD-ACTION",event);
                            Intent smsIntent = new Intent(android.content.Intent.ACTION_VIEW);
                            // Targets the messaging app by type. The address comes from the SMS
                            // field, and the body is prefilled with a reference to the ad title.
                            smsIntent.setType("vnd.android-dir/mms-sms");
                            smsIntent.putExtra("address", info.getSms());
                            smsIntent.putExtra("sms_body", "Buy.Sell.Xch Ref: "+ adItem.getTitle() +".  ");
                            startActivity(smsIntent);
                        }
                    });
                }else{
                    btnSMS.setVisibility(View.GONE);
                }
                if(info.getEmail()!=null && !info.getEmail().isEmpty()) {
                    Map<String,String> event= new HashMap<>();
                    event.put("ADID",String.valueOf(adItem.getId()));
                    event.put("ACTION","SENDEMAIL");
                    btnEmail.setVisibility(View.VISIBLE);
                    visibleContacts++;
                    btnEmail.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FlurryAgent.onEvent("AD-ACTION",event);
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/html");
                            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { info.getEmail() });
                            // For ad id 42 the subject reads "Ref: Advert no.: AD42", and the
                            // replace below puts "AD42" into the template's {ADVERTID}
                            // placeholder.
                            intent.putExtra(Intent.EXTRA_SUBJECT,"Ref: Advert no.: "+"AD"+adItem.getId());
                            String template = "Greetings!\r\n\nI have just come across your advert - Ref: {ADVERTID} on the Buy.Sell.Xch App.\r\n\n//Insert your comments here";
                            template=template.replace("{ADVERTID}","AD" + adItem.getId());
                            intent.putExtra(Intent.EXTRA_TEXT, template);
                            // A chooser lets the user pick the email app instead of going straight
                            // to a default.
                            getActivity().startActivity(Intent.createChooser(intent, "Email advertiser"));
                        }
                    });
                }else{
                    btnEmail.setVisibility(View.GONE);
                }
                if(visibleContacts>0){
                    Map<String,String> event= new HashMap<>();
                    event.put("ADID",String.valueOf(adItem.getId()));
                    event.put("ACTION","SHOWALL");
                    btnShowAll.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FlurryAgent.onEvent("AD-ACTION",event);
                         // Replaces the activity's container with the contacts page for this ad
                         // id; addToBackStack means Back returns here.
                         Fragment fragment = ContactsFragment.newInstance(String.valueOf(adItem.getId()));
                            getFragmentManager().beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
                        }
                    });
                }else{
                    // With no usable contact field the button only changes its label; no click
                    // listener is set.
                    btnShowAll.setText("Seller hasn't provided any contact info!");
                }
                // Flips the icon and the starred flag together, then saves the whole adItem so the
                // stored state matches the icon.
                imgStarred.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(adItem.isStarred()){
                            imgStarred.setImageResource(R.drawable.start_inactive);
                            adItem.setStarred(false);
                        }else{
                            imgStarred.setImageResource(R.drawable.start_active);
                            adItem.setStarred(true);
                        }
                        DB.getInstance(getActivity()).updateAdItem(adItem);
                    }
                });

            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int id  = item.getItemId();
        // Up ends the host activity rather than popping the fragment back stack, and it turns the
        // up arrow off first.
        if(id == android.R.id.home) {
            ActionBarActivity actionBarActivity = (ActionBarActivity) getActivity();
            ActionBar actionBar = actionBarActivity.getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(false);
            getActivity().finish();
            result = true;
        }
        else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Unregisters from DataUpdater so later tag-5 callbacks no longer reach this fragment; this
     * runs even when the fragment never attached.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        ((Application) getActivity().getApplication()).getDataUpdater().detachListener(this);
    }

    @Override
    public void preconfigure(int callbackid) {

    }

    @Override
    public void loadInBackground(int callbackid) {
        if(callbackid==CALLBACK_LOADAD){
            adItem = DB.getInstance(getActivity()).getAdItem(advertId);
        }
    }

    @Override
    public void updateUI(int callbackid) {
        if(callbackid==CALLBACK_LOADAD){

            if(networkRefresh&&adItem==null){
                actionBar.setTitle("Please wait..");
                txtTitle.setText("Please wait while we fetch the content");
                primaryContainer.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                DataUpdater updater = ((Application)getActivity().getApplication()).getDataUpdater();
                updater.attachListener(this);
                // Tag 5 is the value each DataUpdater callback below checks before acting.
                updater.addDownloadUrl("ad/" +advertId,5,"GET",true);
            }
            else {
                if (adItem == null) {
                    actionBar.setTitle("Something is wrong!");
                    txtTitle.setText("Please wait while we try to refresh the contents for you...");
                    primaryContainer.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    DataUpdater updater = ((Application)getActivity().getApplication()).getDataUpdater();
                    updater.attachListener(this);
                    // Because networkRefresh is false here, every reload that still finds no ad
                    // comes back to this branch and queues the download again.
                    updater.addDownloadUrl("ad/" + advertId, 5, "GET", true);
                }
                else{
                    actionBar.setTitle(adItem.getTitle());
                    // Title and subtitle mirror the ad, for example "Rs " followed by the display
                    // price.
                    actionBar.setSubtitle("Rs "+adItem.getDisplayPrice());
                    txtTitle.setText(adItem.getTitle());
                    txtDescription.setText(adItem.getDescription());
                    // Runs after setText so web addresses in the description become clickable
                    // links.
                    Linkify.addLinks(txtDescription, Linkify.WEB_URLS);
                    txtPrice.setText("Rs "+adItem.getDisplayPrice());
                    txtLocation.setText(adItem.getLocation());
                    // An unparsable or missing publish date shows "..." instead. Otherwise the
                    // text joins an absolute date (two-digit day, short month, two-digit year and
                    // 24-hour time) with a relative phrase that PrettyTime measures against the
                    // current time.
                    Date datePublished = Helper.getDateFromString(adItem.getDatePublished());
                    if(datePublished!=null){
                        Date dateEnds= Helper.getDateFromString(adItem.getEndDate());
                        PrettyTime prettyTime = new PrettyTime(Locale.getDefault());
                        prettyTime.setReference(new Date());
                        String dateFormatted=Helper.getFormattedDate("dd MMM yy 'at' HH:mm",datePublished);
                        String dateDisplay = "Published on "+ dateFormatted +" - "+ prettyTime.format(datePublished);
                        txtDate.setText(dateDisplay);
                    }
                    else{
                        txtDate.setText("...");
                    }
                    if(adItem.isStarred()){
                        imgStarred.setImageResource(R.drawable.start_active);
                    }
                    else{
                        imgStarred.setImageResource(R.drawable.start_inactive);
                    }
                    // Contacts, then images, then features are filled in only on the branch where
                    // adItem is non-null, since each one reads it.
                    attachButtonListeners();
                    initialiseImageSlideShow();
                    if(adItem.getFeatures() !=null){
                        LayoutInflater inflater = getActivity().getLayoutInflater();

                        // Each feature becomes a key/value row inflated against the table and
                        // added at full width.
                        for(AdFeature f : adItem.getFeatures()){
                            View row = inflater.inflate(R.layout.tablerowfeature,featureTable,false);
                            TextView txtKey= (TextView) row.findViewById(R.id.adFeatureKey);
                            txtKey.setText(f.getKey());
                            TextView txtValue=(TextView) row.findViewById(R.id.adFeatureValue);
                            txtValue.setText(f.getValue());
                            TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,TableRow.LayoutParams.WRAP_CONTENT);
                            featureTable.addView(row,params);
                        }
                    }
                }
            }
        }
    }
    /**
     * The single-image view is always hidden; the slider shows only when the ad has at least one
     * media item. Width comes from getSize on API 13 and above (HONEYCOMB_MR2), else from
     * getWidth. Height is the width divided by 1.618 and truncated, so a 1080-pixel screen gives a
     * 667-pixel slider.
     */
    private void initialiseImageSlideShow()
    {
        imgAdImage.setVisibility(View.GONE);
        sliderLayout.setVisibility(View.VISIBLE);
        if(adItem.getMediaItems()==null)
            showDefaultImage();
        else if(adItem.getMediaItems().size()==0)
            showDefaultImage();
        else
        {
            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            int width = 0;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
            {
                display.getSize(size);
                width = size.x;

            }
            else
            {
                width = display.getWidth();
            }

            double aspect_ratio= 1.618;
            ViewGroup.LayoutParams layoutParams = sliderLayout.getLayoutParams();
            layoutParams.width=width;
            layoutParams.height=(int) (width/aspect_ratio);
            sliderLayout.setLayoutParams(layoutParams);
            // Stops automatic cycling, so slides change only when the user swipes.
            sliderLayout.stopAutoCycle();
            for (MediaItem item : adItem.getMediaItems()) {
                DefaultSliderView sliderView = new DefaultSliderView(getActivity());
                // Media items with a null URL add no slide.
                if (item.getMediaUrl() != null) {
                    // Looks for a local copy named by the MD5 of the URL in the app storage
                    // folder. It loads that file if present and the URL otherwise. An exception
                    // skips only this item, and later items are still added.
                    String hash = Helper.md5(item.getMediaUrl());
                    try {
                        String foldername=Helper.getStoragePath(getActivity());
                        File imageFile = new File(foldername, hash);
                        if (imageFile.exists()) {
                            sliderView.image(imageFile);
                        } else
                            sliderView.image(item.getMediaUrl());
                        sliderView .setScaleType(BaseSliderView.ScaleType.CenterCrop)
                                .setOnSliderClickListener(this);
                        // The bundle carries the ad, category, URL and media type, which
                        // onSliderClick reads back.
                        sliderView.bundle(new Bundle());
                        sliderView.getBundle().putLong("adid", adItem.getId());
                        sliderView.getBundle().putLong("categoryid", adItem.getCategoryid());
                        sliderView.getBundle().putString("mediaurl",item.getMediaUrl());
                        sliderView.getBundle().putString("mediaType",item.getMediaType());
                        sliderLayout.addSlider(sliderView);
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }

                }
            }
            sliderLayout.setPresetTransformer(SliderLayout.Transformer.Default);
            sliderLayout.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
            sliderLayout.setCustomAnimation(new DescriptionAnimation());
            sliderLayout.setDuration(4000);
        }
    }

    @Override
    public void onSliderClick(BaseSliderView baseSliderView)
    {
        // Opens the slide's original URL with its stored media type, so the system picks a viewer
        // for that type.
        Bundle bundle = baseSliderView.getBundle();
        String mediaUrl=bundle.getString("mediaurl");
        String type=bundle.getString("mediaType");
        Intent intent= new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(mediaUrl),type);
        startActivity(intent);


    }

    /**
     * Hides both the single image and the slider, leaving no image area at all.
     */
    private void showDefaultImage() {
        imgAdImage.setVisibility(View.GONE);
        sliderLayout.setVisibility(View.GONE);
    }

    @Override
    public void onDataLoadedSuccessfully(Object parsedObject, int tag) {
        if (tag==5)
        {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    networkRefresh=false;
                    primaryContainer.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    // Reruns the database load so the freshly downloaded ad is read and rendered.
                    new AsyncUITask(AdvertFragment.this,CALLBACK_LOADAD).execute();
                }
            });
        }
    }

    @Override
    public void onNetworkFail(int tag) {
        if(tag==5){
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A page left after this failure was posted has no activity to show a message
                    // with, and no retry.
                    if (getActivity() == null)
                        return;
                    Handler retryHandler = new Handler();
                    retryHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            new AsyncUITask(AdvertFragment.this,CALLBACK_LOADAD).execute();
                        }
                    },5000);
                    Toast.makeText(getActivity(), "Network failure...We'll attempt once again in 5 seconds", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    public void onCacheValid(int tag) {
        if (tag==5)
        {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    networkRefresh=false;
                    primaryContainer.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    new AsyncUITask(AdvertFragment.this,CALLBACK_LOADAD).execute();
                }
            });
        }
    }
}
