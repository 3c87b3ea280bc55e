package com.dalvetro.VoxiGo.home.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvetro.VoxiGo.R;

/**
 * The home screen's top bar: the title (its container takes the taps), the earbuds' battery and
 * the action buttons, which the home screen fills.
 */
public class HomeTopBarView extends LinearLayout {
    public static final int DEFAULT_STYLE = 0;

    public final View titleContainer;
    public final TextView titleView;
    public final BatteryLevelView batteryView;
    public final View[] actionButtons;
    public int batterySize;

    public HomeTopBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_home_top_bar, this, true);
        titleContainer = findViewById(R.id.home_title_container);
        titleView = findViewById(R.id.home_title);
        batteryView = findViewById(R.id.home_battery_level);
        actionButtons = new View[]{findViewById(R.id.home_tts_button), findViewById(R.id.home_theme_button), findViewById(R.id.home_settings_button)};
    }
}
