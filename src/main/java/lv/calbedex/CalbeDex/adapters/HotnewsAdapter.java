/*
 * Fills hot-news rows with a title, text, an optional link button, an unseen marker and an image
 * loaded through the shared Universal Image Loader instance. getView reuses inflated rows through
 * a ViewHolder kept in the view tag. When an item with seen 0 is drawn, an UpdateSeen task writes
 * a seen object to the database on a worker thread and then asks MainActivity to refresh its
 * hot-news unseen count. Because that step casts the context, the context given to the constructor
 * has to be a MainActivity.
 */
package lv.calbedex.CalbeDex.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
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

import lv.calbedex.CalbeDex.R;
import lv.calbedex.CalbeDex.activities.MainActivity;
import lv.calbedex.CalbeDex.helpers.DatabaseHelper;
import lv.calbedex.CalbeDex.models.HotnewsItem;

public class HotnewsAdapter extends ArrayAdapter<HotnewsItem>
{
	private LayoutInflater 			mLayoutInflater;
	/**
	 * Kept so that UpdateSeen can cast it to MainActivity once its database write has finished.
	 */
	private Context 				mContext;
	private ImageLoader 			mImageLoader;
	private DisplayImageOptions 	mDisplayImageOptions;
	
	public HotnewsAdapter(Context context, List<HotnewsItem> hot_news_list)
	{
		super(context, 0, hot_news_list);
		
		mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
		mImageLoader = ImageLoader.getInstance();
		
		// An empty image URI and a failed load both show hotnews_no_image, and loaded images are
		// cached in memory and on disk for later binds.
		mDisplayImageOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.hotnews_no_image)
				.showImageOnFail(R.drawable.hotnews_no_image)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
	}
	
	private class ViewHolder
	{
		TextView 		title;
		TextView 		text;
		Button 			button;
		TextView		seen;
		ProgressBar 	progress;
		ImageView 		image;
	}

	@Override
	@NonNull
	public View getView(int position, View convertView, @NonNull ViewGroup parent)
	{
		final ViewHolder holder;
		
		if (convertView == null)
		{
			convertView = mLayoutInflater.inflate(R.layout.hot_news_item, parent, false);
			holder = new ViewHolder();
			
			holder.title = (TextView) convertView.findViewById(R.id.item_title);
			holder.text = (TextView) convertView.findViewById(R.id.item_text);
			holder.seen =  (TextView) convertView.findViewById(R.id.item_seen);
			holder.image = (ImageView) convertView.findViewById(R.id.item_image);
			holder.progress = (ProgressBar) convertView.findViewById(R.id.item_progress);
			holder.button = (Button) convertView.findViewById(R.id.open_link);
			
			convertView.setTag(holder);
		}
		else
			holder = (ViewHolder) convertView.getTag();
		
		final HotnewsItem item = getItem(position);
		if (item != null)
		{
			holder.title.setText(item.getTitle());
				
			holder.text.setText(item.getText());
			
			final String href = item.getHref();
			
			// The link button shows only for a non-empty href. Its visibility is set on every bind
			// because rows are recycled.
			if (!href.equals(""))
				holder.button.setVisibility(View.VISIBLE);
			else
				holder.button.setVisibility(View.GONE);
			
			if (item.getSeen() == 0)
			{
				holder.seen.setVisibility(View.VISIBLE);
				
				// UpdateSeen's constructor marks the object built here with seen 1 before the
				// database write. The marker stays visible for this draw.
				new UpdateSeen(new HotnewsItem(item)).execute();
			}
			else
				holder.seen.setVisibility(View.GONE);
			
			// A new listener replaces the old one on every bind, so a recycled row opens the href
			// of the item it shows now.
			holder.button.setOnClickListener(new Button.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(href));
					
					getContext().startActivity(browserIntent);
				}
			});
			
			// The image view is hidden and the progress bar shown while loading. Each end state
			// (complete, failed, cancelled) hides the progress bar and shows the image view again,
			// which then holds the picture or, after a failure, the placeholder.
			mImageLoader.displayImage(item.getImage(), holder.image, mDisplayImageOptions, new ImageLoadingListener()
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

		return convertView;
	}
	
	/**
	 * Saves one item's seen flag on a worker thread, then refreshes the unseen count on the UI
	 * thread in onPostExecute.
	 */
	private class UpdateSeen extends AsyncTask<Void, Void, Void>
	{
		private HotnewsItem mItem;
		
		UpdateSeen(HotnewsItem item)
		{
			mItem = item;
			mItem.setSeen(1);
		}
		
		@Override
		protected Void doInBackground(Void... params)
		{
			DatabaseHelper db = DatabaseHelper.getInstance(getContext());
			
			db.updateHotnewsItem(mItem);

			return null;
		}
		
		@Override
		protected void onPostExecute(Void aVoid)
		{
			super.onPostExecute(aVoid);
			
			// This cast needs the adapter's context to be a MainActivity.
			MainActivity activity = (MainActivity) mContext;
			
			if (activity != null)
				activity.updateUnseenCount(MainActivity.FRAGMENT_HOT_NEWS);
		}
	}
}
