package lv.calbedex.CalbeDex.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * Row root for lists with multiple choice. The checked state is the view's activated state, which
 * the row background shows.
 */
public class CheckableLinearLayout extends LinearLayout implements Checkable {

    public CheckableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setChecked(boolean checked) {
        setActivated(checked);
    }

    @Override
    public boolean isChecked() {
        return isActivated();
    }

    @Override
    public void toggle() {
        setChecked(!isChecked());
    }
}
