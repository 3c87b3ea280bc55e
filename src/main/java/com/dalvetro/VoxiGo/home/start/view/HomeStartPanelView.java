/*
 * Inflates the start-recording panel layout into this ConstraintLayout. It keeps references to the
 * two labels, the status and hint texts, the mic icon, the volume bars and the inner container.
 * setRecordingState shows the volume bars only while recording. When recording stops, it resets
 * every bar level in HomeVolumeBarsView to the 0.16 idle value and asks it to redraw.
 */
package com.dalvetro.VoxiGo.home.start.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.dalvetro.VoxiGo.R;

import java.util.Arrays;

/**
 * 首页开始录音按钮 View。
 *
 * <p>该 View 只负责展示：音量条、麦克风图标、主副标题和状态文字。
 * 对应 XML：res/layout/view_home_start_panel.xml。
 */
public class HomeStartPanelView extends ConstraintLayout {
    public static final int DEFAULT_VALUE=0;

    public final TextView primaryLabel;
    public final TextView secondaryLabel;
    public final HomeVolumeBarsView volumeBars;
    public final AppCompatImageView micIcon;

    public final TextView statusText;
    public final TextView hintText;
    public final ConstraintLayout container;

    public HomeStartPanelView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        // attachToRoot is true, so the layout's views become children of this view. This must run
        // before the findViewById calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.view_home_start_panel, this, true);

        primaryLabel = findViewById(R.id.home_start_label_primary);
        secondaryLabel = findViewById(R.id.home_start_label_secondary);
        volumeBars=findViewById(R.id.home_start_volume_bars);
        micIcon = findViewById(R.id.home_start_mic_icon);
        statusText = findViewById(R.id.home_start_status);
        hintText = findViewById(R.id.home_start_message);
        container=findViewById(R.id.home_start_main);
    }

    /**
     * 切换开始按钮展示状态。
     *
     * @param recording true 表示正在录音，false 表示未录音
     */
    public void setRecordingState(boolean recording) {
        // GONE rather than INVISIBLE, so the bars take up no layout space while not recording.
        int _visible = recording ? VISIBLE:GONE;
        // 仅控制音量条显示。
        volumeBars.setVisibility(_visible);
        if (!recording) {
            // 恢复默认静音状态。
            Arrays.fill(volumeBars.barLevels, 0.16f);
            volumeBars.idleLevel = 0.16f;
            volumeBars.invalidate();
        }
    }
}
