package app.home.listeners;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.text.style.ClickableSpan;

import com.dalvetro.VoxiGo.R;

/**
 * A policy link in a text: kind 0 in the home screen's privacy notice, 1 in the sign-in screen's
 * agreement. A tap opens the policy page in the browser; without a browser nothing happens.
 */
public final class LinkClickableSpan extends ClickableSpan {
    public final Context context;
    public final int kind;

    public LinkClickableSpan(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public void onClick(View widget) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.privacy_policy_url))));
        } catch (ActivityNotFoundException ignored) {
        }
    }
}
