/*
 * Lists the active offer's items in a grid, either all of them or only those of the group given by
 * the "offerGroupId" argument. The instance is retained, onCreateView starts the first load,
 * onResume sets the title and analytics screen, registers the update receiver and restarts a load
 * that onPause cancelled, and onPause cancels the running task and unregisters. The background
 * task queries the database and refills the adapter in onPostExecute, which sets mLoaded. The
 * receiver reloads when the broadcast reports item changes.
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
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

import lv.calbedex.CalbeDex.CalbeDex;
import lv.calbedex.CalbeDex.R;
import lv.calbedex.CalbeDex.activities.MainActivity;
import lv.calbedex.CalbeDex.adapters.OfferItemsAdapter;
import lv.calbedex.CalbeDex.helpers.AdapterHelper;
import lv.calbedex.CalbeDex.helpers.DatabaseHelper;
import lv.calbedex.CalbeDex.models.Offer;
import lv.calbedex.CalbeDex.models.OfferGroup;
import lv.calbedex.CalbeDex.models.OfferItem;

public class OffersItemsFragment extends Fragment {

	private ProgressBar mProgressBar;
	private TextView mTextView;
	private OfferItemsAdapter mOfferItemsAdapter;
	private boolean mLoaded;
	private OfferItemsTask mOfferItemsTask;
	/**
	 * 0 means all items of the active offer; any other value limits the items, the title and the
	 * screen name to that group.
	 */
	private int offerGroupId;

	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// For an ordered broadcast, this keeps it from reaching receivers of lower priority.
			abortBroadcast();
			boolean updated = intent.getBooleanExtra("updated", false);
			if (updated) {
				int[] items = intent.getIntArrayExtra("offersItems");
				// if there were any changes, reload offer items
				if (items[0] + items[1] + items[2] > 0) {
					if (mOfferItemsTask != null) {
						// cancel(true) stops the older task's onPostExecute, so only the newest
						// result fills the grid.
						mOfferItemsTask.cancel(true);
					}
					mOfferItemsTask = new OfferItemsTask();
					mOfferItemsTask.execute();
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the adapter's items and mLoaded across configuration changes, so a recreated view
		// does not query again.
		setRetainInstance(true);

		mOfferItemsAdapter = new OfferItemsAdapter(getActivity(), new ArrayList<OfferItem>());
		mLoaded = false;

		// Missing arguments or a missing key both give 0, the all-items view.
		offerGroupId = getArguments() != null ? getArguments().getInt("offerGroupId", 0) : 0;
	}

	@Override
	public void onResume() {
		super.onResume();

		String activityTitle = getString(R.string.offers_all);
		String screenName = getString(R.string.navigation_offers) + " -> " + getString(R.string.offers_all);
		// For a specific group the title and screen name come from that group's name, read from
		// the database.
		if (offerGroupId != 0) {
			DatabaseHelper db = DatabaseHelper.getInstance(getActivity());
			OfferGroup og = db.getOfferGroupById(offerGroupId);
			activityTitle = og.getName();
			screenName = getString(R.string.navigation_offers) + " -> " + og.getName();
		}

		((MainActivity) getActivity()).updateTitle(activityTitle);
		getActivity().registerReceiver(updateReceiver, new IntentFilter("lv.calbedex.CalbeDex.intent.action.UPDATE_COMPLETED"));

		// Get tracker.
		CalbeDex application = (CalbeDex) getActivity().getApplication();
		if (!application.getIsDevelopmentVersion()) {
			Tracker t = application.getTracker();
			// Set screen name.
			t.setScreenName(screenName);
			// Send a screen view.
			t.send(new HitBuilders.ScreenViewBuilder().build());
		}

		// A load that onPause cancelled before its result arrived starts again.
		if (!mLoaded && mOfferItemsTask == null) {
			mOfferItemsTask = new OfferItemsTask();
			mOfferItemsTask.execute();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Nulling the field lets onResume see that the load has to start again.
		if (mOfferItemsTask != null) {
			mOfferItemsTask.cancel(true);
			mOfferItemsTask = null;
		}
		getActivity().unregisterReceiver(updateReceiver);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_offers_items, container, false);

		// set data
		GridView gridView = (GridView) rootView.findViewById(R.id.list);
		mProgressBar = (ProgressBar) rootView.findViewById(R.id.loading);
		mTextView = (TextView) rootView.findViewById(R.id.empty);

		// Each view gets an adapter of the current activity that keeps the items loaded so far.
		mOfferItemsAdapter = new OfferItemsAdapter(getActivity(), AdapterHelper.getItems(mOfferItemsAdapter));
		gridView.setAdapter(mOfferItemsAdapter);
		// Taps on items have no effect.
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
			}
		});

		// A retained instance that already loaded shows the items carried over in the adapter
		// instead of querying again.
		if (!mLoaded) {
			mOfferItemsTask = new OfferItemsTask();
			mOfferItemsTask.execute();
		}

		return rootView;
	}

	private class OfferItemsTask extends AsyncTask<Void, Void, List<OfferItem>> {
		protected void onPreExecute() {
			mProgressBar.setVisibility(View.VISIBLE);
			mTextView.setVisibility(View.GONE);
		}

		protected List<OfferItem> doInBackground(Void... nothing) {
			// load items
			DatabaseHelper db = DatabaseHelper.getInstance(getActivity());
			Offer offer = db.getActiveOffer();
			// Group 0 uses the query for every item of the offer; any other id adds the group as a
			// filter.
			if (offerGroupId == 0) {
				return db.getAllOfferItems(offer.getId());
			} else {
				return db.getAllOfferItems(offer.getId(), offerGroupId);
			}
		}

		protected void onPostExecute(final List<OfferItem> result) {
			super.onPostExecute(result);
			// Cleared first so a reload replaces the items; a null result leaves the progress bar
			// visible.
			mOfferItemsAdapter.clear();

			if (result != null) {
				mProgressBar.setVisibility(View.GONE);
				if (result.isEmpty()) {
					mTextView.setVisibility(View.VISIBLE);
				} else {
					for (int i = 0; i < result.size(); i++) {
						mOfferItemsAdapter.add(result.get(i));
					}
				}
			}
			mOfferItemsAdapter.notifyDataSetChanged();
			mLoaded = true;
		}
	}
}
