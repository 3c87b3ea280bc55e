/*
 * Immutable description of one request entry, built in one of three shapes chosen by the
 * constructor: type 0 a titled hint card with fixed id 1 and an icon, type 2 a single SceneItem
 * action under a caller-given id, type 1 a list of items with fixed id 2. Fields a shape does not
 * use are set to empty strings, an empty list, zero or null.
 */
package net.welrolor.request;

import java.util.Collections;
import java.util.List;
import com.dalvetro.VoxiGo.R;

public final class RequestParams {
    public final long id;
    public final int type;
    public final int iconRes;
    public final String title;
    public final String subtitle;
    public final String hint;
    public final List items;
    public final SceneItem action;

    public RequestParams(String title, String subtitle, String hint) {
        this.id = 1L;
        this.type = 0;
        this.iconRes = R.drawable.ic_request_item;
        this.title = title;
        this.subtitle = subtitle;
        this.hint = hint;
        this.items = Collections.emptyList();
        this.action = null;
    }

    public RequestParams(long id, SceneItem action) {
        this.id = id;
        this.type = 2;
        this.iconRes = 0;
        this.title = "";
        this.subtitle = "";
        this.hint = "";
        this.items = Collections.emptyList();
        this.action = action;
    }

    /**
     * The list is stored as given rather than copied, so later changes to it show through this
     * object.
     */
    public RequestParams(List items) {
        this.id = 2L;
        this.type = 1;
        this.iconRes = 0;
        this.title = "";
        this.subtitle = "";
        this.hint = "";
        this.items = items;
        this.action = null;
    }
}
