/*
 * Finds the device's position once and lists the six stores nearest to it in a grid.
 * requestLocationUpdates registers one provider listener, GPS when usable and otherwise network,
 * and arms a StopRunnable timeout. The first fix reaches locationChanged, which keeps it in
 * currentLocation and starts a StoresTask that sorts every store by distance off the main thread
 * and fills the adapter. removeUpdates ends each attempt, whether by fix, timeout or pause, and
 * makes the refresh action available, and refresh calls requestLocationUpdates again. Because the
 * instance is retained, currentLocation, mStoresTask and the adapter's items carry over when the
 * activity is recreated.
 */
package lv.calbedex.CalbeDex.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import lv.calbedex.CalbeDex.CalbeDex;
import lv.calbedex.CalbeDex.R;
import lv.calbedex.CalbeDex.activities.MainActivity;
import lv.calbedex.CalbeDex.adapters.NearestDinoAdapter;
import lv.calbedex.CalbeDex.helpers.AdapterHelper;
import lv.calbedex.CalbeDex.helpers.DatabaseHelper;
import lv.calbedex.CalbeDex.models.Store;
import lv.calbedex.CalbeDex.preferences.ApplicationPreferences;

public class NearestDinoFragment extends Fragment {

    private static final String TAG = "NearestDinoFragment";

    /**
     * Null until the current attempt gets its first fix; requestLocationUpdates resets it, and
     * onResume, onCreateView and removeUpdates all branch on whether it is set.
     */
    private Location currentLocation;
    private LocationManager locationManager;
    /**
     * The latest store query; onPostExecute clears it, but it stays set when the task is
     * cancelled, and onResume uses that to spot an unfinished query.
     */
    private StoresTask mStoresTask;
    private MenuItem mRefreshItem;
    private NearestDinoAdapter mStoresAdapter;
    /**
     * Kept apart from mRefreshItem because the item is null until the options menu is created;
     * onPrepareOptionsMenu reads this flag to decide visibility.
     */
    private boolean mShowRefreshButton;
    /**
     * Created anew, together with stopLocationUpdates, by each requestLocationUpdates that has a
     * permission; both stay null if no attempt has started, hence the null checks before
     * removeCallbacks.
     */
    private Handler handler = null;
    private Runnable stopLocationUpdates = null;
    private ProgressBar mProgressBar;
    private TextView mTextView;

    LocationListener gpsLocationListener = new LocationListener() {
        public void onStatusChanged(String provider, int status, Bundle extras) {}
        public void onProviderEnabled(String provider) {}
        public void onProviderDisabled(String provider) {}
        // locationChanged sets currentLocation before removeUpdates runs, so removeUpdates sees a
        // fix and skips the failure text; in the other order a successful fix would first show the
        // failure message.
        public void onLocationChanged(Location location) {
            locationChanged(location);
            removeUpdates();
        }
    };

    LocationListener networkLocationListener = new LocationListener() {
        public void onStatusChanged(String provider, int status, Bundle extras) {}
        public void onProviderEnabled(String provider) {}
        public void onProviderDisabled(String provider) {}
        // Handled the same way as the GPS listener; StopRunnable moves to this listener when the
        // GPS period runs out with no fix.
        public void onLocationChanged(Location location) {
            locationChanged(location);
            removeUpdates();
        }
    };

    /**
     * Registered in onResume and unregistered in onPause, so the update-completed broadcast is
     * consumed only while this fragment is resumed.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Stop the update broadcast from going any further
            abortBroadcast();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts empty; onCreateView replaces it with an adapter bound to the current activity.
        mStoresAdapter = new NearestDinoAdapter(getActivity(), new ArrayList<Store>());

        // Retaining keeps currentLocation, the adapter's stores and any running task across
        // activity recreation. onCreate runs once; each new GridView gets an adapter of its own.
        setRetainInstance(true);

        setHasOptionsMenu(true);

        mShowRefreshButton = false;

        // Taken once from the first activity; the retained instance keeps using this reference for
        // later views.
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancelled here as well as in onPause; with a retained instance onDestroy runs only when
        // the fragment is finally removed, not on recreation.
        if (mStoresTask != null) {
            mStoresTask.cancel(true);
        }

        if (handler != null && stopLocationUpdates != null)
            handler.removeCallbacks(stopLocationUpdates);
    }

    @Override
    public void onResume() {
        super.onResume();

        // No fix yet, after a first start, a pause during locating or a failed attempt: begin a
        // new attempt. With a fix and no pending query, the grid already holds the results and
        // nothing restarts.
        if (currentLocation == null) {
            requestLocationUpdates();
        } else if (mStoresTask != null) {
            // onPause cancelled the query for the kept fix before its result arrived; run it again.
            locationChanged(currentLocation);
        }

        // Tell the main activity to update the title
        ((MainActivity) getActivity()).updateTitle(getString(R.string.navigation_nearest_dino));

        // Register to receive actions
        IntentFilter filter = new IntentFilter("lv.calbedex.CalbeDex.intent.action.UPDATE_COMPLETED");
        getActivity().registerReceiver(updateReceiver, filter);

        // Send screen name to analytics tracker
        CalbeDex application = (CalbeDex) getActivity().getApplication();
        // Screen views are reported only when the application is not a development version.
        if(!application.getIsDevelopmentVersion()) {
            Tracker tracker = application.getTracker();
            tracker.setScreenName(getString(R.string.navigation_nearest_dino));
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Remove location updates
        removeUpdates();

        // removeUpdates above marks refresh as available and, without a fix, shows the failure
        // text. Because currentLocation stays null, the next onResume locates again. A query
        // cancelled here stays in mStoresTask, so with a kept fix onResume runs it again.
        if (mStoresTask != null) {
            mStoresTask.cancel(true);
        }

        if (handler != null && stopLocationUpdates != null)
            handler.removeCallbacks(stopLocationUpdates);

        // Unregister receiver
        getActivity().unregisterReceiver(updateReceiver);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.nearest_dino, menu);
        mRefreshItem = menu.findItem(R.id.action_refresh);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Access the main activity
        MainActivity activity = (MainActivity) getActivity();

        // Shown only while the navigation drawer is closed and no location attempt is running,
        // that is after removeUpdates has set mShowRefreshButton.
        if (mRefreshItem != null)
            mRefreshItem.setVisible(!activity.getIsDrawerOpen() && mShowRefreshButton);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch(item.getItemId()) {
            case R.id.action_refresh:
                // Refresh restarts the whole flow: the action is hidden until the new attempt
                // ends, the spinner shows, the grid empties, and the result comes back through
                // locationChanged as on first start.
                mRefreshItem.setVisible(false);

                mProgressBar.setVisibility(View.VISIBLE);
                mTextView.setVisibility(View.GONE);

                // Clear adapter and refresh it
                mStoresAdapter.clear();
                mStoresAdapter.notifyDataSetChanged();

                requestLocationUpdates();

                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_nearest_dino, container, false);

        // Check which location permissions have been granted
        int permissionCheckFine = ActivityCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION);
        int permissionCheckCoarse = ActivityCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_COARSE_LOCATION);

        boolean fineLocationGranted = (permissionCheckFine == PackageManager.PERMISSION_GRANTED);
        boolean coarseLocationGranted = (permissionCheckCoarse == PackageManager.PERMISSION_GRANTED);

        // A provider counts only when it is switched on and its permission is granted: fine
        // location for GPS, coarse location for network; requestLocationUpdates applies the same
        // test.
        boolean isGpsEnabled = (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && fineLocationGranted);
        boolean isNetworkEnabled = (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && coarseLocationGranted);

        GridView gridView = (GridView) rootView.findViewById(R.id.list);

        // Progress bar and empty text view
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.loading);
        mTextView = (TextView) rootView.findViewById(R.id.message);

        // Each view gets an adapter of the current activity that keeps the items loaded so far.
        mStoresAdapter = new NearestDinoAdapter(getActivity(), AdapterHelper.getItems(mStoresAdapter));
        gridView.setAdapter(mStoresAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });

        // Are we locating?
        if (currentLocation == null && !isGpsEnabled && !isNetworkEnabled) {
            // We can't locate, show a message saying so, no progress bar
            mTextView.setVisibility(View.VISIBLE);
            mTextView.setText(R.string.location_message3);
        } else if (currentLocation == null) {
            mProgressBar = (ProgressBar) rootView.findViewById(R.id.loading);
            mProgressBar.setVisibility(View.VISIBLE);
        }

        // With a kept fix neither branch runs, so no spinner or message is shown here and the grid
        // shows the items carried over from the previous view.
        return rootView;
    }

    /**
     * Starts one location attempt after clearing the old fix and hiding refresh. Without any
     * location permission it only asks for them with request code 100 and starts no listener or
     * timeout. Otherwise it arms a 60-second StopRunnable, may show one of two dialogs about
     * disabled providers, and registers at most one listener, GPS before network. If both
     * providers are off no listener is registered, and the timeout later calls removeUpdates,
     * which shows the failure text.
     */
    private void requestLocationUpdates() {
        currentLocation = null;
        mShowRefreshButton = false;

        // Check which location permissions have been granted
        int permissionCheckFine = ActivityCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION);
        int permissionCheckCoarse = ActivityCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_COARSE_LOCATION);

        boolean fineLocationGranted = (permissionCheckFine == PackageManager.PERMISSION_GRANTED);
        boolean coarseLocationGranted = (permissionCheckCoarse == PackageManager.PERMISSION_GRANTED);

        boolean isGpsEnabled = (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && fineLocationGranted);
        boolean isNetworkEnabled = (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && coarseLocationGranted);

        if(!fineLocationGranted && !coarseLocationGranted) {
            String[] permissions = new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            };
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])) {
                Log.i(TAG, "");
            }

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {
                Log.i(TAG, "");
            }

            // Request the permissions
            ActivityCompat.requestPermissions(getActivity(), permissions, 100);
        } else {
            handler = new Handler();
            // StopRunnable captures which providers are usable now; with both usable GPS gets 60 s
            // and network another 30 s, so an attempt with no fix fails after 90 s.
            stopLocationUpdates = new StopRunnable(isGpsEnabled, isNetworkEnabled);

            handler.postDelayed(stopLocationUpdates, 60000); // 60s

            // Location Services disabled?
            if (!isGpsEnabled && !isNetworkEnabled) {
                // Both providers are off: offer the system location settings. The timeout armed
                // above still runs and ends the attempt.
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.location_title)
                        .setMessage(R.string.location_message1)
                        .setPositiveButton(R.string.location_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Show location settings when the user acknowledges the alert dialog
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton(R.string.location_no, null)
                        .create()
                        .show();
            } else if (!isGpsEnabled && !ApplicationPreferences.getInstance().getDontShowAgain()) {
                // Context and inflater
                ContextThemeWrapper themedContext = new ContextThemeWrapper(getActivity(), R.style.AlertDialogTheme);
                // GPS is off but network is usable: suggest turning GPS on, unless the user ticked
                // don't-show-again in an earlier dialog.
                LayoutInflater inflater = LayoutInflater.from(themedContext);

                // Inflate the layout for the dialog
                RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.dont_show_again, new RelativeLayout(themedContext), false);
                final CheckBox dontShowAgainCheckBox = (CheckBox) view.findViewById(R.id.checkBoxDontShowAgain);

                // Create the dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(themedContext);
                builder.setView(view);
                builder.setTitle(R.string.location_title);
                builder.setMessage(R.string.location_message2);
                builder.setPositiveButton(R.string.location_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Show location settings when the user acknowledges the alert dialog
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                        // The checkbox state is saved from either button, so ticking it and
                        // pressing yes or no suppresses this dialog for later attempts.
                        ApplicationPreferences.getInstance().setDontShowAgain(dontShowAgainCheckBox.isChecked());
                    }
                });
                builder.setNegativeButton(R.string.location_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        ApplicationPreferences.getInstance().setDontShowAgain(dontShowAgainCheckBox.isChecked());
                    }
                });

                // Create the AlertDialog object and show it
                builder.create().show();
            }

            // GPS wins when both providers are usable; StopRunnable later swaps to network if GPS
            // gives no fix in time.
            if (isGpsEnabled) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsLocationListener);

                mTextView.setVisibility(View.VISIBLE);
                mTextView.setText(R.string.location_locating_1);
            } else if (isNetworkEnabled) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkLocationListener);

                mTextView.setVisibility(View.VISIBLE);
                mTextView.setText(R.string.location_locating_2);
            }
        }
    }

    /**
     * Ends the current attempt: unregisters both listeners, whichever was active, and cancels the
     * pending timeout so it cannot fire later. Refresh becomes available through both the menu
     * item and the flag. If no fix was obtained, the spinner gives way to the failure text; this
     * step uses mProgressBar and mTextView, so it relies on onCreateView having run.
     */
    private void removeUpdates() {
        if (locationManager != null) {
            try {
                locationManager.removeUpdates(gpsLocationListener);
                locationManager.removeUpdates(networkLocationListener);
            } catch (SecurityException se) {
                // A SecurityException is logged, and the rest of the teardown still runs.
                Log.e(TAG, se.getMessage());
            }
        }

        if (handler != null && stopLocationUpdates != null)
            handler.removeCallbacks(stopLocationUpdates);

        // After we remove location updates, show the refresh button
        if (mRefreshItem != null)
            mRefreshItem.setVisible(true);

        mShowRefreshButton = true;

        if (currentLocation == null) {
            mProgressBar.setVisibility(View.GONE);
            mTextView.setText(R.string.location_locating_2_failed);
            mTextView.setVisibility(View.VISIBLE);
        }
    }

    /** Called when the activity receives new location info */
    private void locationChanged(Location location) {
        // Each call replaces mStoresTask with a new query. The listeners follow this call with
        // removeUpdates, and onResume calls it again with the kept fix.
        currentLocation = location;

        // Make request to find stores
        mStoresTask = new StoresTask(location);
        mStoresTask.execute();
    }

    /**
     * Represents an asynchronous task used to query the database for stores to show
     */
    private class StoresTask extends AsyncTask<Void, Void, List<Store>> {

        /**
         * The fix captured when the task was created, so a later change to currentLocation does
         * not affect this query.
         */
        private Location myLocation;

        StoresTask(Location location) {
            myLocation = location;
        }

        @Override
        protected void onPreExecute() {
            if (mTextView != null)
                mTextView.setVisibility(View.GONE);
        }

        @Override
        protected List<Store> doInBackground(Void... voids) {
            // Get all the stores
            DatabaseHelper db = DatabaseHelper.getInstance(getActivity());
            List<Store> allStores = db.getAllStores();
            List<Store> stores = new ArrayList<>();

            // Set the distance based on our current location
            for (Store store : allStores) {
                // Distances must be set before the sort, because the comparator reads getDistance.
                store.updateDistance(myLocation);
            }

            // Then sort
            Collections.sort(allStores, new Comparator<Store>() {
                @SuppressWarnings("UseCompareMethod")
                public int compare(Store lhs, Store rhs) {
                    double lhsDistance = lhs.getDistance();
                    double rhsDistance = rhs.getDistance();

                    // Ascending order puts the nearer store first; equal distances compare as 0.
                    return (lhsDistance > rhsDistance ? 1 : (lhsDistance < rhsDistance ? -1 : 0));
                }
            });

            // Keep only the nearest stores (at most six)
            int size = allStores.size();
            for (int i = 0; i < size; i++) {
                stores.add(allStores.get(i));
                // The check comes after the add, so the loop breaks once index 5, the sixth store,
                // is in; with fewer stores the size ends the loop.
                if (i >= 5) {
                    break;
                }
            }

            return stores;
        }

        @Override
        protected void onPostExecute(final List<Store> stores) {
            super.onPostExecute(stores);

            // Clear existing data in adapter
            mStoresAdapter.clear();

            // doInBackground returns a new list each time, so this branch runs on every
            // completion; an empty list shows the empty message instead of items.
            if (stores != null) {
                mProgressBar.setVisibility(View.GONE);
                if (stores.isEmpty()) {
                    mTextView.setText(R.string.empty);
                    mTextView.setVisibility(View.VISIBLE);
                } else {
                    for (int i = 0; i < stores.size(); i++) {
                        mStoresAdapter.add(stores.get(i));
                    }
                }
            }

            // Notify the adapter of changes
            mStoresAdapter.notifyDataSetChanged();
            // Done, so a later onResume has no query to run again.
            mStoresTask = null;
        }

    }

    /**
     * Timeout for one location attempt, holding the providers that were usable when
     * requestLocationUpdates posted it. With both usable, the first run swaps GPS for network,
     * clears gps and posts itself again for 30 s, so the second run takes the else branch. Every
     * other case ends the attempt through removeUpdates, which shows the failure text because no
     * fix arrived.
     */
    private class StopRunnable implements Runnable {

        private boolean gps;
        private boolean network;

        StopRunnable(boolean gps, boolean network) {
            this.gps = gps;
            this.network = network;
        }

        @Override
        public void run() {
            // We ran out of time, no location found
            if (gps && network) {
                try {
                    locationManager.removeUpdates(gpsLocationListener);
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkLocationListener);
                } catch (SecurityException se) {
                    Log.e(TAG, se.getMessage());
                }
                // Clearing gps makes the next run end the attempt; the re-post below uses the
                // stopLocationUpdates field, which is this runnable while its attempt is current.
                gps = false;

                // Restart timeout
                handler.postDelayed(stopLocationUpdates, 30000); // 30s

                // Update the message
                mTextView.setVisibility(View.VISIBLE);
                mTextView.setText(getString(R.string.location_locating_1_failed) +
                        "\n" + getString(R.string.location_locating_2));
            } else {
                removeUpdates();
            }
        }

    }
}
