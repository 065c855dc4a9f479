/*
 * Supplies the navigation list with two kinds of row: a header for the item whose fragment is
 * FRAGMENT_PROFILE, and plain entries for all other items. The header reads login state, image,
 * names and email from the MyDinoPreferences singleton and shows a guest label when not logged in.
 * Plain entries show an icon, a title and a count, and the row at activeItem is drawn in bold.
 * getItemViewType and getViewTypeCount make the list pass back only recycled views of the matching
 * layout, which keeps the holder casts in getView valid.
 */
package lv.calbedex.CalbeDex.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

import lv.calbedex.CalbeDex.R;
import lv.calbedex.CalbeDex.activities.MainActivity;
import lv.calbedex.CalbeDex.models.NavigationItem;
import lv.calbedex.CalbeDex.preferences.MyDinoPreferences;

public class NavigationAdapter extends ArrayAdapter<NavigationItem>
{
	private LayoutInflater 			inflater;
	private ImageLoader 			mImageLoader;
	private DisplayImageOptions 	mDisplayImageOptions;

	/**
	 * Position of the row drawn in bold. It starts at 0 and is changed only through setActiveItem.
	 */
	private int activeItem  = 0;

	public NavigationAdapter(Context context, List<NavigationItem> objects)
	{
		super(context, 0, objects);

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mImageLoader = ImageLoader.getInstance();

		// Used only for the header's remote profile image. An empty URI or a failed load falls
		// back to profile_image, and the displayer rounds the corners with radius 6, the same
		// radius used for the local fallback in getView.
		mDisplayImageOptions = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.profile_image)
			.showImageOnFail(R.drawable.profile_image)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.displayer(new RoundedBitmapDisplayer(6))
			.build();
	}

	@Override
	public int getItemViewType(int position)
	{
		NavigationItem item = getItem(position);

		// An item whose getFragment() is FRAGMENT_PROFILE is drawn as the header (type 1).
		// Everything else, including a null item, is a plain entry (type 0).
		if (item == null || item.getFragment() != MainActivity.FRAGMENT_PROFILE)
			return 0;

		return 1;
	}

	@Override
	public int getViewTypeCount()
	{
		// Must match the number of distinct values getItemViewType returns (0 and 1) so that the
		// list keeps a separate recycle pool for each layout.
		return 2;
	}

	private class ViewHolderHeader
	{
		ImageView 	image;
		TextView 	name;
		TextView 	email;
	}

	private class ViewHolderItem
	{
		ImageView 	imageView;
		TextView 	titleView;
		TextView 	countView;
	}

	@Override
	@NonNull
	public View getView(int position, View convertView, @NonNull ViewGroup parent)
	{
		ViewHolderItem itemHolder;
		ViewHolderHeader headerHolder;

		NavigationItem item = getItem(position);

		switch (getItemViewType(position))
		{
			case 0:
			{
				itemHolder = new ViewHolderItem();

				if (convertView == null)
				{
					convertView = inflater.inflate(R.layout.listview_navigation_item, parent, false);

					itemHolder.imageView = (ImageView)convertView.findViewById(R.id.item_icon);
					itemHolder.titleView = (TextView)convertView.findViewById(R.id.item_text2);
					itemHolder.countView = (TextView)convertView.findViewById(R.id.item_text3);

					convertView.setTag(itemHolder);
				}
				else
					itemHolder = (ViewHolderItem)convertView.getTag();

				if (item != null)
				{
					int count = item.getCount();

					String count_text = count + "";

					itemHolder.imageView.setImageResource(item.getIcon());
					itemHolder.titleView.setText(item.getTitle());
					// A row is bold only when its position equals activeItem. The typeface is set
					// on every bind so a recycled row does not keep the bold from a previous
					// position.
					itemHolder.titleView.setTypeface(null, (activeItem == position) ? Typeface.BOLD : Typeface.NORMAL);
					itemHolder.countView.setText(count_text);
					// A count of 0 is hidden with INVISIBLE rather than GONE, so the badge keeps
					// its space in the layout.
					itemHolder.countView.setVisibility(count != 0 ? View.VISIBLE : View.INVISIBLE);
					itemHolder.countView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
				}
			}
			break;

			case 1:
			{
				headerHolder = new ViewHolderHeader();

				if (convertView == null)
				{
					convertView = inflater.inflate(R.layout.navigation_header, parent, false);

					headerHolder.image = (ImageView)convertView.findViewById(R.id.user_image);
					headerHolder.name = (TextView)convertView.findViewById(R.id.name);
					headerHolder.email = (TextView)convertView.findViewById(R.id.email);

					convertView.setTag(headerHolder);
				}
				else
					headerHolder = (ViewHolderHeader)convertView.getTag();

				boolean isLoggedIn = MyDinoPreferences.getInstance().getIsLoggedIn();

				String image_string = MyDinoPreferences.getInstance().getImage();

				// A remote image is loaded only when the user is logged in and a non-empty image
				// string is stored. Otherwise the bundled profile_image is decoded and rounded
				// with corner radius 6.
				if (!image_string.isEmpty() && isLoggedIn)
					mImageLoader.displayImage(image_string, headerHolder.image, mDisplayImageOptions);
				else
				{
					Resources res = getContext().getResources();
					Bitmap images_image = BitmapFactory.decodeResource(res, R.drawable.profile_image);
					RoundedBitmapDrawable round_images_image = RoundedBitmapDrawableFactory.create(res, images_image);
					round_images_image.setCornerRadius(6);

					headerHolder.image.setImageDrawable(round_images_image);
				}

				if (isLoggedIn)
				{
					// Joins the non-empty name parts with a single space: first "A" and last "B"
					// give "A B", only last "B" gives "B" with no leading space, and both empty
					// hides the name view.
					String name_string = "";
					String first_name_string = MyDinoPreferences.getInstance().getFirstName();
					String last_name_string = MyDinoPreferences.getInstance().getLastName();

					if (!first_name_string.isEmpty())
						name_string += first_name_string;

					if (!last_name_string.isEmpty())
					{
						if (!name_string.isEmpty())
							name_string += " ";
						
						name_string += last_name_string;
					}

					if (!name_string.isEmpty())
					{
						headerHolder.name.setText(name_string);
						headerHolder.name.setVisibility(View.VISIBLE);
					}
					else
						headerHolder.name.setVisibility(View.GONE);

					String email_string = MyDinoPreferences.getInstance().getEmail();

					if (!email_string.isEmpty())
					{
						headerHolder.email.setText(email_string);
						headerHolder.email.setVisibility(View.VISIBLE);
					}
					else
						headerHolder.email.setVisibility(View.GONE);
				}
				else
				{
					// For a guest the name view shows the fixed navigation_guest text and the
					// email view is hidden.
					headerHolder.name.setText(R.string.navigation_guest);
					headerHolder.name.setVisibility(View.VISIBLE);
					headerHolder.email.setVisibility(View.GONE);
				}
			}
			break;
		}

		return convertView;
	}

	/**
	 * Only stores the position. Rows already on screen keep their old typeface until the list
	 * draws them again.
	 */
	public void setActiveItem(int item)
	{
		activeItem = item;
	}

	public int getActiveItem()
	{
		return activeItem;
	}
}
