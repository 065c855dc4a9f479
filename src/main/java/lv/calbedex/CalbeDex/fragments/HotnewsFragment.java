/*
 * Lists the active hot-news items from the local database in a ListView, loading them on a
 * background AsyncTask. The fragment is retained, and mLoaded records that a load has finished, so
 * recreated views reuse the adapter's items. A broadcast receiver, registered only between
 * onResume and onPause, reloads the list when an update reports new hot news. Any running load is
 * cancelled in onPause.
 */
package lv.calbedex.CalbeDex.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import lv.calbedex.CalbeDex.adapters.HotnewsAdapter;
import lv.calbedex.CalbeDex.helpers.AdapterHelper;
import lv.calbedex.CalbeDex.helpers.DatabaseHelper;
import lv.calbedex.CalbeDex.models.HotnewsItem;

public class HotnewsFragment extends Fragment {

    private HotnewsAdapter mHotNewsAdapter;
    private ProgressBar mProgressBar;
    private TextView mTextView;

    private HotNewsTask mHotNewsTask;
    /**
     * Set only in onPostExecute. A cancelled load leaves it false.
     */
    private boolean mLoaded;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        // Created once. The retained instance keeps the adapter's items and mLoaded, so a recreated
        // view does not query the database again.
        mHotNewsAdapter = new HotnewsAdapter(getActivity(), new ArrayList<HotnewsItem>());
        mLoaded = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).updateTitle(getString(R.string.navigation_hot_news));

        // Registered only while resumed. onPause unregisters it.
        getActivity().registerReceiver(updateReceiver, new IntentFilter("lv.calbedex.CalbeDex.intent.action.UPDATE_COMPLETED"));

        CalbeDex app = (CalbeDex) getActivity().getApplication();
        if (!app.getIsDevelopmentVersion()) {
            Tracker tracker = app.getTracker();
            tracker.setScreenName(getString(R.string.navigation_hot_news));
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        // A load that onPause cancelled before its result arrived starts again.
        if (!mLoaded && mHotNewsTask == null) {
            mHotNewsTask = new HotNewsTask();
            mHotNewsTask.execute();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A cancelled task never sets mLoaded, so the next onResume loads again.
        if (mHotNewsTask != null) {
            mHotNewsTask.cancel(true);
            mHotNewsTask = null;
        }
        getActivity().unregisterReceiver(updateReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_hot_news, container, false);

        ListView listView = rootView.findViewById(R.id.list);
        mProgressBar = rootView.findViewById(R.id.loading);
        mTextView = rootView.findViewById(R.id.empty);
        // Each view gets an adapter of the current activity that keeps the items loaded so far.
        mHotNewsAdapter = new HotnewsAdapter(getActivity(), AdapterHelper.getItems(mHotNewsAdapter));
        listView.setAdapter(mHotNewsAdapter);

        // onCreateView runs before onResume, so a load started here makes onResume see a non-null
        // task and not start a second one.
        if (!mLoaded) {
            mHotNewsTask = new HotNewsTask();
            mHotNewsTask.execute();
        } else if (mHotNewsAdapter.getCount() == 0) {
            mTextView.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    private class HotNewsTask extends AsyncTask<Void, Void, List<HotnewsItem>> {

        @Override
        protected void onPreExecute() {
            mProgressBar.setVisibility(View.VISIBLE);
            mTextView.setVisibility(View.GONE);
        }

        @Override
        protected List<HotnewsItem> doInBackground(Void... params) {
            // Runs on the background thread. getActivity must still be attached at that point.
            DatabaseHelper db = DatabaseHelper.getInstance(getActivity());
            return db.getAllActiveHotnewsItems();
        }

        @Override
        protected void onPostExecute(List<HotnewsItem> result) {
            super.onPostExecute(result);
            // Clearing first makes a reload replace the list rather than append to it.
            mHotNewsAdapter.clear();
            if (result != null) {
                mProgressBar.setVisibility(View.GONE);
                if (result.isEmpty()) {
                    mTextView.setVisibility(View.VISIBLE);
                } else {
                    for (int i = 0; i < result.size(); i++) {
                        mHotNewsAdapter.add(result.get(i));
                    }
                }
            }
            mHotNewsAdapter.notifyDataSetChanged();
            mLoaded = true;
        }
    }

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Stops an ordered broadcast from reaching lower-priority receivers.
            abortBroadcast();
            if (intent.getBooleanExtra("updated", false)) {
                int[] hotnews = intent
                        .getIntArrayExtra("hotnews");

                // At least three counts are required, and a reload happens only when their sum is
                // positive. For example, {0, 2, 0} sums to 2 and reloads, while {0, 0, 0} does
                // not.
                if (hotnews != null && hotnews.length >= 3
                        && hotnews[0] + hotnews[1]
                        + hotnews[2] > 0) {
                    // The older load is cancelled, so its onPostExecute never runs and only the
                    // newest result fills the list.
                    if (mHotNewsTask != null) {
                        mHotNewsTask.cancel(true);
                    }
                    mHotNewsTask = new HotNewsTask();
                    mHotNewsTask.execute();
                }
            }
        }
    };
}
