/*
 * Binds each Store to a row showing its name, address, today's working time, a locale-formatted
 * distance, its manager and a photo, with buttons that dial, email or open a map for that store.
 * Rows are reused through a ViewHolder kept in the view tag, and the holder also records the
 * position it is currently bound to. The button listeners read that position at click time, so a
 * click acts on the store the row shows now. Photos load through the shared Universal Image
 * Loader, with a progress bar shown while a load is pending.
 */
package lv.calbedex.CalbeDex.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;
import java.util.Locale;

import lv.calbedex.CalbeDex.R;
import lv.calbedex.CalbeDex.models.Store;

public class NearestDinoAdapter extends ArrayAdapter<Store>
{
	private LayoutInflater inflater;
	private ImageLoader mImageLoader;
	private DisplayImageOptions mDisplayImageOptions;

	public NearestDinoAdapter(Context context, List<Store> objects)
	{
		super(context, 0, objects);

		inflater = LayoutInflater.from(context);

		mImageLoader = ImageLoader.getInstance();

		mDisplayImageOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.stores_no_photo)
				.showImageOnFail(R.drawable.stores_no_photo)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
	}

	private class ViewHolder
	{
		TextView	name;
		TextView	address;
		TextView	working_time;
		TextView 	distance;
		ImageView	image;
		ProgressBar progress;
		Button 		stores_phone;
		TextView	manager;
		Button 		stores_email;
		Button 		stores_navigation;
		/**
		 * Position of the store this row currently displays. It is updated on each bind and read
		 * by the click listeners.
		 */
		int position;
	}

	@Override
	@NonNull
	public View getView(int position, View convertView, @NonNull ViewGroup parent)
	{
		final ViewHolder holder;
		
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.listview_nearest_dino_item, parent, false);
			holder = new ViewHolder();

			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.address = (TextView) convertView.findViewById(R.id.address);
			holder.working_time = (TextView) convertView.findViewById(R.id.working_time);
			holder.distance = (TextView) convertView.findViewById(R.id.distance);
			holder.stores_phone = (Button) convertView.findViewById(R.id.stores_phone);
			holder.stores_email = (Button) convertView.findViewById(R.id.stores_email);
			holder.stores_navigation = (Button) convertView.findViewById(R.id.stores_navigation);
			holder.manager = (TextView) convertView.findViewById(R.id.manager);
			holder.image = (ImageView) convertView.findViewById(R.id.stores_image);
			holder.progress = (ProgressBar) convertView.findViewById(R.id.progress);

			convertView.setTag(holder);
		}
		else
			holder = (ViewHolder) convertView.getTag();

		final Store store = getItem(position);
		if (store != null)
		{
			holder.position = position;

			holder.name.setText(store.getName());
			holder.address.setText(store.getAddress());

			holder.working_time.setText(store.getWorkingTimeToday(getContext()));
			
			Locale locale;

			// Android N and later give a locale list whose first entry is the primary locale,
			// while older versions have only the single locale field.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				locale = getContext().getResources().getConfiguration().getLocales().get(0);
			else
				locale = getContext().getResources().getConfiguration().locale;

			// Two decimals in the chosen locale: 1.234 becomes "1.23 km", or "1,23 km" in a locale
			// that uses a decimal comma.
			holder.distance.setText(String.format(locale, "%.2f km", store.getDistance()));

			holder.stores_phone.setTextSize(11);
			holder.stores_phone.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Looks the store up again through holder.position rather than using the store
					// captured at bind time, because the row may have been bound to another
					// position since then.
					final Store store = getItem(holder.position);

					if (store != null)
					{
						Intent intent = new Intent(Intent.ACTION_DIAL);
						// ACTION_DIAL opens the dialer with the number filled in and does not
						// place the call.
						intent.setData(Uri.parse("tel:" + store.getPhone()));

						getContext().startActivity(intent);
					}
				}
			});

			holder.stores_email.setTextSize(11);
			holder.stores_email.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					final Store store = getItem(holder.position);

					if (store != null)
					{
						// Uri.fromParts builds the mailto URI and encodes the address as part of
						// it.
						Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", store.getEmail(), null));

						getContext().startActivity(emailIntent);
					}
				}
			});

			holder.stores_navigation.setTextSize(11);
			holder.stores_navigation.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					final Store store = getItem(holder.position);

					if (store != null)
					{
						// A geo URI with a 0,0 center, queried by coordinates plus an encoded
						// label: latitude 56.5, longitude 24.1 and name "Main St" give
						// geo:0,0?q=56.5,24.1(Main%20St).
						String uri = "geo:0,0?q=" + Double.toString(store.getLatitude()) + "," + Double.toString(store.getLongitude()) + "(" + Uri.encode(store.getName()) + ")";
						Intent navigationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
						navigationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

						getContext().startActivity(navigationIntent);
					}
				}
			});

			holder.manager.setText(store.getManager());

			updateImage(holder, position);
		}

		return convertView;
	}

	/**
	 * Loads the store's image into the holder's view. The image view is hidden and the progress
	 * bar shown until the load completes, fails or is cancelled, and each of those ends hides the
	 * progress bar again. An empty URI or a failed load shows stores_no_photo, and loaded images
	 * are cached in memory and on disk.
	 */
	private void updateImage(final ViewHolder holder, final int position)
	{
		Store store = getItem(position);

		if (store != null)
		{
			mImageLoader.displayImage(store.getImage(), holder.image, mDisplayImageOptions, new ImageLoadingListener()
			{
				@Override
				public void onLoadingStarted(String imageUri, View view)
				{
					view.setVisibility(View.INVISIBLE);
					holder.progress.setVisibility(View.VISIBLE);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason)
				{
					holder.progress.setVisibility(View.GONE);

					view.setVisibility(View.VISIBLE);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
				{
					holder.progress.setVisibility(View.GONE);

					view.setVisibility(View.VISIBLE);
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view)
				{
					holder.progress.setVisibility(View.GONE);

					view.setVisibility(View.VISIBLE);
				}
			});
		}
	}
}
