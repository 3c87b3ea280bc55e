package app.actions.holders;

import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A device action row built in code: its title and its action button, in that order.
 */
public final class ActionHolder {
    public final TextView titleText;
    public final TextView actionButton;

    public ActionHolder(LinearLayout row) {
        titleText = (TextView) row.getChildAt(0);
        actionButton = (TextView) row.getChildAt(1);
    }
}
