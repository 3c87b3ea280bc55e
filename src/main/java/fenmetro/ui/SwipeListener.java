package fenmetro.ui;

/**
 * Asked by a swipe row before it takes a horizontal drag.
 */
public interface SwipeListener {
    boolean canSwipe();
}
