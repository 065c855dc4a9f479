/*
 * Binds each City to a reusable row that shows its name, its store total and an unseen marker. A
 * row is inflated only when no recycled view is given, and its three text views are cached in a
 * ViewHolder stored as the view's tag, so later binds skip the lookups.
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
import lv.calbedex.CalbeDex.models.City;

public class CitiesAdapter extends ArrayAdapter<City>
{
	private LayoutInflater inflater;

	public CitiesAdapter(Context context, List<City> objects)
	{
		super(context, 0, objects);

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	private class ViewHolder
	{
		TextView	city_name;
		TextView	stores_count;
		TextView	stores_unseen;
	}

	@Override
	@NonNull
	public View getView(int position, View convertView, @NonNull ViewGroup parent)
	{
		ViewHolder holder;

		if (convertView == null)
		{
			holder = new ViewHolder();

			convertView = inflater.inflate(R.layout.listview_cities_item, parent, false);
			holder.city_name = (TextView)convertView.findViewById(R.id.city_name);
			holder.stores_count = (TextView)convertView.findViewById(R.id.stores_count);
			holder.stores_unseen = (TextView)convertView.findViewById(R.id.item_seen);

			convertView.setTag(holder);
		}
		else
			holder = (ViewHolder)convertView.getTag();

		City city = getItem(position);
		if (city != null)
		{
			holder.city_name.setText(city.getName());

			int total = city.getStoresTotal();
			String count_text = total + "";

			holder.stores_count.setText(count_text);

			int unseen = city.getStoresUnseen();
			
			// Visibility is set in both branches because a recycled row may still show the marker
			// left by the city it displayed before.
			if (unseen != 0)
			{
				holder.stores_unseen.setVisibility(View.VISIBLE);
				
				// When every store is unseen (or there is only one store) the marker reads
				// common_new, otherwise the unseen count with a plus sign: total 3 and unseen 3
				// gives common_new, while total 5 and unseen 2 gives "+2".
				if (total == 1 || total == unseen)
					holder.stores_unseen.setText(R.string.common_new);
				else
				{
					String unseen_text = "+" + unseen;
					holder.stores_unseen.setText(unseen_text);
				}
			}
			else
				holder.stores_unseen.setVisibility(View.GONE);
		}

		return convertView;
	}
}
