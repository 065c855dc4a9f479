package lv.calbedex.CalbeDex.helpers;

import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives an adapter's items as a new list, so that a retained fragment can hand what it loaded to an
 * adapter of the activity it is shown in now.
 */
public class AdapterHelper {
    public static <T> List<T> getItems(ArrayAdapter<T> adapter) {
        List<T> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i));
        }
        return items;
    }
}
