package lorvilia.opencart.mobikul;

/**
 * A view that scrolls sideways on its own (for example a zoomed image); ExtendedViewPager asks it
 * before taking a swipe.
 */
public interface Scrollable {

    /** Whether the view can still scroll in the direction: negative is left, positive is right. */
    boolean canScrollInDirection(int direction);
}
