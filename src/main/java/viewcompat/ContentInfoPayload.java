package viewcompat;

import android.content.ClipData;
import android.view.ContentInfo;

/**
 * The parts of received content: its clip, flags, source and the platform object behind them.
 */
public interface ContentInfoPayload {
    ClipData getClipData();

    int getContentFlags();

    ContentInfo getContentInfo();

    int getContentSource();
}
