/*
 * Binds offer records to list rows, reusing inflated rows through a holder kept in each row's tag.
 * For each position getView sets the group background, then fills the header, rearranges the body
 * and fills prices and discount, rebuilds the footer chips, and starts the image load, in that
 * order. Rows are recycled, so each step resets state an earlier item may have left, such as
 * visibility, margins, strike-through, child order and footer children. Showing an unseen item
 * starts a background task that stores it as seen, raises the offers fragment's reload flag and
 * has the activity recount unseen items.
 */
package lv.calbedex.CalbeDex.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lv.calbedex.CalbeDex.R;
import lv.calbedex.CalbeDex.activities.MainActivity;
import lv.calbedex.CalbeDex.fragments.OffersFragment;
import lv.calbedex.CalbeDex.helpers.DatabaseHelper;
import lv.calbedex.CalbeDex.helpers.HtmlCompat;
import lv.calbedex.CalbeDex.layouts.FooterLayout;
import lv.calbedex.CalbeDex.models.OfferItem;

public class OfferItemsAdapter extends ArrayAdapter<OfferItem>
{
    private LayoutInflater mLayoutInflater;
    private ImageLoader mImageLoader;
    /**
     * Shared by every row: an empty URI or a failed load shows the no-photo drawable, and loaded
     * images are cached both in memory and on disk.
     */
    private DisplayImageOptions mDisplayImageOptions;
    private MainActivity mActivity;

    /**
     * Views looked up once when a row is inflated and stored as the row's tag, so a recycled row
     * skips the findViewById calls.
     */
    private class ViewHolder
    {
        LinearLayout wrapper;
        TextView name;
        TextView description;
        ImageView more;
        TextView seen;
        LinearLayout body;
        LinearLayout price_layout;
        TextView price1_eur;
        TextView price2_eur;
        LinearLayout discount_layout;
        TextView discount;
        TextView discount_to;
        TextView discount_text;
        RelativeLayout image_layout;
        ProgressBar progress;
        ImageView image;
        FooterLayout footer;
    }

    public OfferItemsAdapter(Context context, List<OfferItem> items)
    {
        // Resource id 0 is passed because getView inflates its own layout and never uses
        // ArrayAdapter's default view.
        super(context, 0, items);

        // The adapter must be created with a MainActivity as context, or this cast throws
        // ClassCastException.
        mActivity = (MainActivity) context;
        mLayoutInflater = (LayoutInflater) context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Process-wide loader singleton from Universal Image Loader; it has to be initialized
        // before displayImage is called.
        mImageLoader = ImageLoader.getInstance();

        mDisplayImageOptions = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.drawable.offers_no_photo)
            .showImageOnFail(R.drawable.offers_no_photo)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();
    }

    /**
     * Maps an offer group to the row background; any group other than 2 or 3, e.g. 0 or 7, falls
     * through default into case 1 and gets the group 1 background.
     */
    private int getBackground(int group)
    {
        switch(group)
        {
            default:
            case 1:
                return R.drawable.offer_group_1_bg;
            case 2:
                return R.drawable.offer_group_2_bg;
            case 3:
                return R.drawable.offer_group_3_bg;
        }
    }

    /**
     * Same mapping for footer chip backgrounds, with unknown groups again getting group 1's
     * drawable.
     */
    private int getFooterBackground(int group)
    {
        switch(group)
        {
            default:
            case 1:
                return R.drawable.offer_item_footer_item_bg_1;
            case 2:
                return R.drawable.offer_item_footer_item_bg_2;
            case 3:
                return R.drawable.offer_item_footer_item_bg_3;
        }
    }

    @NonNull
    @Override
    public View getView(int position, View row, @NonNull ViewGroup parent)
    {
        ViewHolder holder;

        // A null row means no recycled view is available, so the layout is inflated and its views
        // cached; otherwise the holder stored in the tag is reused.
        if( row == null )
        {
            holder = new ViewHolder();

            row = mLayoutInflater.inflate(R.layout.offer_item, parent, false);
            holder.wrapper = (LinearLayout) row.findViewById(R.id.wrapper);
            holder.name = (TextView) row.findViewById(R.id.name);
            holder.description = (TextView) row.findViewById(R.id.description);
            holder.more = (ImageView) row.findViewById(R.id.more);
            holder.seen = (TextView) row.findViewById(R.id.item_seen);
            holder.body = (LinearLayout) row.findViewById(R.id.body);
            holder.price_layout = (LinearLayout) row.findViewById(R.id.price_layout);
            holder.price1_eur = (TextView) row.findViewById(R.id.price1_eur);
            holder.price2_eur = (TextView) row.findViewById(R.id.price2_eur);
            holder.discount_layout = (LinearLayout) row.findViewById(R.id.discount_layout);
            holder.discount = (TextView) row.findViewById(R.id.discount);
            holder.discount_to = (TextView) row.findViewById(R.id.discount_to);
            holder.discount_text = (TextView) row.findViewById(R.id.discount_text);
            holder.image_layout = (RelativeLayout) row.findViewById(R.id.image_layout);
            holder.progress = (ProgressBar) row.findViewById(R.id.progress);
            holder.image = (ImageView) row.findViewById(R.id.item_image);
            holder.footer = (FooterLayout) row.findViewById(R.id.footer);

            row.setTag(holder);
        } else
        {
            holder = (ViewHolder) row.getTag();
        }

        // A null entry in the list leaves the row unbound and returns it as is.
        OfferItem item = getItem(position);

        if( item != null )
        {
            holder.wrapper.setBackgroundResource(getBackground(item.getGroup()));
            // Setting a background resource can apply the drawable's own padding to the view, so
            // padding is zeroed after it.
            holder.wrapper.setPadding(0, 0, 0, 0);

            updateHeader(holder, position);
            updateBody(holder, position);
            updateFooter(holder, position);
            updateImage(holder, position);
        }

        return row;
    }

    /**
     * Group 3 gets its own text color and the green more icon; every other group shares the other
     * color and the white icon.
     */
    private void updateHeader(final ViewHolder holder, int position)
    {
        OfferItem item = getItem(position);

        if( item != null )
        {
            final String name = item.getName();
            final String text = item.getText();

            String description = item.getDescription();

            holder.name.setText(name);
            holder.name.setTextColor(item.getGroup() == 3 ? 0xFF00904C : 0xFFFFFFFF);
            holder.name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

            holder.description.setText(description);
            holder.description.setTextColor(item.getGroup() == 3 ? 0xFF00904C : 0xFFFFFFFF);
            holder.description.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

            if(item.getGroup() == 3)
            {
                holder.more.setBackgroundResource(R.drawable.offers_more_green);
            }else {
                holder.more.setBackgroundResource(R.drawable.offers_more_white);
            }

            // The more button only appears when the item has extra text; text must not be null,
            // since equals is called on it.
            if(!text.equals(""))
            {
                holder.more.setVisibility(View.VISIBLE);
            }else
            {
                holder.more.setVisibility(View.GONE);
            }

            // The listener is set again on every bind, so a recycled row opens a dialog with the
            // current item's name and text.
            holder.more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(name).setMessage(text);
                    builder.setNeutralButton(android.R.string.ok, null);
                    builder.show();
                }
            });

            // Any seen value other than 1 counts as unseen, e.g. 0 or 2; the marker is shown and a
            // background task stores the item as seen.
            if( item.getSeen() != 1 )
            {
                holder.seen.setVisibility(View.VISIBLE);

                new UpdateSeen(new OfferItem(item)).execute();
            } else
            {
                holder.seen.setVisibility(View.GONE);
            }
        }
    }

    private void updateBody(ViewHolder holder, int position)
    {
        OfferItem item = getItem(position);

        if( item != null )
        {
            int image_placement = item.getImagePlacement();

            List<View> holderChildren = new ArrayList<>();

            // Snapshot of the body's children so they can be re-added after removeAllViews; get(0)
            // below needs the body to have at least one child.
            for( int i = 0; i < holder.body.getChildCount(); i++ )
            {
                holderChildren.add(holder.body.getChildAt(i));
            }

            if( image_placement == 0 )
            {
                // Placement 0 needs a first child that is not a LinearLayout; a recycled row laid
                // out the other way has its children re-added in reverse, e.g. [A, B] becomes [B,
                // A].
                if( holderChildren.get(0) instanceof LinearLayout )
                {
                    holder.body.removeAllViews();

                    for( int i = holderChildren.size() - 1; i >= 0; i-- )
                    {
                        holder.body.addView(holderChildren.get(i));
                    }
                }

                holder.price_layout.setOrientation(LinearLayout.VERTICAL);
                holder.discount_layout.setOrientation(LinearLayout.VERTICAL);
                holder.body.setOrientation(LinearLayout.HORIZONTAL);

                // Zero width with weight 1 lets the image take the horizontal space left beside
                // the fixed-width price column.
                LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) holder.image_layout.getLayoutParams();
                params1.weight = 1.0f;
                params1.width = 0;
                params1.height = LinearLayout.LayoutParams.MATCH_PARENT;
                holder.image_layout.setLayoutParams(params1);

                LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) holder.price_layout.getLayoutParams();
                // Converts 82 dp to pixels with rounding: density 2 gives 164.5, cast to 164 px.
                // The same params object is then set on the discount layout, so both get this
                // width.
                params2.width = (int) ((82 * getContext().getResources().getDisplayMetrics().density) + 0.5f);
                holder.price_layout.setLayoutParams(params2);
                holder.discount_layout.setLayoutParams(params2);
            } else
            {
                // Other placements stack vertically and need a first child that is not a
                // RelativeLayout, so the same reversal is done when it is.
                if( holderChildren.get(0) instanceof RelativeLayout )
                {
                    holder.body.removeAllViews();

                    for( int i = holderChildren.size() - 1; i >= 0; i-- )
                    {
                        holder.body.addView(holderChildren.get(i));
                    }
                }

                holder.price_layout.setOrientation(LinearLayout.HORIZONTAL);
                holder.discount_layout.setOrientation(LinearLayout.HORIZONTAL);
                holder.body.setOrientation(LinearLayout.VERTICAL);

                // Full width with zero height and weight 1 makes the image fill the height left
                // over by the price and discount rows.
                LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) holder.image_layout.getLayoutParams();
                params1.weight = 1.0f;
                params1.width = LinearLayout.LayoutParams.MATCH_PARENT;
                params1.height = 0;
                holder.image_layout.setLayoutParams(params1);

                // Centers the price row horizontally; the discount layout gets the same params
                // when there is no discount text.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.price_layout.getLayoutParams();
                params.gravity = Gravity.CENTER_HORIZONTAL;
                holder.price_layout.setLayoutParams(params);

                if( item.getDiscountText().equals("") ) holder.discount_layout.setLayoutParams(params);

                // getLayoutParams returns the object just set, so the width change to wrap content
                // lands on that object, which is then applied to both the price and discount
                // layouts.
                LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) holder.price_layout.getLayoutParams();
                params2.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                holder.price_layout.setLayoutParams(params2);
                holder.discount_layout.setLayoutParams(params2);
            }

            updatePrice(holder, position);
            updateDiscount(holder, position);
        }
    }

    /**
     * Hides the price block when both prices are empty; otherwise price1 is the current price and
     * a non-empty price2 is shown struck through. price1 is parsed whenever the block is shown,
     * and Double.valueOf throws NumberFormatException on text that is not a number.
     */
    private void updatePrice(ViewHolder holder, int position)
    {
        OfferItem item = getItem(position);

        if( item != null )
        {
            String price1 = item.getPrice1();
            String price2 = item.getPrice2();

            if( price1.equals("") && price2.equals("") )
            {
                holder.price_layout.setVisibility(View.GONE);
            } else
            {
                holder.price_layout.setVisibility(View.VISIBLE);

                holder.price1_eur.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
                holder.price2_eur.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

                Locale locale;

                // From Android N the configuration holds a locale list and its first entry is
                // used; older versions only have the single locale field.
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N )
                {
                    locale = getContext().getResources().getConfiguration().getLocales().get(0);
                } else
                {
                    locale = getContext().getResources().getConfiguration().locale;
                }

                if( price2.equals("") )
                {
                    // Two decimals in the display locale, e.g. "3.5" becomes "3.50" in an English
                    // locale or "3,50" in one using a decimal comma; with one price the second
                    // field only shows the euro sign.
                    holder.price1_eur.setText(String.format(locale, "%.2f", Double.valueOf(price1)));
                    holder.price2_eur.setText("€");
                    // Clears a strike-through left by a recycled row; the other paint flags stay.
                    holder.price2_eur.setPaintFlags(holder.price2_eur.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                } else
                {
                    holder.price1_eur.setText(String.format(locale, "%.2f", Double.valueOf(price1)));
                    // With two prices the second gets a euro prefix and is struck through, e.g.
                    // "4" becomes "€ 4.00".
                    holder.price2_eur.setText(String.format(locale, "€ %.2f", Double.valueOf(price2)));
                    holder.price2_eur.setPaintFlags(holder.price2_eur.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                }
            }
        }
    }

    /**
     * The discount block shows only for a non-empty discount; its extra text shows only when that
     * is non-empty too, colored by group, with a margin that depends on image placement.
     */
    private void updateDiscount(ViewHolder holder, int position)
    {
        OfferItem item = getItem(position);

        if( item != null )
        {
            int image_placement = item.getImagePlacement();

            String discount = item.getDiscount();
            String discount_to = item.getDiscountTo();
            String discount_text = item.getDiscountText();

            if( !discount.equals("") )
            {
                holder.discount_layout.setVisibility(View.VISIBLE);

                holder.discount.setText(discount);
                holder.discount_to.setText(discount_to);
                holder.discount_to.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                holder.discount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
                holder.discount_text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

                if( !discount_text.equals("") )
                {
                    holder.discount_text.setText(discount_text);
                    holder.discount_text.setTextColor(item.getGroup() == 3 ? 0xFF00904C : 0xFFFFFFFF);
                    holder.discount_text.setVisibility(View.VISIBLE);

                    // In placement 0 the discount parts stack vertically, so the 4 dp gap goes on
                    // top; otherwise it goes on the left. For example, density 2 gives 8.5, which
                    // becomes 8 px. The other margin is cleared for a recycled row.
                    if( image_placement == 0 )
                    {
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.discount_text.getLayoutParams();
                        float scale = getContext().getResources().getDisplayMetrics().density;
                        params.topMargin = (int) ((4 * scale) + 0.5f);
                        params.leftMargin = 0;

                        holder.discount_text.setLayoutParams(params);
                    } else
                    {
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.discount_text.getLayoutParams();
                        float scale = getContext().getResources().getDisplayMetrics().density;
                        params.leftMargin = (int) ((4 * scale) + 0.5f);
                        params.topMargin = 0;

                        holder.discount_text.setLayoutParams(params);
                    }
                } else
                {
                    // Cleared as well as hidden, so no earlier item's text stays in a recycled
                    // row.
                    holder.discount_text.setText("");
                    holder.discount_text.setVisibility(View.GONE);
                }
            } else
            {
                holder.discount_layout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebuilds the footer on every bind in a fixed order: free text, each weight, each volume,
     * types, each category, then the dates, all as chips of one height.
     */
    private void updateFooter(ViewHolder holder, int position)
    {
        OfferItem item = getItem(position);

        if( item != null )
        {
            LinearLayout.LayoutParams params;
            float scale;
            int height;

            scale = getContext().getResources().getDisplayMetrics().density;
            // Converts 36 dp to pixels with rounding, e.g. density 3 gives 108.5, cast to 108 px;
            // the one params object is shared by every chip added below.
            height = (int) ((36 * scale) + 0.5f);
            params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, height);

            // Removes the chips a recycled row got from an earlier item; without this they would
            // pile up on every bind.
            holder.footer.removeAllViews();

            String free = item.getFree();

            if( !free.equals("") )
            {
                TextView free_text = new TextView(getContext());
                // The free and types strings go through HtmlCompat.fromHtml, so their markup is
                // rendered rather than shown as text.
                free_text.setText(HtmlCompat.fromHtml(free));
                free_text.setGravity(Gravity.CENTER_VERTICAL);
                free_text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                free_text.setLayoutParams(params);
                free_text.setTextColor(item.getGroup() == 3 ? 0xFF00904C : 0xFFFFFFFF);
                free_text.setBackgroundResource(getFooterBackground(item.getGroup()));

                holder.footer.addView(free_text);
            }

            // Semicolon-separated list with one chip per non-empty part: "1kg;;2kg" splits into
            // three parts and the empty middle is skipped, giving two chips; an empty string
            // yields one empty part and no chip.
            String[] weights = item.getWeight().split(";");
            for( String weight : weights )
            {
                if( !weight.equals("") )
                {
                    TextView weight_text = new TextView(getContext());
                    weight_text.setText(weight);
                    weight_text.setGravity(Gravity.CENTER_VERTICAL);
                    weight_text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                    weight_text.setLayoutParams(params);
                    weight_text.setTextColor(item.getGroup() == 3 ? 0xFF00904C : 0xFFFFFFFF);
                    weight_text.setBackgroundResource(getFooterBackground(item.getGroup()));

                    holder.footer.addView(weight_text);
                }
            }

            String[] volume = item.getVolume().split(";");
            for( String volume_ : volume )
            {
                if( !volume_.equals("") )
                {
                    TextView volume_text = new TextView(getContext());
                    volume_text.setText(volume_);
                    volume_text.setGravity(Gravity.CENTER_VERTICAL);
                    volume_text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                    volume_text.setLayoutParams(params);
                    volume_text.setTextColor(item.getGroup() == 3 ? 0xFF00904C : 0xFFFFFFFF);
                    volume_text.setBackgroundResource(getFooterBackground(item.getGroup()));

                    holder.footer.addView(volume_text);
                }
            }

            String types = item.getTypes();

            if( !types.equals("") )
            {
                TextView types_text = new TextView(getContext());
                types_text.setText(HtmlCompat.fromHtml(types));
                types_text.setGravity(Gravity.CENTER);
                types_text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                types_text.setLayoutParams(params);
                types_text.setTextColor(item.getGroup() == 3 ? 0xFF00904C : 0xFFFFFFFF);
                types_text.setBackgroundResource(getFooterBackground(item.getGroup()));

                holder.footer.addView(types_text);
            }

            String[] category = item.getCategory().split(";");
            for( String category_ : category )
            {
                if( !category_.equals("") )
                {
                    TextView category_text = new TextView(getContext());
                    category_text.setText(category_);
                    category_text.setGravity(Gravity.CENTER_VERTICAL);
                    category_text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                    category_text.setLayoutParams(params);
                    // Category chips keep one text color for every group and use a red background
                    // drawable, with a separate drawable for group 3.
                    category_text.setTextColor(0xFFFFFFFF);
                    if(item.getGroup() == 3)
                    {
                        category_text.setBackgroundResource(R.drawable.offer_item_footer_item_bg_red2);
                    } else
                    {
                        category_text.setBackgroundResource(R.drawable.offer_item_footer_item_bg_red);
                    }

                    holder.footer.addView(category_text);
                }
            }

            String date_1 = item.getDate1();
            String date_2 = item.getDate2();

            // The date chip is always added, even when both dates are empty, with the two dates on
            // separate lines.
            TextView date_text = new TextView(getContext());
            date_text.setText(date_1 + "\n" + date_2);
            date_text.setGravity(Gravity.CENTER_VERTICAL);
            date_text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            date_text.setLayoutParams(params);
            date_text.setTextColor(item.getGroup() == 3 ? 0xFF00904C : 0xFFFFFFFF);
            date_text.setBackgroundResource(getFooterBackground(item.getGroup()));

            holder.footer.addView(date_text);
        }
    }

    /**
     * Loads the item's image through the shared loader, so an empty URI or a failed load shows the
     * no-photo drawable from the display options.
     */
    private void updateImage(final ViewHolder holder, int position)
    {
        OfferItem item = getItem(position);

        if( item != null )
        {
            mImageLoader.displayImage(item.getImage(), holder.image, mDisplayImageOptions, new ImageLoadingListener()
            {
                @Override
                public void onLoadingStarted(String imageUri, View view)
                {
                    // INVISIBLE keeps the image's space, so the row does not change size while the
                    // spinner shows.
                    view.setVisibility(View.INVISIBLE);
                    holder.progress.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason)
                {
                    // Each end state (failed, complete, cancelled) hides the spinner and shows the
                    // image view; on failure that view holds the placeholder.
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

    // Stores the item as seen and flags the offers list for reload
    private class UpdateSeen extends AsyncTask<Void, Void, Void>
    {
        /**
         * The record to store; the constructor marks it seen before the background write, so the
         * stored row has seen set to 1.
         */
        private OfferItem mItem;

        UpdateSeen(OfferItem item)
        {
            mItem = item;
            item.setSeen(1);
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // Runs on a background thread, which keeps the database write off the UI thread.
            DatabaseHelper.getInstance(getContext()).updateOfferItem(mItem);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            // Runs on the UI thread after the write: the static flag tells the offers fragment to
            // reload, and the activity recounts unseen offers.
            super.onPostExecute(aVoid);

            OffersFragment.sNeedsReload = true;

            mActivity.updateUnseenCount(MainActivity.FRAGMENT_OFFERS);
        }
    }
}
