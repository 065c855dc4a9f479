/*
 * Lists the stores of one city, chosen by the "cityId" argument, and opens StoreFragment for a
 * tapped row. The stores are loaded from the database by a background StoresTask. The instance is
 * retained, and mLoaded together with the static sNeedsReload flag decide when onCreateView and
 * onResume start a load. mStoresTask holds one task at a time, and starting a new one cancels the
 * old one. A receiver for the update-completed broadcast, registered only while resumed, reloads
 * the list when the update's store counts add up to more than zero.
 */
package lv.calbedex.CalbeDex.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

import lv.calbedex.CalbeDex.CalbeDex;
import lv.calbedex.CalbeDex.R;
import lv.calbedex.CalbeDex.activities.MainActivity;
import lv.calbedex.CalbeDex.adapters.StoresAdapter;
import lv.calbedex.CalbeDex.helpers.AdapterHelper;
import lv.calbedex.CalbeDex.helpers.DatabaseHelper;
import lv.calbedex.CalbeDex.models.City;
import lv.calbedex.CalbeDex.models.Store;

public class StoresFragment extends Fragment {

    /**
     * StoreFragment sets this after marking a store seen. The next onResume here starts a reload
     * and clears it.
     */
    public static boolean sNeedsReload = false;

    /**
     * 0 when there are no arguments or no "cityId" key.
     */
    private int cityId;
    private StoresTask mStoresTask;

    /**
     * Set true once any load reaches onPostExecute; nothing sets it back to false.
     */
    private boolean mLoaded;
    private StoresAdapter mStoresAdapter;

    private ProgressBar mProgressBar;
    private TextView mTextView;
    private ListView mListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The retained instance keeps the adapter's stores and mLoaded across configuration
        // changes, so a recreated view reuses the loaded list instead of querying again.
        setRetainInstance(true);
        this.cityId = (getArguments() != null ? getArguments().getInt("cityId", 0) : 0);

        // Starts empty; onCreateView replaces it with a copy tied to the current activity.
        this.mStoresAdapter = new StoresAdapter(getActivity(), new ArrayList<Store>());
        this.mLoaded = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        DatabaseHelper db = DatabaseHelper.getInstance(getActivity());
        City city = db.getCityById(this.cityId);

        ((MainActivity) getActivity()).updateTitle(city.getName());

        IntentFilter filter = new IntentFilter("lv.calbedex.CalbeDex.intent.action.UPDATE_COMPLETED");
        getActivity().registerReceiver(updateReceiver, filter);

        CalbeDex app = (CalbeDex) getActivity().getApplication();
        if(!app.getIsDevelopmentVersion()) {
            Tracker tracker = app.getTracker();
            tracker.setScreenName(getString(R.string.navigation_stores) + " -> " + city.getName());
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        // Also starts again a first load that onPause cancelled.
        if(sNeedsReload || (!this.mLoaded && this.mStoresTask == null)) {
            // A task still running, for example one started by onCreateView, is cancelled before
            // its replacement starts.
            if (this.mStoresTask != null) {
                this.mStoresTask.cancel(true);
            }
            this.mStoresTask = new StoresTask();
            this.mStoresTask.execute();
            // Cleared only after a new load has started.
            sNeedsReload = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (this.mStoresTask != null) {
            // cancel(true) keeps onPostExecute from running, so a cancelled first load leaves
            // mLoaded false and onResume starts it again.
            this.mStoresTask.cancel(true);
            // A null task lets onResume tell that no load is in flight.
            this.mStoresTask = null;
        }

        getActivity().unregisterReceiver(updateReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_stores, container, false);

        // Assign widgets
        this.mListView = (ListView) rootView.findViewById(R.id.list);
        this.mProgressBar = (ProgressBar) rootView.findViewById(R.id.loading);
        this.mTextView = (TextView) rootView.findViewById(R.id.empty);

        // Set adapter and listener. Each view gets an adapter of the current activity that keeps
        // the stores loaded so far, so a recreated activity does not inflate rows with the old one.
        this.mStoresAdapter = new StoresAdapter(getActivity(), AdapterHelper.getItems(this.mStoresAdapter));
        this.mListView.setAdapter(this.mStoresAdapter);
        this.mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle arguments = new Bundle();
                arguments.putInt("cityId", cityId);
                // The id comes from the Store in the tapped row, so it matches what the adapter
                // shows at that position.
                arguments.putInt("storeId", ((Store) mListView.getItemAtPosition(position)).getId());

                FragmentManager storeFragmentManager = getActivity().getSupportFragmentManager();
                Fragment storeFragment = new StoreFragment();
                storeFragment.setArguments(arguments);
                storeFragmentManager.beginTransaction().replace(R.id.content_frame, storeFragment).addToBackStack(null).commit();
            }
        });

        // On the first view, or after a load was cancelled, the load starts here. The onResume
        // that follows sees mStoresTask set and starts another load only if sNeedsReload is set.
        if(!this.mLoaded) {
            this.mStoresTask = new StoresTask();
            this.mStoresTask.execute();
        }

        return rootView;
    }

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            abortBroadcast();

            boolean updated = intent.getBooleanExtra("updated", false);
            if (updated) {
                int[] stats = intent.getIntArrayExtra("stores");
                // Reloads when the first three counts add up to more than zero; e.g. {0, 2, 0}
                // sums to 2 and starts a new task, while {0, 0, 0} keeps the current list.
                if((stats[0] + stats[1] + stats[2]) > 0) {
                    if(mStoresTask != null) {
                        mStoresTask.cancel(true);
                    }
                    mStoresTask = new StoresTask();
                    mStoresTask.execute();
                }
            }
        }
    };

    private class StoresTask extends AsyncTask<Void, Void, List<Store>> {

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the query; the progress bar stays visible until a
            // non-null result arrives.
            mProgressBar.setVisibility(View.VISIBLE);
            mTextView.setVisibility(View.GONE);
        }

        @Override
        protected List<Store> doInBackground(Void... bg) {
            DatabaseHelper db = DatabaseHelper.getInstance(getActivity());
            // Runs off the UI thread and reads cityId from the enclosing fragment.
            return db.getAllStoresByCityId(cityId);
        }

        @Override
        protected void onPostExecute(List<Store> result) {
            super.onPostExecute(result);
            // Clears first so that a reload replaces the list instead of adding to it. A null
            // result leaves the list empty with the progress bar still showing.
            mStoresAdapter.clear();
            if (result != null) {
                mProgressBar.setVisibility(View.GONE);
                if (result.isEmpty()) {
                    mTextView.setVisibility(View.VISIBLE);
                } else {
                    for (int stores = 0; stores < result.size(); stores++) {
                        mStoresAdapter.add(result.get(stores));
                    }
                }
            }
            mStoresAdapter.notifyDataSetChanged();

            // Set even for a null or empty result, so onResume does not retry that first load.
            mLoaded = true;
        }
    }

}
