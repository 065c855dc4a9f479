/*
 * Binds stores to rows inflated from listview_stores_item, showing each store's name and address
 * and a marker that is visible only while the store's seen value is 0. Recycled rows carry their
 * TextViews in a ViewHolder tag.
 */
package lv.calbedex.CalbeDex.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import lv.calbedex.CalbeDex.R;
import lv.calbedex.CalbeDex.models.Store;

public class StoresAdapter extends ArrayAdapter<Store> {

	private LayoutInflater inflater;

	public StoresAdapter(Context context, List<Store> stores) {
		super(context, 0, stores);
		inflater = LayoutInflater.from(context);
	}

	@Override
	@NonNull
	public View getView(int position, View convertView, @NonNull ViewGroup parent) {
		ViewHolder holder;
		// Only a freshly inflated row needs its holder built, because a recycled row already has
		// one in its tag.
		if(convertView == null) {
			convertView  = inflater.inflate(R.layout.listview_stores_item, parent, false);
			holder = new ViewHolder();

			holder.store_name = (TextView) convertView.findViewById(R.id.store_name);
			holder.store_address = (TextView) convertView.findViewById(R.id.store_address);
			holder.seen = (TextView) convertView.findViewById(R.id.item_seen);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Store item = getItem(position);
		if (item != null) {
			holder.store_name.setText(item.getName());
			holder.store_address.setText(item.getAddress());

			// Visibility is set in both branches because a recycled row may still show the
			// previous store's marker.
			if (item.getSeen() == 0) {
				holder.seen.setVisibility(View.VISIBLE);
			} else {
				holder.seen.setVisibility(View.GONE);
			}
		}

		return convertView;
	}

	private class ViewHolder {
		TextView store_name;
		TextView store_address;
		TextView seen;
	}
}
