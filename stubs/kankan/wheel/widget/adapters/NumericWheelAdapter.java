// A stand-in for the android-wheel library (kankan.wheel), which no package registry here serves:
// a wheel adapter over the whole numbers from min to max.
package kankan.wheel.widget.adapters;

import android.content.Context;

/**
 * Items min, min+1, ... max; item i shows min+i through format (String.format), or plainly when
 * format is null.
 */
public class NumericWheelAdapter extends AbstractWheelTextAdapter {

	private int minValue;
	private int maxValue;
	private String format;

	public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
		super(context);
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
	}

	@Override
	public int getItemsCount() {
		return maxValue - minValue + 1;
	}

	@Override
	protected CharSequence getItemText(int index) {
		int value = minValue + index;
		return format != null ? String.format(format, value) : Integer.toString(value);
	}
}
