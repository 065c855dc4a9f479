/*
 * Binds offer groups into list rows. Each row shows the group name, its offer count, an optional
 * note, a "+N" badge for unseen offers and an image with a progress bar. Rows are recycled through
 * a ViewHolder kept in the view tag. Images come from Universal Image Loader and are cached in
 * memory and on disk, with a fallback drawable when the URI is empty or loading fails.
 */
package lv.calbedex.CalbeDex.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

import lv.calbedex.CalbeDex.R;
import lv.calbedex.CalbeDex.models.OfferGroup;

public class OfferGroupsAdapter extends ArrayAdapter<OfferGroup> {
	private LayoutInflater mLayoutInflater;
	private ImageLoader mImageLoader;
	private DisplayImageOptions mDisplayImageOptions;

	public OfferGroupsAdapter(Context context, List<OfferGroup> groups) {
		super(context, 0, groups);
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mImageLoader = ImageLoader.getInstance();
		// Because the fallback drawable fills the image on an empty URI or a failure, the failure
		// callback below shows the image view rather than hiding it.
		mDisplayImageOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.offers_no_photo)
				.showImageOnFail(R.drawable.offers_no_photo)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
	}

	@Override
	@NonNull
	public View getView(int position, View convertView, @NonNull ViewGroup parent) {
		final ViewHolder holder;
		// Views are looked up only when a row is first inflated; recycled rows take the holder
		// from their tag.
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.listview_offer_groups_item, parent, false);
			holder = new ViewHolder();
			holder.offer_name = (TextView) convertView.findViewById(R.id.offer_name);
			holder.offer_item_count = (TextView) convertView.findViewById(R.id.offer_item_count);
			holder.offer_info = (TextView) convertView.findViewById(R.id.offer_info);
			holder.seen = (TextView) convertView.findViewById(R.id.item_seen);
			holder.image = (ImageView) convertView.findViewById(R.id.offer_image);
			holder.progress = (ProgressBar) convertView.findViewById(R.id.progress);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		OfferGroup group = getItem(position);
		if (group != null) {
			// Only the group with id 0 shows the offers_except note. Every other row hides it,
			// which also clears a note left behind by a recycled row.
			if (group.getId() == 0) {
				holder.offer_info.setText(R.string.offers_except);
				holder.offer_info.setVisibility(View.VISIBLE);
			}
			else
				holder.offer_info.setVisibility(View.GONE);

			holder.offer_name.setText(group.getName());
			// The count line is the offers_count string, a space and the number, so with 5 offers
			// the text ends in " 5".
			holder.offer_item_count.setText(getContext().getString(R.string.offers_count) + " "
					+ group.getOffersCount());

			int unseen = group.getUnseen();
			// A zero count hides the badge; any other value is shown with a plus sign, so 3
			// becomes "+3".
			if (unseen != 0) {
				String unseen_text = "+" + unseen;
				holder.seen.setVisibility(View.VISIBLE);
				holder.seen.setText(unseen_text);
			} else
				holder.seen.setVisibility(View.GONE);

			String image = group.getImage();

			mImageLoader.displayImage(image, holder.image, mDisplayImageOptions, new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					// INVISIBLE rather than GONE keeps the image's space in the row while the
					// spinner shows.
					view.setVisibility(View.INVISIBLE);
					holder.progress.setVisibility(View.VISIBLE);
				}

				// Failure, completion and cancellation all end with the spinner hidden and the
				// image visible.
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					holder.progress.setVisibility(View.GONE);
					view.setVisibility(View.VISIBLE);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					holder.progress.setVisibility(View.GONE);
					view.setVisibility(View.VISIBLE);
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					holder.progress.setVisibility(View.GONE);
					view.setVisibility(View.VISIBLE);
				}
			});
		}
		return convertView;
	}

	private class ViewHolder {
		TextView offer_name;
		TextView offer_item_count;
		TextView offer_info;
		TextView seen;
		ImageView image;
		ProgressBar progress;
	}
}
