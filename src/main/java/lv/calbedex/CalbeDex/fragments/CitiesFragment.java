/*
 * Shows the cities that have stores, loaded from the database by a background CitiesTask into an
 * adapter that survives view recreation. A load starts on the first view creation, on resume when
 * sNeedsReload is set or no load has run, and when the update broadcast reports changes. The
 * receiver is registered only between onResume and onPause, and onPause cancels any running task.
 * Tapping a city opens StoreFragment for a single store, otherwise StoresFragment.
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
import lv.calbedex.CalbeDex.adapters.CitiesAdapter;
import lv.calbedex.CalbeDex.helpers.AdapterHelper;
import lv.calbedex.CalbeDex.helpers.DatabaseHelper;
import lv.calbedex.CalbeDex.models.City;
import lv.calbedex.CalbeDex.models.Store;

public class CitiesFragment extends Fragment {

	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {

		// Runs on the main thread. It stops the ordered broadcast from going further, then reloads
		// only if any of the six reported values is positive.
		@Override
		public void onReceive(Context context, Intent intent) {

			// update completed -> check status
			abortBroadcast();

			if (intent.getBooleanExtra("updated", false)) {
				// refresh list view
				int[] cities = intent.getIntArrayExtra("cities");
				int[] stores = intent.getIntArrayExtra("stores");
				// Both arrays need at least three entries. For example, cities {0,0,0} and stores
				// {0,1,0} sum to 1 and trigger a reload, while all zeros do nothing.
				if (cities[0] + cities[1] + cities[2] + stores[0] + stores[1] + stores[2] > 0) {
					// A cancelled AsyncTask skips onPostExecute, so only the newest task fills the
					// adapter.
					if (mCitiesTask != null) {
						mCitiesTask.cancel(true);
					}
					mCitiesTask = new CitiesTask();
					mCitiesTask.execute();
				}
			}
		}
	};

	private ListView mListView;
	private ProgressBar mProgressBar;
	private TextView mTextView;

	private CitiesAdapter mCitiesAdapter;
	private CitiesTask mCitiesTask;

	private boolean mLoaded;

	/**
	 * Static, so other code can ask the next resumed instance to reload, and onResume clears it
	 * once the load starts.
	 */
	public static boolean sNeedsReload = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The retained instance keeps the adapter's cities and mLoaded across configuration changes,
		// so recreated views rebind without reloading.
		setRetainInstance(true);

		mCitiesAdapter = new CitiesAdapter(getActivity(), new ArrayList<City>());

		mLoaded = false;
	}

	@Override
	public void onResume() {

		super.onResume();

		((MainActivity) getActivity()).updateTitle(getString(R.string.navigation_stores));
		// Unregistered in onPause, so update broadcasts are handled only while the fragment is
		// resumed.
		getActivity().registerReceiver(updateReceiver, new IntentFilter("lv.calbedex.CalbeDex.intent.action.UPDATE_COMPLETED"));

		CalbeDex app = (CalbeDex) getActivity().getApplication();
		if (!app.getIsDevelopmentVersion()) {
			Tracker tracker = app.getTracker();
			tracker.setScreenName(getString(R.string.navigation_stores));
			tracker.send(new HitBuilders.ScreenViewBuilder().build());
		}

		// Also starts again a first load that onPause cancelled.
		if (sNeedsReload || (!mLoaded && mCitiesTask == null)) {
			if (mCitiesTask != null) {
				mCitiesTask.cancel(true);
			}
			mCitiesTask = new CitiesTask();
			mCitiesTask.execute();
			sNeedsReload = false;
		}
	}

	@Override
	public void onPause() {

		super.onPause();

		if (mCitiesTask != null) {
			mCitiesTask.cancel(true);
			// Cleared so that onResume sees no task in progress.
			mCitiesTask = null;
		}

		getActivity().unregisterReceiver(updateReceiver);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_cities, container, false);

		mListView = (ListView) rootView.findViewById(R.id.list);
		mProgressBar = (ProgressBar) rootView.findViewById(R.id.loading);
		mTextView = (TextView) rootView.findViewById(R.id.empty);

		// Each view gets an adapter of the current activity that keeps the items loaded so far.
		mCitiesAdapter = new CitiesAdapter(getActivity(), AdapterHelper.getItems(mCitiesAdapter));
		mListView.setAdapter(mCitiesAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// open the store, or the list of stores, of the selected city
				DatabaseHelper db = DatabaseHelper.getInstance(getActivity());
				City city = (City) mListView.getItemAtPosition(position);
				// The stores are read synchronously in the click handler to choose which fragment
				// to open.
				List<Store> stores = db.getAllStoresByCityId(city.getId());

				Bundle args = new Bundle();
				args.putInt("cityId", city.getId());
				// For example, a city with one store passes cityId and storeId to StoreFragment.
				// With none or several stores, only cityId goes to StoresFragment.
				if (stores.size() == 1) {
					args.putInt("storeId", stores.get(0).getId());
				}
				FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
				Fragment fragment;
				if (stores.size() == 1) {
					fragment = new StoreFragment();
				} else {
					fragment = new StoresFragment();
				}
				fragment.setArguments(args);
				// Adding the replacement to the back stack lets Back return to the city list.
				fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit();
			}
		});

		// Once a load has finished, recreated views just show the adapter's kept items.
		if (!mLoaded) {
			mCitiesTask = new CitiesTask();
			mCitiesTask.execute();
		}

		return rootView;
	}

	/**
	 * Its pre and post steps touch the progress bar, text and adapter on the main thread, so the
	 * views must already exist when it runs.
	 */
	private class CitiesTask extends AsyncTask<Void, Void, List<City>> {

		@Override
		protected void onPreExecute() {
			mProgressBar.setVisibility(View.VISIBLE);
			mTextView.setVisibility(View.GONE);
		}

		@Override
		protected List<City> doInBackground(Void... params) {
			DatabaseHelper db = DatabaseHelper.getInstance(getActivity());
			return db.getAllCitiesWithStores();
		}

		@Override
		protected void onPostExecute(List<City> result) {

			super.onPostExecute(result);

			// Clearing first makes a reload replace the list rather than append to it.
			mCitiesAdapter.clear();
			if (result != null) {
				mProgressBar.setVisibility(View.GONE);
				if (result.isEmpty()) {
					mTextView.setVisibility(View.VISIBLE);
				} else {
					for (int i = 0; i < result.size(); i++) {
						mCitiesAdapter.add(result.get(i));
					}
				}
			}

			mCitiesAdapter.notifyDataSetChanged();

			// Set even for an empty result, so later resumes reload only when asked to.
			mLoaded = true;
		}
	}
}
