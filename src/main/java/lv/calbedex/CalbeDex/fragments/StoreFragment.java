/*
 * Shows one store of one city, read from the database by the "cityId" and "storeId" arguments. It
 * displays the store's contacts, working-time rows, manager details and manager image, and has
 * buttons that hand off to the dialer, mail and map apps. onCreate loads the store and, if it is
 * not yet marked seen, starts UpdateSeen to mark it and save it. onCreateView binds the widgets
 * and fills them through updateView; while the fragment is resumed, the update-completed receiver
 * reloads the store and calls updateView again, so updateView must be safe to repeat on the same
 * view. The map menu action replaces this fragment with StoreMapFragment, passing the same
 * arguments.
 */
package lv.calbedex.CalbeDex.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import lv.calbedex.CalbeDex.CalbeDex;
import lv.calbedex.CalbeDex.R;
import lv.calbedex.CalbeDex.activities.MainActivity;
import lv.calbedex.CalbeDex.helpers.DatabaseHelper;
import lv.calbedex.CalbeDex.helpers.HtmlCompat;
import lv.calbedex.CalbeDex.models.City;
import lv.calbedex.CalbeDex.models.Store;

public class StoreFragment extends Fragment {

    /**
     * Set in onCreate and again in onCreateView, so it points at the current activity; UpdateSeen
     * uses it to refresh the unseen count.
     */
    private MainActivity mActivity;

    private City mCity;
    /**
     * Replaced by the update receiver when a newer row is read. The click listeners read it at
     * click time, so they always act on the latest data.
     */
    private Store mStore;

    private DatabaseHelper mDatabaseHelper;

    private TextView mTitle;
    private TextView mDescription;
    private LinearLayout mContactsLayout;
    private TextView mContactsPhone;
    private TextView mContactsEmail;
    private TextView mContactsAddress;
    private TextView mManagerName;
    private TextView mManagerPets;
    private ImageView mManagerImage;
    private ProgressBar mManagerProgress;

    private ImageLoader mImageLoader;
    /**
     * Built once per instance. An empty or failing image URI shows the stores_no_photo drawable,
     * and loaded images are cached in memory and on disk.
     */
    private DisplayImageOptions mDisplayImageOptions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The instance is retained, so mStore and the other fields survive configuration changes
        // and onCreate runs only once per instance.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        this.mActivity = (MainActivity) getActivity();
        this.mImageLoader = ImageLoader.getInstance();
        this.mDisplayImageOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.stores_no_photo)
                .showImageOnFail(R.drawable.stores_no_photo)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        this.mDatabaseHelper = DatabaseHelper.getInstance(getActivity());
        // Both ids come from the arguments that StoresFragment sets when it opens this fragment;
        // Bundle.getInt gives 0 for a missing key.
        this.mCity = this.mDatabaseHelper.getCityById(getArguments().getInt("cityId"));
        this.mStore = this.mDatabaseHelper.getStoreById(getArguments().getInt("storeId"));

        // Only a store whose seen value is not 1 is written back, so revisiting a seen store does
        // no database write.
        if(this.mStore.getSeen() != 1) {
            new UpdateSeen().execute();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MainActivity activity = (MainActivity) getActivity();

        MenuItem action_map = menu.findItem(R.id.action_map);
        if(action_map != null) {
            // The map action is hidden while the navigation drawer is open and shown again
            // otherwise.
            action_map.setVisible(!activity.getIsDrawerOpen());
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.store, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as handled; only items this switch does not know fall through to the superclass
        // result.
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.action_map:
                // Show map for current store
                Bundle arguments = new Bundle();
                // Passes on the ids this fragment was opened with, so the map shows the same
                // store.
                arguments.putInt("cityId", getArguments().getInt("cityId"));
                arguments.putInt("storeId", getArguments().getInt("storeId"));

                FragmentManager storeMapFragmentManager = getActivity().getSupportFragmentManager();
                Fragment storeMapFragment = new StoreMapFragment();
                storeMapFragment.setArguments(arguments);
                // addToBackStack lets Back return from the map to this store view.
                storeMapFragmentManager.beginTransaction().replace(R.id.content_frame, storeMapFragment).addToBackStack(null).commit();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_store, container, false);
        // The retained instance outlives its activity; each new view belongs to the current one.
        this.mActivity = (MainActivity) getActivity();

        // Assign widgets
        this.mTitle = (TextView) rootView.findViewById(R.id.store_title);
        this.mDescription = (TextView) rootView.findViewById(R.id.description);
        this.mContactsLayout = (LinearLayout) rootView.findViewById(R.id.contacts_layout);
        this.mContactsPhone = (TextView) rootView.findViewById(R.id.contacts_phone);
        this.mContactsEmail = (TextView) rootView.findViewById(R.id.contacts_email);
        this.mContactsAddress = (TextView) rootView.findViewById(R.id.contacts_address);
        this.mManagerName = (TextView) rootView.findViewById(R.id.manager_name);
        this.mManagerPets = (TextView) rootView.findViewById(R.id.manager_pets);
        this.mManagerImage = (ImageView) rootView.findViewById(R.id.manager_image);
        this.mManagerProgress = (ProgressBar) rootView.findViewById(R.id.manager_progress);

        // Add listeners
        Button makeCall = (Button) rootView.findViewById(R.id.store_make_call);
        makeCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                // ACTION_DIAL only fills in the number in the dialer; the user still starts the
                // call.
                callIntent.setData(Uri.parse("tel:" + mStore.getPhone()));
                startActivity(callIntent);
            }
        });

        Button write = (Button) rootView.findViewById(R.id.store_write_email);
        write.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uri.fromParts encodes the address as the scheme-specific part, so special
                // characters in it do not break the mailto URI.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", mStore.getEmail(), null));
                startActivity(emailIntent);
            }
        });

        Button drive = (Button) rootView.findViewById(R.id.store_drive);
        drive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A geo URI at 0,0 with the query "lat,lng(label)" asks the map app to show that
                // point labelled with the encoded store name, e.g.
                // geo:0,0?q=56.95,24.1(My%20Store).
                String locationUrl = "geo:0,0?q=" + Double.toString(mStore.getLatitude()) + "," +
                        Double.toString(mStore.getLongitude()) + "(" + Uri.encode(mStore.getName()) + ")";
                Intent locationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(locationUrl));
                locationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(locationIntent);
            }
        });

        this.updateView();

        return rootView;
    }

    /**
     * Fills every widget from mStore. It is called from onCreateView and again from the update
     * receiver, so each step overwrites or replaces earlier content instead of adding to it.
     */
    private void updateView()
    {
        // Update views
        this.mTitle.setText(this.mStore.getName());
        this.mDescription.setText(this.mStore.getDescription());

        // The label string comes first and the value is wrapped in bold tags, then the whole text
        // is parsed as HTML, so markup inside the value is parsed too.
        this.mContactsPhone.setText(HtmlCompat.fromHtml(getString(R.string.stores_contacts_phone) + " <b>" + this.mStore.getPhone() + "</b>"));
        this.mContactsEmail.setText(HtmlCompat.fromHtml(getString(R.string.stores_contacts_email) + " <b>" + this.mStore.getEmail() + "</b>"));
        this.mContactsAddress.setText(HtmlCompat.fromHtml(getString(R.string.stores_contacts_address) + " <b>" + this.mStore.getAddress() + "</b>"));

        // Working time, one row per non-empty entry
        String[] workingTime = this.mStore.getWorkingTime(getActivity());

        // Rows of an earlier call stand before the phone line; they are replaced.
        while (this.mContactsLayout.getChildAt(0) != this.mContactsPhone) {
            // The loop relies on mContactsPhone being a child of mContactsLayout; it stops only
            // when the phone line reaches index 0.
            this.mContactsLayout.removeViewAt(0);
        }

        // This is the insert position for the next row. It starts at 0 so the rows keep the
        // array's order at the top of the layout, before the phone line; e.g. {"Mon-Fri 9-18", "",
        // "Sat 10-14"} gives two rows, at indexes 0 and 1, and the blank entry is skipped.
        int j = 0;

        for (String entry : workingTime) {
            if (!entry.equals("")) {
                TextView workingTimeContacts = new TextView(getActivity());
                workingTimeContacts.setTextSize(12);
                workingTimeContacts.setText(HtmlCompat.fromHtml(entry));

                // j grows only when a row is added, so a skipped blank entry leaves no gap.
                this.mContactsLayout.addView(workingTimeContacts, j++);
            }
        }

        // Manager details
        this.mManagerName.setText(this.mStore.getManager());
        this.mManagerPets.setText(this.mStore.getPets());

        // Manager image
        this.mImageLoader.displayImage(this.mStore.getImage(), this.mManagerImage, this.mDisplayImageOptions, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                // While loading, the image view is hidden but keeps its space and the progress bar
                // shows; the other three callbacks all undo this, whether the load succeeds, fails
                // or is cancelled.
                view.setVisibility(View.INVISIBLE);
                mManagerProgress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                mManagerProgress.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                mManagerProgress.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                mManagerProgress.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity) getActivity()).updateTitle(this.mCity.getName());

        // Registered here and unregistered in onPause, so store reloads happen only while this
        // fragment is resumed.
        IntentFilter filter = new IntentFilter("lv.calbedex.CalbeDex.intent.action.UPDATE_COMPLETED");
        getActivity().registerReceiver(updateReceiver, filter);

        CalbeDex app = (CalbeDex) getActivity().getApplication();
        // Screen views are sent only in non-development builds, named as a path: stores label ->
        // city -> store.
        if(!app.getIsDevelopmentVersion()) {
            Tracker tracker = app.getTracker();
            tracker.setScreenName(getString(R.string.navigation_stores) + " -> " + this.mCity.getName() + " -> " + this.mStore.getName());
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(updateReceiver);
    }

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // For an ordered broadcast, this stops it from reaching receivers of lower priority.
            abortBroadcast();

            boolean updated = intent.getBooleanExtra("updated", false);
            if (updated) {
                int[] stats = intent.getIntArrayExtra("stores");
                // Reloads only when the second entry of the "stores" counts is positive; the other
                // entries are not used here.
                if(stats[1] > 0) {
                    Bundle arguments = getArguments();
                    // The id is read again from the arguments because the store object itself is
                    // being replaced.
                    mStore = mDatabaseHelper.getStoreById(arguments.getInt("storeId"));

                    updateView();
                }
            }
        }
    };

    /**
     * Marks the current store as seen off the UI thread. Then, on the UI thread, it flags the list
     * fragments for reload and refreshes the unseen count for the stores section.
     */
    private class UpdateSeen extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // This changes the shared mStore before saving, so the copy the UI holds also reads as
            // seen.
            mStore.setSeen(1);
            DatabaseHelper.getInstance(getContext()).updateStore(mStore);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // StoresFragment checks its flag in its next onResume and reloads its list, so the
            // list shows the new seen state.
            CitiesFragment.sNeedsReload = true;
            StoresFragment.sNeedsReload = true;
            mActivity.updateUnseenCount(MainActivity.FRAGMENT_STORES);
        }
    }

}
