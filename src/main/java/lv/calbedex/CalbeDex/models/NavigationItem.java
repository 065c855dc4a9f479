/*
 * Holds one navigation entry as int values for a fragment, title, icon and count. Count is the
 * only value that can change after construction and starts at 0, as do title and icon under the
 * one-argument constructor.
 */
package lv.calbedex.CalbeDex.models;

public class NavigationItem {
    private int mFragment;
    private int mTitle;
    private int mCount;
    private int mIcon;

    public NavigationItem(int fragment) {
        mFragment = fragment;
        mTitle = 0;
        mCount = 0;
        mIcon = 0;
    }

    public NavigationItem(int fragment, int title, int icon) {
        mFragment = fragment;
        mTitle = title;
        mCount = 0;
        mIcon = icon;
    }

    public int getFragment() {
        return mFragment;
    }

    public int getTitle() {
        return mTitle;
    }

    public int getCount() {
        return mCount;
    }

    public int getIcon() {
        return mIcon;
    }

    public void setCount(int count) {
        mCount = count;
    }
}
