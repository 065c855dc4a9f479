/*
 * Shows every stored notification in a list and lets the user delete several at once. A
 * NotificationsTask reads all notifications from the database in the background and replaces the
 * adapter's contents. mLoaded, mTask and the retained instance make that first load happen once
 * per fragment, starting it again if a pause interrupts it. The NOTIFICATION_RECEIVED broadcast
 * forces a reload while the fragment is resumed. A long press switches the list to multiple choice
 * and starts an action mode whose delete action removes the checked rows from the adapter and
 * their ids from the database.
 */
package lv.calbedex.CalbeDex.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

import lv.calbedex.CalbeDex.CalbeDex;
import lv.calbedex.CalbeDex.R;
import lv.calbedex.CalbeDex.activities.MainActivity;
import lv.calbedex.CalbeDex.adapters.NotificationsAdapter;
import lv.calbedex.CalbeDex.helpers.AdapterHelper;
import lv.calbedex.CalbeDex.helpers.DatabaseHelper;
import lv.calbedex.CalbeDex.models.Notification;

public class NotificationsFragment extends Fragment {

    public static final String NOTIFICATION_RECEIVED = "lv.calbedex.CalbeDex.intent.action.NOTIFICATION_RECEIVED";

    // Views
    private ProgressBar mProgressBar;
    private TextView mTextView;

    // Variables
    private NotificationsAdapter mAdapter;
    private NotificationsTask mTask;
    private boolean mLoaded;
    private ActionMode mActionMode;

    // Receiver
    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            abortBroadcast();
            // Cancel any running task and reload the notifications
            if (mTask != null) {
                mTask.cancel(true);
            }
            mTask = new NotificationsTask();
            mTask.execute();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining keeps the adapter's items and mLoaded across recreation, so a new view reuses
        // loaded data instead of querying again.
        setRetainInstance(true);

        mAdapter = new NotificationsAdapter(getActivity(), new ArrayList<Notification>());
        mLoaded = false;

        // Drop the notification id passed with the launching intent
        int id = getActivity().getIntent().getIntExtra("notification-id", -1);
        if (id != -1) {
            getActivity().getIntent().removeExtra("notification-id");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Tell the main activity to update the title
        ((MainActivity) getActivity()).updateTitle(getString(R.string.navigation_notifications));

        // Register to receive actions
        IntentFilter filter = new IntentFilter(NOTIFICATION_RECEIVED);
        getActivity().registerReceiver(notificationReceiver, filter);

        // Send screen name to analytics tracker
        CalbeDex application = (CalbeDex) getActivity().getApplication();
        if(!application.getIsDevelopmentVersion()) {
            Tracker tracker = application.getTracker();
            tracker.setScreenName(getString(R.string.navigation_notifications));
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        // A load that onPause cancelled before its result arrived starts again.
        if (!mLoaded && mTask == null) {
            mTask = new NotificationsTask();
            mTask.execute();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancel task if not finished yet
        if (mTask != null) {
            // A load cancelled here leaves mLoaded false, so the next onResume starts it again.
            mTask.cancel(true);
            mTask = null;
        } else if (mAdapter.getCount() == 0) {
            // Runs only when no task reference is held and the list is empty. After a completed
            // load mTask still points to the finished task, so the first pause after loading takes
            // the branch above, where cancel on a finished task has no effect.
            mTextView.setVisibility(View.VISIBLE);
        }

        // Finishing the action mode runs onDestroyActionMode, which clears the checks and also
        // nulls mActionMode.
        if (mActionMode != null) {
            mActionMode.finish();
            mActionMode = null;
        }

        // Unregister receiver
        getActivity().unregisterReceiver(notificationReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_notifications, container, false);

        // Set listeners and adapters on views
        final ListView listView = (ListView) rootView.findViewById(R.id.list);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.loading);
        mTextView = (TextView) rootView.findViewById(R.id.empty);
        // Each view gets an adapter of the current activity that keeps the items loaded so far.
        mAdapter = new NotificationsAdapter(getActivity(), AdapterHelper.getItems(mAdapter));
        listView.setAdapter(mAdapter);

        // List view options
        listView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // During the action mode the list is in multiple choice, so a tap toggles the
                // row's check, and invalidate reruns onPrepareActionMode to update the count in
                // the title.
                if (mActionMode != null) {
                    mActionMode.invalidate();
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press while an action mode is active starts nothing new.
                if (mActionMode != null) {
                    return false;
                } else {
                    // Set selected item as checked
                    listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
                    listView.setItemChecked(position, true);

                    // Start Multi-Choice Action Mode
                    mActionMode = (((AppCompatActivity) getActivity()).startSupportActionMode(new ActionMode.Callback() {

                        @Override
                        public boolean onCreateActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
                            MenuInflater inflater = mode.getMenuInflater();
                            inflater.inflate(R.menu.notifications, menu);
                            return true;
                        }

                        @Override
                        public boolean onPrepareActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
                            // The count reaches 0 when the user unchecks the last row by tapping
                            // it; finishing the mode then resets the list.
                            int count = listView.getCheckedItemCount();
                            mode.setTitle(getString(R.string.notifications_selected) + " " + count);

                            // Leave the action mode if nothing is selected
                            if (count == 0) {
                                mode.finish();
                            }

                            return true;
                        }

                        @Override
                        public boolean onActionItemClicked(android.support.v7.view.ActionMode mode, MenuItem item) {
                            if (item.getItemId() == R.id.delete) {
                                SparseBooleanArray listSelection = listView.getCheckedItemPositions();
                                List<Integer> ids = new ArrayList<>();

                                // Checked positions are walked from last to first so that each
                                // removal leaves the lower positions unchanged. With rows 1 and 3
                                // checked, row 3 goes first and row 1 still names the right item;
                                // in ascending order, removing row 1 would shift the old row 4
                                // into position 3 and delete it instead.
                                for(int i = (listSelection.size() - 1); i >= 0; i--) {
                                    if (listSelection.valueAt(i)) {
                                        int pos = listSelection.keyAt(i);

                                        // Get notification from adapter and store id for deletion from database
                                        Notification notification = mAdapter.getItem(pos);
                                        if (notification != null) {
                                            mAdapter.remove(notification);
                                            ids.add(notification.getId());
                                        }
                                    }
                                }

                                // Delete notifications
                                DatabaseHelper.getInstance(getContext()).deleteNotifications(ids);

                                // Update view
                                mAdapter.notifyDataSetChanged();
                                Toast.makeText(getContext(), getString(R.string.notifications_deleted), Toast.LENGTH_SHORT).show();

                                // Leave the action mode
                                mode.finish();
                                return true;
                            }
                            return false;
                        }

                        @Override
                        public void onDestroyActionMode(android.support.v7.view.ActionMode mode) {
                            listView.clearChoices();
                            // Each visible row is also unchecked directly; the cast requires every
                            // row view to implement Checkable.
                            for (int i = 0; i < listView.getChildCount(); i++) {
                                ((Checkable) listView.getChildAt(i)).setChecked(false);
                            }
                            listView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
                            // Clearing mActionMode lets the next long press start a new mode.
                            mActionMode = null;
                        }

                    }));

                    return true;
                }
            }
        });

        // And finally start the task if we aren't loaded yet
        if (!mLoaded) {
            // Loads once per fragment instance (onResume restarts a load a pause cancelled); later
            // reloads come only from the broadcast receiver.
            mTask = new NotificationsTask();
            mTask.execute();
        }

        return rootView;
    }

    /**
     * Loads all notifications off the main thread and replaces the adapter's contents.
     * onCreateView, onResume and the broadcast receiver each start it as a new instance, since an
     * AsyncTask can run only once.
     */
    private class NotificationsTask extends AsyncTask<Void, Void, List<Notification>> {
        @Override
        protected void onPreExecute() {
            mProgressBar.setVisibility(View.VISIBLE);
            mTextView.setVisibility(View.GONE);
        }
        @Override
        protected List<Notification> doInBackground(Void... voids) {
            // Get all the notifications
            DatabaseHelper db = DatabaseHelper.getInstance(getActivity());
            List<Notification> notifications = db.getAllNotifications();

            return notifications;
        }
        @Override
        protected void onPostExecute(final List<Notification> notifications) {
            super.onPostExecute(notifications);

            // Clear existing data in adapter
            mAdapter.clear();

            // mLoaded is set below even when the result is null; from then on only the broadcast
            // receiver reloads the list.
            if (notifications != null) {
                mProgressBar.setVisibility(View.GONE);
                if (notifications.isEmpty()) {
                    mTextView.setVisibility(View.VISIBLE);
                } else {
                    for (int i = 0; i < notifications.size(); i++) {
                        mAdapter.add(notifications.get(i));
                    }
                }
            }

            // Notify the adapter of changes
            mAdapter.notifyDataSetChanged();

            // Set loaded state
            mLoaded = true;
        }
    }
}
