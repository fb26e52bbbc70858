// A stand-in for the android-wheel library (kankan.wheel), which no package registry here serves:
// a wheel adapter over an array of items, each shown by its text.
package kankan.wheel.widget.adapters;

import android.content.Context;

/**
 * Wheel items from an array; item i shows items[i] as text (an empty text for a null entry).
 */
public class ArrayWheelAdapter<T> extends AbstractWheelTextAdapter {

	private T[] items;

	public ArrayWheelAdapter(Context context, T[] items) {
		super(context);
		this.items = items;
	}

	@Override
	public int getItemsCount() {
		return items.length;
	}

	@Override
	protected CharSequence getItemText(int index) {
		T item = items[index];
		if (item == null) {
			return "";
		}
		if (item instanceof CharSequence) {
			return (CharSequence) item;
		}
		return item.toString();
	}
}
