/*
 * Binds a list of SOS items to rows inflated from sos_item, showing each item's name, text and
 * phone, plus a marker while the item is unseen. Rows are recycled through a ViewHolder kept in
 * the view's tag, so each inflated row looks up its TextViews only once. Binding an unseen item
 * also starts an UpdateSeen task. That task writes an instance marked as seen to the database off
 * the main thread, then asks the hosting MainActivity to refresh its SOS unseen count.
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
import lv.calbedex.CalbeDex.models.SosItem;

public class SosAdapter extends ArrayAdapter<SosItem> {

	private LayoutInflater mLayoutInflater;

	private Context mContext;

	public SosAdapter(Context context, List<SosItem> soses) {
		super(context, 0, soses);
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Kept as the host context, which UpdateSeen later casts to MainActivity.
		mContext = context;
	}

	@Override
	@NonNull
	public View getView(int position, View convertView, @NonNull ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView  = mLayoutInflater.inflate(R.layout.sos_item, parent, false);
			holder = new ViewHolder();

			holder.title = (TextView) convertView.findViewById(R.id.item_title);
			holder.description = (TextView) convertView.findViewById(R.id.item_description);
			holder.phone = (TextView) convertView.findViewById(R.id.item_phone);
			holder.seen = (TextView) convertView.findViewById(R.id.item_seen);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		SosItem item = getItem(position);
		if (item != null) {
			holder.title.setText(item.getName());

			holder.description.setText(item.getText());
			// An empty text hides the whole description view. Visibility is set on every bind of a
			// non-null item, so a recycled row never keeps the previous item's state.
			holder.description.setVisibility(!item.getText().equals("") ? View.VISIBLE : View.GONE);

			holder.phone.setText(item.getPhone());

			if (item.getSeen() == 0) {
				holder.seen.setVisibility(View.VISIBLE);
				// The task gets a new SosItem built from this one and marks that instance, not
				// this adapter's item, as seen.
				new UpdateSeen(new SosItem(item)).execute();
			} else {
				holder.seen.setVisibility(View.GONE);
			}
		}

		return convertView;
	}

	private class ViewHolder {
		TextView title;
		TextView description;
		TextView phone;
		TextView seen;
	}

	private class UpdateSeen extends AsyncTask<Void, Void, Void> {

		private SosItem mItem;

		UpdateSeen(SosItem item) {
			mItem = item;
			// Set in the constructor, on the main thread, before doInBackground reads the item for
			// the database write.
			mItem.setSeen(1);
		}

		@Override
		protected Void doInBackground(Void... params) {
			DatabaseHelper.getInstance(getContext()).updateSosItem(mItem);
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			MainActivity activity = (MainActivity) mContext;
			// The context is the one given to the adapter, and the cast requires it to be a
			// MainActivity.
			if (activity != null) {
				activity.updateUnseenCount(MainActivity.FRAGMENT_SOS);
			}
		}
	}
}
