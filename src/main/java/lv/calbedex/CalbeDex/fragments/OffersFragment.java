/*
 * Shows the active offer's content in one of two modes, chosen from the active offer's type and a
 * "partners" argument. Type 1 without partners lists offer groups in a ListView; every other case
 * shows adverts in a GridView. onCreate reads the active offer and builds empty adapters,
 * onCreateView inflates the layout for the mode and starts the first load, onResume registers the
 * update receiver and restarts a load when needed, and onPause cancels running tasks and
 * unregisters. Each task reads the database off the main thread and refills the adapter in
 * onPostExecute. The receiver reloads only the data whose change counters are non-zero, or
 * replaces the whole fragment when the active offer changed.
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
import android.widget.GridView;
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
import lv.calbedex.CalbeDex.adapters.OfferAdvertsAdapter;
import lv.calbedex.CalbeDex.adapters.OfferGroupsAdapter;
import lv.calbedex.CalbeDex.helpers.AdapterHelper;
import lv.calbedex.CalbeDex.helpers.DatabaseHelper;
import lv.calbedex.CalbeDex.models.Offer;
import lv.calbedex.CalbeDex.models.OfferAdvert;
import lv.calbedex.CalbeDex.models.OfferGroup;

public class OffersFragment extends Fragment {
	/**
	 * Public and static, so it is shared by every instance: the next onResume of any instance
	 * cancels its tasks, reloads and clears it, so only that first resumed instance reloads.
	 */
	public static boolean sNeedsReload = false;

	private GridView mGridView;
	private ListView mListView;

	private ProgressBar mProgressBar;
	private TextView mTextView;
	private OfferGroupsAdapter mOfferGroupsAdapter;
	private OfferAdvertsAdapter mOfferAdvertsAdapter;
	/**
	 * Set by either task's onPostExecute and never reset, so a retained instance whose view is
	 * recreated skips loading and reuses the adapter's items.
	 */
	private boolean mLoaded;
	private OfferGroupsTask mOfferGroupsTask;
	private OfferAdvertsTask mOfferAdvertsTask;
	private Offer mOffer;
	/**
	 * True only when the "partners" argument is true; together with the offer type it fixes the
	 * mode for this instance's lifetime.
	 */
	private boolean mPartners;

	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// For an ordered broadcast, this keeps it from reaching receivers of lower priority.
			abortBroadcast();
			boolean updated = intent.getBooleanExtra("updated", false);
			if (updated) {
				// Each array is indexed without a null check, so whenever "updated" is true the
				// sender must include all four arrays with at least three entries each.
				int[] offers = intent.getIntArrayExtra("offers");
				int[] groups = intent.getIntArrayExtra("offersGroups");
				int[] items = intent.getIntArrayExtra("offersItems");
				int[] adverts = intent.getIntArrayExtra("offersAdverts");
				
				// if the active offer changed, reload the fragment
				if (offers[0] + offers[1] + offers[2] > 0) {
					DatabaseHelper db = DatabaseHelper.getInstance(getActivity());
					Offer offer = db.getActiveOffer();
					// When the id differs, a new OffersFragment with no arguments replaces this
					// one, so its mode is chosen again from the new offer; the return skips the
					// partial reload below.
					if (offer.getId() != mOffer.getId()) {
						FragmentManager fm = getActivity().getSupportFragmentManager();
						Fragment newFragment = new OffersFragment();
						fm.beginTransaction().replace(R.id.content_frame, newFragment).commit();
						return;
					}
				}
				
				// In groups mode item and advert changes also reload, because the groups task
				// derives the root and partner group counts from items and adverts.
				if (mOffer.getType() == 1 && !mPartners) {
					// regular offers
					if (groups[0] + groups[1] + groups[2] + items[0] + items[1] + items[2] + adverts[0] + adverts[1] + adverts[2] > 0) {
						// if there were any changes, reload offer groups
						if (mOfferGroupsTask != null) {
							// cancel(true) keeps the older task's onPostExecute from running, so
							// only the newest result fills the adapter.
							mOfferGroupsTask.cancel(true);
						}
						mOfferGroupsTask = new OfferGroupsTask();
						mOfferGroupsTask.execute();
					}
				} else {
					// adverts page - check if any adverts were updated
					if (adverts[0] + adverts[1] + adverts[2] > 0) {
						// if there were any changes, reload offer adverts
						if (mOfferAdvertsTask != null) {
							mOfferAdvertsTask.cancel(true);
						}
						// In adverts mode only the advert counters matter, and the task gets this
						// fragment's partners flag.
						mOfferAdvertsTask = new OfferAdvertsTask(mPartners);
						mOfferAdvertsTask.execute();
					}
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeping the instance keeps the adapters' items and mLoaded across configuration changes,
		// so a recreated view reuses the loaded data instead of querying again.
		setRetainInstance(true);

		// Placeholder adapters; onCreateView builds new ones bound to the current activity that
		// keep the items these hold.
		mOfferGroupsAdapter = new OfferGroupsAdapter(getActivity(), new ArrayList<OfferGroup>());
		mOfferAdvertsAdapter = new OfferAdvertsAdapter(getActivity(), new ArrayList<OfferAdvert>());
		mLoaded = false;

		DatabaseHelper db = DatabaseHelper.getInstance(getActivity());
		// Read once; the mode, the title and the receiver's offer comparison all use this value,
		// while the tasks read the active offer again.
		mOffer = db.getActiveOffer();
		mPartners = getArguments() != null && getArguments().getBoolean("partners", false);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		String activityTitle = getString(R.string.navigation_offers);
		String screenName = getString(R.string.navigation_offers);
		// Only the partners page of a type 1 offer gets the partners title; for example a partners
		// page of a type 2 offer keeps the plain offers title.
		if (mOffer.getType() == 1 && mPartners) {
			activityTitle = getString(R.string.offers_partners);
			screenName = getString(R.string.navigation_offers) + " -> " + getString(R.string.offers_partners);
		}
		
		((MainActivity) getActivity()).updateTitle(activityTitle);
		// Registered here and unregistered in onPause, so updates are handled only while the
		// fragment is resumed.
		getActivity().registerReceiver(updateReceiver, new IntentFilter("lv.calbedex.CalbeDex.intent.action.UPDATE_COMPLETED"));

		// Get tracker.
		CalbeDex application = (CalbeDex) getActivity().getApplication();
		// Screen views are sent only when the application reports it is not a development version.
		if (!application.getIsDevelopmentVersion()) {
			Tracker t = application.getTracker();
			// Set screen name.
			t.setScreenName(screenName);
			// Send a screen view.
			t.send(new HitBuilders.ScreenViewBuilder().build());
		}

		// check if need to reload, or to start again a first load that onPause cancelled
		if (sNeedsReload || (!mLoaded && mOfferGroupsTask == null && mOfferAdvertsTask == null)) {
			// Trace: on the first show onCreateView has already started a task, so neither branch
			// fires; if onPause then cancelled that task before it finished, both tasks are null
			// and mLoaded is false, so the load starts again here.
			if (mOfferGroupsTask != null) {
				mOfferGroupsTask.cancel(true);
				mOfferGroupsTask = null;
			}
			if (mOfferAdvertsTask != null) {
				mOfferAdvertsTask.cancel(true);
				mOfferAdvertsTask = null;
			}
			if (mOffer.getType() == 1 && !mPartners) {
				mOfferGroupsTask = new OfferGroupsTask();
				mOfferGroupsTask.execute();
			} else {
				mOfferAdvertsTask = new OfferAdvertsTask(mPartners);
				mOfferAdvertsTask.execute();
			}
			sNeedsReload = false;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Nulling the fields is what lets onResume tell a cancelled first load apart from one
		// still running.
		if (mOfferGroupsTask != null) {
			mOfferGroupsTask.cancel(true);
			mOfferGroupsTask = null;
		}
		if (mOfferAdvertsTask != null) {
			mOfferAdvertsTask.cancel(true);
			mOfferAdvertsTask = null;
		}
		getActivity().unregisterReceiver(updateReceiver);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The same condition as in the receiver, onResume and below picks the groups layout or the
		// adverts layout.
		View rootView = inflater.inflate(mOffer.getType() == 1 && !mPartners ? R.layout.fragment_offers_groups : R.layout.fragment_offers, container, false);

		mProgressBar = (ProgressBar) rootView.findViewById(R.id.loading);
		mTextView = (TextView) rootView.findViewById(R.id.empty);
		
		if (mOffer.getType() == 1 && !mPartners) {
			// set list view data
			mListView = (ListView) rootView.findViewById(R.id.list);
			// Each view gets an adapter of the current activity that keeps the items loaded so far.
			mOfferGroupsAdapter = new OfferGroupsAdapter(getActivity(), AdapterHelper.getItems(mOfferGroupsAdapter));
			mListView.setAdapter(mOfferGroupsAdapter);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
					// The list's item at the tapped position is the OfferGroup held by the
					// adapter.
					OfferGroup group = (OfferGroup) mListView.getItemAtPosition(i);
	
					FragmentManager fm = getActivity().getSupportFragmentManager();
					Fragment newFragment;
					// A non-negative id opens that group's items (id 0 is the root group, which
					// OffersItemsFragment treats as all items); a negative id opens this fragment
					// again in partners mode.
					if (group.getId() >= 0) {
						// start regular offers items fragment
						Bundle args = new Bundle();
						args.putInt("offerGroupId", group.getId());
						newFragment = new OffersItemsFragment();
						newFragment.setArguments(args);
					} else {
						// start partner offers page
						Bundle args = new Bundle();
						args.putBoolean("partners", true);
						args.putInt("partners-offer-id", mOffer.getId());
						newFragment = new OffersFragment();
						newFragment.setArguments(args);
					}
	
					// Added to the back stack so the back button returns to this list.
					fm.beginTransaction().replace(R.id.content_frame, newFragment).addToBackStack(null).commit();
				}
			});
		} else {
			// set grid view data
			mGridView = (GridView) rootView.findViewById(R.id.grid);
			// Each view gets an adapter of the current activity that keeps the items loaded so far.
			mOfferAdvertsAdapter = new OfferAdvertsAdapter(getActivity(), AdapterHelper.getItems(mOfferAdvertsAdapter));
			mGridView.setAdapter(mOfferAdvertsAdapter);
			mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
					// The offer image advert that the adverts task prepends also opens here, with
					// id -1.
					OfferAdvert advert = (OfferAdvert) mGridView.getItemAtPosition(i);
					Bundle args = new Bundle();
					args.putInt("advertId", advert.getId());
	
					FragmentManager fm = getActivity().getSupportFragmentManager();
					Fragment newFragment = new ImageFragment();
					newFragment.setArguments(args);
	
					fm.beginTransaction().replace(R.id.content_frame, newFragment).addToBackStack(null).commit();
				}
			});
		}

		// Only runs before the first result arrives; afterwards a recreated view shows the items
		// carried over in the adapter.
		if (!mLoaded) {
			if (mOffer.getType() == 1 && !mPartners) {
				mOfferGroupsTask = new OfferGroupsTask();
				mOfferGroupsTask.execute();
			} else {
				mOfferAdvertsTask = new OfferAdvertsTask(mPartners);
				mOfferAdvertsTask.execute();
			}
		}

		return rootView;
	}

	private class OfferGroupsTask extends AsyncTask<Void, Void, List<OfferGroup>> {
		protected void onPreExecute() {
			mProgressBar.setVisibility(View.VISIBLE);
			mTextView.setVisibility(View.GONE);
		}

		/**
		 * The root group (id 0) and partner group (id -1) get their counts here; every other group
		 * keeps the counts the database returned.
		 */
		protected List<OfferGroup> doInBackground(Void... nothing) {
			// load items
			DatabaseHelper db = DatabaseHelper.getInstance(getActivity());
			Offer offer = db.getActiveOffer();
			List<OfferGroup> groups = db.getAllOfferGroups();
			List<OfferAdvert> adverts = db.getAllOfferAdverts(offer.getId());
			
			int totalCount = 0;
			int totalUnseen = 0;
			// Only groups with positive ids are summed, so the root and partner groups are not
			// counted into the root; for example groups 0, 3, 5 and -1 with counts 4 and 6 for
			// groups 3 and 5 give the root a count of 10.
			for (int i = 0; i < groups.size(); i++) {
				if (groups.get(i).getId() > 0) {
					totalCount += groups.get(i).getOffersCount();
					totalUnseen += groups.get(i).getUnseen();
				}
			}
			
			for (int i = 0; i < groups.size(); i++) {
				OfferGroup group = groups.get(i);
				if (group.getId() == 0) {
					// root offers group - set the counts
					group.setOffersCount(totalCount);
					group.setUnseen(totalUnseen);
				} else if (group.getId() == -1) {
					// partner offers group - set the count
					group.setOffersCount(adverts.size());
					int unseen = db.getUnseenOffersAdvertsCount(offer.getId());
					group.setUnseen(unseen);
				}
			}
			
			return groups;
		}

		protected void onPostExecute(final List<OfferGroup> result) {
			super.onPostExecute(result);
			// Cleared first so a reload replaces the items instead of appending to them.
			mOfferGroupsAdapter.clear();

			// A null result clears the list but leaves the progress bar showing.
			if (result != null) {
				mProgressBar.setVisibility(View.GONE);
				if (result.isEmpty()) {
					mTextView.setVisibility(View.VISIBLE);
				} else {
					for (int i = 0; i < result.size(); i++) {
						mOfferGroupsAdapter.add(result.get(i));
					}
				}
			}
			mOfferGroupsAdapter.notifyDataSetChanged();
			mLoaded = true;
		}
	}

	/**
	 * Loads the active offer's adverts, with the offer's own image first when not in partners
	 * mode.
	 */
	private class OfferAdvertsTask extends AsyncTask<Void, Void, List<OfferAdvert>> {
		/**
		 * Fixed at construction and shadows the fragment's field of the same name.
		 */
		private boolean mPartners;
		
		OfferAdvertsTask(boolean partners) {
			mPartners = partners;
		}
		
		protected void onPreExecute() {
			mProgressBar.setVisibility(View.VISIBLE);
			mTextView.setVisibility(View.GONE);
		}

		protected List<OfferAdvert> doInBackground(Void... nothing) {
			// load items
			DatabaseHelper db = DatabaseHelper.getInstance(getActivity());
			Offer offer = db.getActiveOffer();
			List<OfferAdvert> adverts = db.getAllOfferAdverts(offer.getId());
			
			// Example: offer id 7 with two adverts outside partners mode yields three entries, a
			// synthetic advert with id -1 and type 3 built from the offer's link, image and seen
			// state, then the two adverts; an offer with id 0 gets no such entry.
			if (!mPartners && offer.getId() != 0) {
				// add offer image at the start
				OfferAdvert advert = new OfferAdvert();
				advert.setId(-1);
				advert.setType(3);
				advert.setHref(offer.getHref());
				advert.setImage(offer.getImage());
				advert.setSeen(offer.getSeen());
				adverts.add(0, advert);
			}
			
			return adverts;
		}

		protected void onPostExecute(final List<OfferAdvert> result) {
			super.onPostExecute(result);
			// Cleared first so a reload replaces the grid instead of appending; a null result
			// leaves the progress bar visible.
			mOfferAdvertsAdapter.clear();

			if (result != null) {
				mProgressBar.setVisibility(View.GONE);
				if (result.isEmpty()) {
					mTextView.setVisibility(View.VISIBLE);
				} else {
					for (int i = 0; i < result.size(); i++) {
						mOfferAdvertsAdapter.add(result.get(i));
					}
				}
			}
			mOfferAdvertsAdapter.notifyDataSetChanged();
			mLoaded = true;
		}
	}
}
