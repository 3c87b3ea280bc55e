package app.network;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.sidesheet.SideSheetBehavior;

import actions.SideSheetTask;
import app.util.UserProfile;
import tasks.BottomSheetTask;
import views.ViewPoster;

import java.lang.ref.Reference;

/**
 * Schedules a task once per attached period and records the newest slide value on every accepted
 * call. type 1 uses the bottom-sheet branch; every other type uses the default branch.
 */
public final class SheetStateListener {
    public boolean attached;
    public final Object callback;
    public int lastSlide;
    public final int type;
    public final Object target;

    /**
     * If the sheet's referenced view is missing or already collected, the call changes nothing: no
     * value is recorded and nothing is posted.
     */
    public void onSlide(int i) {
        Object obj = this.target;
        Object object = this.callback;
        switch (this.type) {
            default: {
                SideSheetBehavior sideSheetBehavior = (SideSheetBehavior) obj;
                Reference<?> weakReference = sideSheetBehavior.o;
                if (weakReference != null && weakReference.get() != null) {
                    View view;
                    this.lastSlide = i;
                    // While attached is true, later calls only overwrite lastSlide, so at most one
                    // task is posted until the flag is cleared.
                    if (!this.attached) {
                        view = (View) sideSheetBehavior.o.get();
                        ViewPoster.postOnAnimation(view, (SideSheetTask) object);
                        this.attached = true;
                    }
                }
                return;
            }
            case 1: {
                BottomSheetBehavior bottomSheetBehavior = (BottomSheetBehavior) obj;
                Reference<?> weakReference = bottomSheetBehavior.U;
                if (weakReference != null && weakReference.get() != null) {
                    View view;
                    this.lastSlide = i;
                    if (!this.attached) {
                        view = (View) bottomSheetBehavior.U.get();
                        ViewPoster.postOnAnimation(view, (BottomSheetTask) object);
                        this.attached = true;
                    }
                }
                return;
            }
        }
    }

    /**
     * Stores the given flag and slide value directly; no task is created here.
     */
    public SheetStateListener(boolean z, String str, UserProfile userProfile, int i) {
        this.type = 0;
        this.attached = z;
        this.callback = str;
        this.target = userProfile;
        this.lastSlide = i;
    }

    /**
     * Creates the task with this listener, so the task can reach the listener's state when it
     * runs.
     */
    public SheetStateListener(BottomSheetBehavior bottomSheetBehavior) {
        this.type = 1;
        this.target = bottomSheetBehavior;
        this.callback = new BottomSheetTask(8, this);
    }

    /**
     * type 2 has no case of its own and is handled by the default branch in onSlide.
     */
    public SheetStateListener(SideSheetBehavior sideSheetBehavior) {
        this.type = 2;
        this.target = sideSheetBehavior;
        this.callback = new SideSheetTask(27, this);
    }
}
