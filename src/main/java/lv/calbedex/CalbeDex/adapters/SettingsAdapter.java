/*
 * Shows a settings list with three row kinds (header, checkbox and simple), chosen per item by its
 * view type. getView inflates or reuses the layout for that kind, fills it, and hides the divider
 * under a row when the next row is a header or there is none. isEnabled and getItemViewType read
 * the item's own values, and getItemByKey finds an item by its key.
 */
package lv.calbedex.CalbeDex.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;

import lv.calbedex.CalbeDex.R;
import lv.calbedex.CalbeDex.models.SettingsItem;

public class SettingsAdapter extends ArrayAdapter<SettingsItem>
{
    private LayoutInflater inflater;

    private class ViewHolderHeader
    {
        TextView title;
    }

    private class ViewHolderCheckbox
    {
        TextView title;
        TextView description;
        CheckBox checked;
        View divider;
    }

    private class ViewHolderSimple
    {
        TextView title;
        TextView description;
        View divider;
    }

    public SettingsAdapter(Context context, List<SettingsItem> items)
    {
        super(context, 0, items);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @NonNull
    @Override
    public View getView(int position, View row, @NonNull ViewGroup parent)
    {
        SettingsItem item = getItem(position);
        SettingsItem next_item = null;

        // The next item decides the divider; on the last position there is none and next_item
        // stays null.
        if( position + 1 != getCount() ) next_item = getItem(position + 1);

        if( item != null )
        {
            // ListView recycles rows per view type, so a non-null row here was built for the same
            // type and its tag holds the matching holder; the holder allocated at the start of
            // each case is then replaced by the one from the tag.
            switch( getItemViewType(position) )
            {
                case 0: // header
                    ViewHolderHeader vh_header = new ViewHolderHeader();

                    if( row == null )
                    {
                        row = inflater.inflate(R.layout.listview_settings_item_header, parent, false);
                        vh_header.title = (TextView) row.findViewById(R.id.h_title);
                        row.setTag(vh_header);
                    }else vh_header = (ViewHolderHeader) row.getTag();

                    vh_header.title.setText(item.getTitle());
                    break;

                case 1: // checkbox
                    ViewHolderCheckbox vh_checkbox = new ViewHolderCheckbox();

                    if( row == null )
                    {
                        row = inflater.inflate(R.layout.listview_settings_item_checkbox, parent, false);
                        vh_checkbox.title = (TextView) row.findViewById(R.id.cb_title);
                        vh_checkbox.description = (TextView) row.findViewById(R.id.cb_description);
                        vh_checkbox.checked = (CheckBox) row.findViewById(R.id.cb_checked);
                        vh_checkbox.divider = row.findViewById(R.id.cb_divider);
                        row.setTag(vh_checkbox);
                    }else vh_checkbox = (ViewHolderCheckbox) row.getTag();

                    boolean checked = item.getChecked();
                    vh_checkbox.title.setText(item.getTitle());
                    vh_checkbox.checked.setChecked(checked);
                    // The description follows the checked state: enabled text when checked,
                    // disabled text otherwise.
                    vh_checkbox.description.setText((checked
                        ? item.getEnabledText()
                        : item.getDisabledText())
                        );

                    // Hides the divider before a header and on the last row, and shows it again
                    // on a recycled row.
                    if( next_item == null || next_item.getViewType() == 0 ) vh_checkbox.divider.setVisibility(View.GONE);
                    else vh_checkbox.divider.setVisibility(View.VISIBLE);
                    break;

                case 2: // simple
                    ViewHolderSimple vh_simple = new ViewHolderSimple();

                    if( row == null )
                    {
                        row = inflater.inflate(R.layout.listview_settings_item_simple, parent, false);
                        vh_simple.title = (TextView) row.findViewById(R.id.s_title);
                        vh_simple.description = (TextView) row.findViewById(R.id.s_description);
                        vh_simple.divider = row.findViewById(R.id.s_divider);
                        row.setTag(vh_simple);
                    }else vh_simple = (ViewHolderSimple) row.getTag();

                    vh_simple.title.setText(item.getTitle());
                    vh_simple.description.setText(item.getDescription());

                    // With a description the title sits at the top above it; without one the
                    // description is hidden and the title is centered vertically. getDescription
                    // must not be null.
                    if( !item.getDescription().equals("") )
                    {
                        vh_simple.title.setGravity(Gravity.TOP);
                        vh_simple.description.setVisibility(View.VISIBLE);
                    } else
                    {
                        vh_simple.title.setGravity(Gravity.CENTER_VERTICAL);
                        vh_simple.description.setVisibility(View.GONE);
                    }

                    if( next_item == null || next_item.getViewType() == 0 ) vh_simple.divider.setVisibility(View.GONE);
                    else vh_simple.divider.setVisibility(View.VISIBLE);
                    break;
            }
        }

        return row;
    }

    /**
     * Null items and items not marked enabled cannot be clicked.
     */
    @Override
    public boolean isEnabled(int position)
    {
        SettingsItem item = getItem(position);

        return (item != null && item.isEnabled());
    }

    @Override
    public int getItemViewType(int position)
    {
        SettingsItem item = getItem(position);

        return (item == null ? 0 : item.getViewType());
    }

    @Override
    public int getViewTypeCount()
    {
        // ListView sizes its recycler from this count, so every type returned by getItemViewType
        // must be below 3.
        return 3;
    }

    /**
     * Linear search returning the first item whose key equals the given one, or null when none
     * does; key must not be null, since equals is called on it.
     */
    public SettingsItem getItemByKey(String key)
    {
        for ( int i = 0; i < getCount(); i++ )
        {
            SettingsItem item = getItem(i);

            if( item != null && key.equals(item.getKey()) ) return item;
        }

        return null;
    }
}
