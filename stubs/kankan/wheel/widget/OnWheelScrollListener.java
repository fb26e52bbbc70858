// A stand-in for the android-wheel library (kankan.wheel), which no package registry here serves:
// the listener a WheelView tells when a drag starts moving its items and when it ends.
package kankan.wheel.widget;

/**
 * Told by a WheelView when a drag starts scrolling it and when the drag has ended, with the
 * wheel's current item already moved to where the drag left it.
 */
public interface OnWheelScrollListener {

	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
