package cn.talrolor.zefit2.mykronoz.UI;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import cn.talrolor.zefit2.mykronoz.R;

/**
 * Bottom popup of the sleep day pages: start sleep on the band (sleepWheelStart), add a night by
 * hand (sleepWheelAdd) or cancel (sleepWheelCancel); the three buttons go to the page's listener,
 * which branches on their ids.
 */
public class NewSleepPop extends PopupWindow {

	private View mMenuView;
	private Button btn_start;
	private Button btn_add;
	private Button btn_cancel;

	public NewSleepPop(Activity context, View.OnClickListener itemsOnClick) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.sleep_pop_view, null);

		btn_start = (Button) mMenuView.findViewById(R.id.sleepWheelStart);
		btn_add = (Button) mMenuView.findViewById(R.id.sleepWheelAdd);
		btn_cancel = (Button) mMenuView.findViewById(R.id.sleepWheelCancel);
		btn_start.setOnClickListener(itemsOnClick);
		btn_add.setOnClickListener(itemsOnClick);
		btn_cancel.setOnClickListener(itemsOnClick);

		this.setContentView(mMenuView);
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setFocusable(true);
		this.setAnimationStyle(R.style.AnimBottom);
		// semi-transparent black background
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		this.setBackgroundDrawable(dw);

		// a release above pop_layout closes the popup
		mMenuView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				int height = mMenuView.findViewById(R.id.pop_layout).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				return true;
			}
		});
	}
}
