/*
 * Lists SOS entries from the database and opens the phone dialer with an entry's number when it is
 * tapped. The instance is retained, onCreateView starts the first load and, on a recreated view,
 * shows the empty text if nothing was loaded. onResume sets the title and analytics screen,
 * registers the update receiver and restarts a load that onPause cancelled; onPause cancels the
 * task and unregisters. The receiver reloads when the broadcast reports SOS changes.
 */
package lv.calbedex.CalbeDex.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import lv.calbedex.CalbeDex.adapters.SosAdapter;
import lv.calbedex.CalbeDex.helpers.AdapterHelper;
import lv.calbedex.CalbeDex.helpers.DatabaseHelper;
import lv.calbedex.CalbeDex.models.SosItem;

public class SosFragment extends Fragment {

    private ListView mListView;

    private ProgressBar mProgressBar;
    private TextView mTextView;

    private SosAdapter mSosAdapter;
    private boolean mLoaded;
    private SosTask mSosTask;

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // For an ordered broadcast, this keeps it from reaching receivers of lower priority.
            abortBroadcast();
            boolean updated = intent.getBooleanExtra("updated", false);
            if (updated) {
                int[] soses = intent.getIntArrayExtra("soses");
                // if there were any changes, reload soses
                if (soses[0] + soses[1] + soses[2] > 0) {
                    if (mSosTask != null) {
                        // cancel(true) stops the older task's onPostExecute, so only the newest
                        // result fills the list.
                        mSosTask.cancel(true);
                    }
                    mSosTask = new SosTask();
                    mSosTask.execute();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the adapter's items and mLoaded across configuration changes, so a recreated view
        // does not reload.
        setRetainInstance(true);

        // Placeholder adapter; onCreateView replaces it with one bound to the current activity
        // that keeps these items.
        mSosAdapter = new SosAdapter(getActivity(), new ArrayList<SosItem>());
        mLoaded = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity) getActivity()).updateTitle(getString(R.string.navigation_sos));
        // Registered here and unregistered in onPause, so updates are handled only while the
        // fragment is resumed.
        getActivity().registerReceiver(updateReceiver, new IntentFilter("lv.calbedex.CalbeDex.intent.action.UPDATE_COMPLETED"));

        // Get tracker.
        CalbeDex application = (CalbeDex) getActivity().getApplication();
        // Screen views are sent only when the application reports it is not a development version.
        if (!application.getIsDevelopmentVersion()) {
            Tracker t = application.getTracker();
            // Set screen name.
            t.setScreenName(getString(R.string.navigation_sos));
            // Send a screen view.
            t.send(new HitBuilders.ScreenViewBuilder().build());
        }

        // A load that onPause cancelled before its result arrived starts again.
        if (!mLoaded && mSosTask == null) {
            // On the first show onCreateView has already started the task, so this only runs after
            // onPause cancelled and nulled it before a result.
            mSosTask = new SosTask();
            mSosTask.execute();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mSosTask != null) {
            mSosTask.cancel(true);
            // Nulling the field lets onResume see that the load has to start again.
            mSosTask = null;
        }
        getActivity().unregisterReceiver(updateReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sos, container, false);

        mListView = (ListView) rootView.findViewById(R.id.list);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.loading);
        mTextView = (TextView) rootView.findViewById(R.id.empty);

        // Each view gets an adapter of the current activity that keeps the items loaded so far.
        mSosAdapter = new SosAdapter(getActivity(), AdapterHelper.getItems(mSosAdapter));
        mListView.setAdapter(mSosAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                SosItem sos = (SosItem) mListView.getItemAtPosition(i);
                // ACTION_DIAL opens the dialer with the number filled in, built as "tel:" followed
                // by the entry's phone; the user still has to place the call.
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse("tel:" + sos.getPhone()));
                startActivity(callIntent);
            }
        });

        if (!mLoaded) {
            mSosTask = new SosTask();
            mSosTask.execute();
        } else {
            // The earlier onPostExecute set visibility on the old view, so an empty loaded list
            // has to show the empty text again on the new view.
            if (mSosAdapter.getCount() == 0) {
                mTextView.setVisibility(View.VISIBLE);
            }
        }

        return rootView;
    }

    private class SosTask extends AsyncTask<Void, Void, List<SosItem>> {
        protected void onPreExecute() {
            mProgressBar.setVisibility(View.VISIBLE);
            mTextView.setVisibility(View.GONE);
        }

        protected List<SosItem> doInBackground(Void... nothing) {
            // load items
            DatabaseHelper db = DatabaseHelper.getInstance(getActivity());
            // Runs off the main thread; the whole SOS list is read with no filter.
            return db.getAllSosItems();
        }

        protected void onPostExecute(final List<SosItem> result) {
            super.onPostExecute(result);
            // Cleared first so a reload replaces the list; a null result leaves the progress bar
            // visible and the list empty.
            mSosAdapter.clear();

            if (result != null) {
                mProgressBar.setVisibility(View.GONE);
                if (result.isEmpty()) {
                    mTextView.setVisibility(View.VISIBLE);
                } else {
                    for (int i = 0; i < result.size(); i++) {
                        mSosAdapter.add(result.get(i));
                    }
                }
            }
            mSosAdapter.notifyDataSetChanged();
            // Once set, later views of this retained instance reuse the adapter's items instead of
            // loading.
            mLoaded = true;
        }
    }
}
