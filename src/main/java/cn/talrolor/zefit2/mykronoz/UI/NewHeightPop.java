/*
 * Bottom popup with three wheels for a height's whole part, its fractional part and its unit ("ft
 * in" or "cm"). The chosen indices leave the popup through the static PublicData.heightVal_int,
 * heightVal_dec and heightVal_unit fields, which are rewritten at construction and whenever any
 * wheel stops scrolling. Save and Cancel clicks go to the caller's listener. Changing the unit
 * swaps the number wheels to PublicData's feet-inch or centimetre arrays and converts the current
 * selection between the two.
 */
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

import apps.utils.PublicData;

import cn.talrolor.zefit2.mykronoz.R;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * Popup window with wheels for choosing a height and its unit.
 */
public class NewHeightPop extends PopupWindow {

    private Activity context;
    private Button btn_save = null;
    private Button btn_Cancel = null;
    private View mMenuView;

    /**
     * Selected wheel indices, kept so SetUnit can convert them on a unit change; mBeforeUnit stays
     * -1 until the first SetUnit, so that call converts nothing.
     */
    private int mCurrentIntValItem = 0;
    private int mCurrentDecValItem = 0;
    private int mBeforeUnit = -1;

    private WheelView wheelHeightIntView;
    private WheelView wheelHeightDecView;
    private WheelView wheelHeightUnitView;

    private ArrayWheelAdapter<String> dayAdapter;
    private OnWheelScrollListener wheelScrollListener;

    public NewHeightPop(Activity context, String[] ArrHeight_Intval, int currentIntValItem,
                        String[] arrHeight_decVal, int currentDecValItem, String[] arrUnit,
                        int currentUnitItem, int visibleItems, View.OnClickListener btnClickListener) {
        super(context);
        this.context = context;
        mCurrentIntValItem = currentIntValItem;
        mCurrentDecValItem = currentDecValItem;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMenuView = inflater.inflate(R.layout.wheel_height_view, null);

        // Shared by the two number wheels, and records their indices both in PublicData and in the
        // fields SetUnit converts from.
        wheelScrollListener = new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {

                PublicData.heightVal_int = wheelHeightIntView.getCurrentItem();
                PublicData.heightVal_dec = wheelHeightDecView.getCurrentItem();
                PublicData.heightVal_unit = wheelHeightUnitView.getCurrentItem();

                mCurrentIntValItem = wheelHeightIntView.getCurrentItem();
                mCurrentDecValItem = wheelHeightDecView.getCurrentItem();
            }
        };

        wheelHeightIntView = (WheelView) mMenuView.findViewById(R.id.Height_Int);
        wheelHeightDecView = (WheelView) mMenuView.findViewById(R.id.Height_Dec);
        wheelHeightUnitView = (WheelView) mMenuView.findViewById(R.id.Height_Unit);

        btn_save = (Button) mMenuView.findViewById(R.id.HeightWheelSave);
        btn_Cancel = (Button) mMenuView.findViewById(R.id.HeightWheelCancel);

        btn_save.setOnClickListener(btnClickListener);
        btn_Cancel.setOnClickListener(btnClickListener);

        wheelHeightIntView.setVisibleItems(visibleItems);
        wheelHeightIntView.addScrollingListener(wheelScrollListener);
        wheelHeightIntView.setId(1);

        wheelHeightDecView.setVisibleItems(visibleItems);
        wheelHeightDecView.addScrollingListener(wheelScrollListener);
        wheelHeightDecView.setId(2);

        ArrayWheelAdapter<String> HeightUnitAdapter =
                new ArrayWheelAdapter<String>(context, new String[]{ "ft in", "cm"
                });
        HeightUnitAdapter.setItemResource(R.layout.wheel_text_item);
        HeightUnitAdapter.setItemTextResource(R.id.text);
        wheelHeightUnitView.setViewAdapter(HeightUnitAdapter);
        wheelHeightUnitView.setVisibleItems(visibleItems);
        wheelHeightUnitView.setCurrentItem(currentUnitItem);
        // On the unit wheel, the indices are saved first and then SetUnit swaps the adapters and
        // converts the selection to the new unit.
        wheelHeightUnitView.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {

            }

            @Override
            public void onScrollingFinished(WheelView wheel) {

                SaveWheelHeightData();
                SetUnit(wheel.getCurrentItem());
            }
        });

        wheelHeightUnitView.setId(3);

        // Installs the number-wheel adapters for the starting unit and applies the constructor's
        // indices before PublicData reads them back below.
        SetUnit(currentUnitItem);
        PublicData.heightVal_int = wheelHeightIntView.getCurrentItem();
        PublicData.heightVal_dec = wheelHeightDecView.getCurrentItem();
        PublicData.heightVal_unit = wheelHeightUnitView.getCurrentItem();

        setContentView(mMenuView);
        // Set popup window width
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // Set popup window height
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Make the popup window focusable
        this.setFocusable(true);
        // Set the animation
        this.setAnimationStyle(R.style.AnimBottom);
        // Semi-transparent background

        ColorDrawable dw = new ColorDrawable(0xb0000000);
        // ARGB 0xb0000000 is black with partial alpha, giving the translucent background.
        this.setBackgroundDrawable(dw);

        // Dismiss when the touch is released above the popup layout
        mMenuView.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {

                // The top of pop_layout, in mMenuView coordinates; releasing a touch above it (on
                // the translucent area) dismisses. Every touch is consumed because the listener
                // returns true.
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

    private void SaveWheelHeightData() {
        PublicData.heightVal_int = wheelHeightIntView.getCurrentItem();
        PublicData.heightVal_dec = wheelHeightDecView.getCurrentItem();
        PublicData.heightVal_unit = wheelHeightUnitView.getCurrentItem();
    }

    private void SetUnit(int AUnit) {
        ArrayWheelAdapter<String> HeightIntAdapter;
        ArrayWheelAdapter<String> HeightDecAdapter;
        boolean mUntiIsChange = false;

        // Conversion happens only on a real switch from a unit already set, not on the initial
        // call.
        if ((mBeforeUnit != -1) && (AUnit != mBeforeUnit)) {
            mUntiIsChange = true;
        }

        mBeforeUnit = AUnit;

        // Unit 0 ("ft in") uses PublicData's Ft arrays; any other value uses the centimetre
        // arrays.
        if (AUnit == 0) {
            HeightIntAdapter = new ArrayWheelAdapter<String>(context, PublicData.arrHeightFt_Int);
            HeightDecAdapter = new ArrayWheelAdapter<String>(context, PublicData.arrHeightFt_Dec);
        } else {
            HeightIntAdapter = new ArrayWheelAdapter<String>(context, PublicData.arrHeight_Int);
            HeightDecAdapter = new ArrayWheelAdapter<String>(context, PublicData.arrHeight_Dec);
        }

        HeightIntAdapter.setItemResource(R.layout.wheel_text_item);
        HeightIntAdapter.setItemTextResource(R.id.text);

        wheelHeightIntView.setViewAdapter(HeightIntAdapter);
        wheelHeightIntView.invalidate();

        HeightDecAdapter.setItemResource(R.layout.wheel_text_item);
        HeightDecAdapter.setItemTextResource(R.id.text);
        wheelHeightDecView.setViewAdapter(HeightDecAdapter);
        wheelHeightDecView.invalidate();

        if (mUntiIsChange) {
            if (AUnit == 0) { // ft In

                // The two centimetre strings are concatenated, parsed as a float and truncated.
                // For example, if they join to 170, that gives 66 in after the factor, so a1 = 5
                // and a2 = 6.
                String mCurCmValue = PublicData.arrHeight_Int[mCurrentIntValItem]
                        + PublicData.arrHeight_Dec[mCurrentDecValItem];
                int tmp = (int) Float.valueOf(mCurCmValue).floatValue();

                // cm * 0.3937008 ( In )
                tmp = (int) (tmp * 0.3937008);
                int a1 = (tmp / 12);
                int a2 = (tmp % 12);

                // Feet are clamped to 3..7 and stored as a1 - 3, so 3 ft maps to index 0 and the
                // earlier example sets index 2 with inches index 6.
                if (a1 > 7) {
                    a1 = 7;
                } else if (a1 < 3) {
                    a1 = 3;
                }
                mCurrentIntValItem = a1 - 3;
                mCurrentDecValItem = a2;

            } else if (AUnit == 1) { // cm

                // ft In
                String mCurFtValue = String.valueOf((Integer.parseInt(PublicData.arrHeightFt_Int[mCurrentIntValItem]
                        .substring(0, 1)) * 12) + mCurrentDecValItem);
                // In * 2.54 ( cm )
                int tmp = (int) Float.valueOf(mCurFtValue).floatValue();
                mCurrentIntValItem = (int) (tmp * 2.54) - 90;
                mCurrentDecValItem = 0;
            }
        }

        // Applies the kept or converted indices to the freshly installed adapters, then publishes
        // them to PublicData.
        wheelHeightIntView.setCurrentItem(mCurrentIntValItem);
        wheelHeightDecView.setCurrentItem(mCurrentDecValItem);

        SaveWheelHeightData();
    }

}
