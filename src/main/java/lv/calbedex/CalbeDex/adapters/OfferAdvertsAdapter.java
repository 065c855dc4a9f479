/*
 * Binds offer adverts into list rows. Each row shows an image with a progress bar and a failure
 * message, plus a badge for adverts not yet seen. Rows are recycled through a ViewHolder kept in
 * the view tag. Binding an unseen advert starts an UpdateSeen task, which writes the seen flag to
 * the database off the main thread. When the write is done, the task flags the offers fragment for
 * reload and asks the activity to refresh its unseen count.
 */
package lv.calbedex.CalbeDex.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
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
import lv.calbedex.CalbeDex.activities.MainActivity;
import lv.calbedex.CalbeDex.fragments.OffersFragment;
import lv.calbedex.CalbeDex.helpers.DatabaseHelper;
import lv.calbedex.CalbeDex.models.Offer;
import lv.calbedex.CalbeDex.models.OfferAdvert;

public class OfferAdvertsAdapter extends ArrayAdapter<OfferAdvert> {
	private LayoutInflater mLayoutInflater;
	private MainActivity mActivity;
	private ImageLoader mImageLoader;
	private DisplayImageOptions mDisplayImageOptions;

	public OfferAdvertsAdapter(Context context, List<OfferAdvert> adverts) {
		super(context, 0, adverts);
		// The context must be a MainActivity, or this cast fails. UpdateSeen later uses it both as
		// the database context and to refresh the unseen count.
		mActivity = (MainActivity) context;
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mImageLoader = ImageLoader.getInstance();
		// Loaded images are kept in memory and on disk, so scrolling back to a row can reuse them
		// instead of fetching the URI again.
		mDisplayImageOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
	}

	@Override
	@NonNull
	public View getView(int position, View convertView, @NonNull ViewGroup parent) {
		final ViewHolder holder;
		// A null convertView means no recycled row is available, so a new row is inflated and its
		// views are looked up once and stored in the tag. Recycled rows reuse that holder.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.offer_advert, parent, false);
			holder.message = (TextView) convertView.findViewById(R.id.message);
			holder.progress = (ProgressBar) convertView.findViewById(R.id.progress);
			holder.image = (ImageView) convertView.findViewById(R.id.advert_image);
			holder.image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			holder.seen = (TextView) convertView.findViewById(R.id.item_seen);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		OfferAdvert advert = getItem(position);
		if (advert != null) {
			// Any seen value other than 1 counts as unseen and shows the badge. The task receives
			// a new OfferAdvert built from this item, not the list item itself.
			if (advert.getSeen() != 1) {
				holder.seen.setVisibility(View.VISIBLE);
				new UpdateSeen(new OfferAdvert(advert)).execute();
			} else
				holder.seen.setVisibility(View.GONE);
			mImageLoader.displayImage(advert.getImage(), holder.image, mDisplayImageOptions, new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					// The image stays hidden while loading and is shown again only on completion. A
					// failure message left by a recycled row is hidden.
					holder.progress.setVisibility(View.VISIBLE);
					view.setVisibility(View.GONE);
					holder.message.setVisibility(View.GONE);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					holder.progress.setVisibility(View.GONE);
					view.setVisibility(View.GONE);
					holder.message.setVisibility(View.VISIBLE);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					holder.progress.setVisibility(View.GONE);
					view.setVisibility(View.VISIBLE);
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					holder.progress.setVisibility(View.GONE);
				}
			});
		}
		return convertView;
	}

	private class ViewHolder {
		TextView message;
		ProgressBar progress;
		ImageView image;
		TextView seen;
	}

	/**
	 * Writes the seen flag in the background, then notifies the rest of the screen on the main
	 * thread.
	 */
	private class UpdateSeen extends AsyncTask<Void, Void, Void> {
		private OfferAdvert mAdvert;

		UpdateSeen(OfferAdvert advert) {
			mAdvert = advert;
		}

		@Override
		protected Void doInBackground(Void... params) {
			DatabaseHelper db = DatabaseHelper.getInstance(mActivity);
			// For an id of -1, the active offer is loaded from the database and marked seen
			// instead of the advert.
			if(mAdvert.getId() == -1) {
				Offer offer = db.getActiveOffer();
				offer.setSeen(1);
				db.updateOffer(offer);
			}
			else {
				mAdvert.setSeen(1);
				db.updateOfferAdvert(mAdvert);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			OffersFragment.sNeedsReload = true;
			mActivity.updateUnseenCount(MainActivity.FRAGMENT_OFFERS);
		}
	}
}
