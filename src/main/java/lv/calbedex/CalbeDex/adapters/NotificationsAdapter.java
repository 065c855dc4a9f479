/*
 * Fills one list row per Notification and writes back the first viewing of unseen ones. getView
 * inflates a row or reuses a recycled one, whose TextViews are cached in a ViewHolder kept in the
 * row's tag. For an item with seen 0 it shows the marker, sets seen to 1 on the list's own object
 * and starts UpdateSeen. That task writes the row on a background thread, then on the UI thread
 * asks the activity to recount unseen notifications.
 */
package lv.calbedex.CalbeDex.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import lv.calbedex.CalbeDex.R;
import lv.calbedex.CalbeDex.activities.MainActivity;
import lv.calbedex.CalbeDex.helpers.DatabaseHelper;
import lv.calbedex.CalbeDex.models.Notification;

/**
 * Binds stored notifications to Checkable rows and, the first time an unseen one is shown, has its
 * stored record marked as seen.
 */
public class NotificationsAdapter extends ArrayAdapter<Notification> {

	private LayoutInflater mLayoutInflater;

	private Context mContext;

	public NotificationsAdapter(Context context, List<Notification> notifications) {
		super(context, 0, notifications);
		// The inflater is looked up once here and reused for every new row.
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Kept so the background task can reach the activity once the write has finished.
		mContext = context;
	}

	@Override
	@NonNull
	public View getView(int position, View convertView, @NonNull ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means the list has no recycled row, so the views are looked up once
		// and cached. A recycled row already carries its holder in its tag.
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.listview_notifications_item, parent, false);
			holder = new ViewHolder();

			holder.title = (TextView) convertView.findViewById(R.id.item_title);
			holder.date = (TextView) convertView.findViewById(R.id.item_date);
			holder.text = (TextView) convertView.findViewById(R.id.item_text);
			holder.seen = (TextView) convertView.findViewById(R.id.item_seen);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Notification item = getItem(position);
		if (item != null) {
			holder.title.setText(item.getTitle());
			// Date and time are stored as two strings and shown joined by one space.
			String date_text = item.getDate() + " " + item.getTime();
			holder.date.setText(date_text);
			holder.text.setText(item.getText());

			// The marker shows only on the bind that finds seen 0; after setSeen(1) any later bind
			// of the same item takes the else branch and hides it.
			if (item.getSeen() == 0) {
				holder.seen.setVisibility(View.VISIBLE);
				// The list's own item is marked too, so a rebind does not start the task again.
				item.setSeen(1);
				// The task writes every column of this item by its id, not just seen, so the
				// stored title, text, date and time are replaced by this object's values.
				new UpdateSeen(item).execute();
			} else {
				holder.seen.setVisibility(View.GONE);
			}
		}

		return convertView;
	}

	/**
	 * Caches the row's four TextViews so a recycled row skips findViewById.
	 */
	private class ViewHolder {
		TextView title;
		TextView date;
		TextView text;
		TextView seen;
	}

	private class UpdateSeen extends AsyncTask<Void, Void, Void> {

		private Notification mItem;

		UpdateSeen(Notification item) {
			mItem = item;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The helper is a singleton on the application context, so using it from this
			// background thread does not hold the adapter's context.
			DatabaseHelper.getInstance(getContext()).updateNotification(mItem);
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			// The context given to this adapter must be a MainActivity, or this cast throws.
			MainActivity activity = (MainActivity) mContext;
			// This is false only when the adapter was built with a null context.
			if (activity != null) {
				activity.updateUnseenCount(MainActivity.FRAGMENT_NOTIFICATIONS);
			}
		}
	}
}
