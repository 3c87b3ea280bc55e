/*
 * Unit tests of the sentence-test state view: dp conversion and the container's corner radius
 * under a fixed density, and resetViews bringing back the resting look.
 */
package com.dalvetro.VoxiGo.controllers.fenmetro.sentencetest.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.animation.AnimatorSet;
import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class SentenceTestSessionStateViewTest {

    @Test
    @Config(qualifiers = "xxhdpi")
    public void dotsAreSizedInDpAndTheContainerIsRoundedToHalfItsShorterSide() {
        Context context = RuntimeEnvironment.getApplication();
        SentenceTestSessionStateView view = new SentenceTestSessionStateView(context, null);
        // At xxhdpi one dp is three pixels, so 12 dp gives 36 px and 9 dp gives 27 px.
        assertEquals(36, view.dpToPx(12));
        assertEquals(27, view.dpToPx(9));
        assertEquals(36, view.outerDot.getLayoutParams().width);

        // The view is measured and laid out at 120 by 72; the shorter side is 72, so the radius is
        // 36.
        view.measure(View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(72, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 120, 72);
        assertEquals(36f, view.containerBackground.getCornerRadius(), 0f);
    }

    @Test
    public void resetStopsTheAnimatorsAndRestoresTheRestingLook() {
        SentenceTestSessionStateView view =
                new SentenceTestSessionStateView(RuntimeEnvironment.getApplication(), null);
        // Animators plus a changed alpha and scale are set first, so resetViews has something to
        // undo.
        view.outerAnimator = new AnimatorSet();
        view.innerAnimator = new AnimatorSet();
        view.outerDot.setAlpha(0.1f);
        view.innerDot.setScaleX(1.6f);

        view.resetViews();

        assertNull(view.outerAnimator);
        assertNull(view.innerAnimator);
        // 0.55 is the outer dot's resting alpha, and 1 is the inner dot's resting scale.
        assertEquals(0.55f, view.outerDot.getAlpha(), 0f);
        assertEquals(1f, view.innerDot.getScaleX(), 0f);
    }
}
