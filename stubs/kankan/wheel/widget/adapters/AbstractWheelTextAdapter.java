// A stand-in for the android-wheel library (kankan.wheel), which no package registry here serves:
// the part its text adapters share, building the view of one item.
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Items shown as text. Without an item layout each item is a plain centred TextView; with one
 * (setItemResource) the layout is inflated and the text goes into the layout itself, when it is a
 * TextView, or into the view named by setItemTextResource.
 */
public abstract class AbstractWheelTextAdapter {

	/** No layout: items are TextViews made here. */
	protected static final int TEXT_VIEW_ITEM_RESOURCE = 0;

	protected Context context;
	protected LayoutInflater inflater;
	protected int itemResourceId = TEXT_VIEW_ITEM_RESOURCE;
	protected int itemTextResourceId;

	protected AbstractWheelTextAdapter(Context context) {
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setItemResource(int itemResourceId) {
		this.itemResourceId = itemResourceId;
	}

	public void setItemTextResource(int itemTextResourceId) {
		this.itemTextResourceId = itemTextResourceId;
	}

	public abstract int getItemsCount();

	protected abstract CharSequence getItemText(int index);

	/** The view of item index, placed in parent by the caller. */
	public View getItem(int index, ViewGroup parent) {
		View view;
		TextView textView;
		if (itemResourceId == TEXT_VIEW_ITEM_RESOURCE) {
			textView = new TextView(context);
			textView.setGravity(Gravity.CENTER);
			textView.setTextColor(Color.BLACK);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			int pad = (int) (6 * context.getResources().getDisplayMetrics().density);
			textView.setPadding(0, pad, 0, pad);
			view = textView;
		} else {
			view = inflater.inflate(itemResourceId, parent, false);
			if (itemTextResourceId != 0) {
				textView = (TextView) view.findViewById(itemTextResourceId);
			} else {
				textView = (TextView) view;
			}
		}
		textView.setText(getItemText(index));
		return view;
	}
}
