/*
 * Draws a 24-column chart of hourly distance values scaled against marginTop and coloured by
 * thirds of the chart scale, with hour ticks 0, 6, 12, 18 and 23 below. A grey vertical line can
 * be dragged to select an hour. For a selected hour with a positive value it prints the hour and
 * the distance, which is converted to miles or shown in kilometres according to a stored unit
 * preference read in setData. Callers must call setContentSize before setSpace and setMarginTop
 * before setData. setData must run before the first draw, since onDraw reads mData.
 */
package cn.talrolor.zefit2.mykronoz.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import apps.utils.CommonUtil;
import apps.utils.ConfigHelper;
import apps.utils.PublicData;
import apps.utils.TimesrUtils;

import cn.talrolor.zefit2.mykronoz.R;
import cn.talrolor.zefit2.mykronoz.activity.TabSportsNewActivity;

public class DistanceRecordDayView extends View {


    private int moveX;
    private int moveY;
    private int downX;
    private int downY;
    private int distance;
    private int selectIndex;
    private int mSaveOffset;

    /**
     * Pixel height of each hour's bar, filled by setData.
     */
    private int[] stepHeight = new int[24];
    private float maxData;
    private float average;

    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Indices 0 to 2 colour bars by thirds, and 5 is the drag line.
     */
    private String[] mColor = new String[]{"#A83632", "#2E68FF",
            "#1B7A43", "#242424", "#7C7D7E", "#B9BABB"};
    private int mContentWidth;
    private int mContentHeight;
    private int mWidth;
    private int mHeight;
    private int mSpace;
    private int marginTop;
    private int leftOffset;
    private int rightOffset;
    private int topOffset;
    private int textOffsetY;//X轴下面的文字
    private int lineSize;
    private int mDrawOffset;


    private float[] mData;
    private Context mContext;

    private static final String TAG = "DistanceRecordDayView";
    //设置值的返回单位列表的位置，0为英尺,1为公里
    private int lengthunit = 0;

    public DistanceRecordDayView(Context context) {
        super(context);
        mPaint.setTextSize(12 * TabSportsNewActivity.scale);
        mPaint.setColor(Color.BLACK);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setStyle(Paint.Style.FILL);
        mContext = context;
    }

    public DistanceRecordDayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextSize(12 * TabSportsNewActivity.scale);
        mPaint.setColor(Color.BLACK);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setStyle(Paint.Style.FILL);
        mContext = context;
    }

    public DistanceRecordDayView(Context context, AttributeSet attrs,
                                 int defStyle) {
        super(context, attrs, defStyle);
        mPaint.setTextSize(12 * TabSportsNewActivity.scale);
        mPaint.setColor(Color.BLACK);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setStyle(Paint.Style.FILL);
        mContext = context;
    }

    public void setContentSize(int width, int height) {
        mContentWidth = width;
        mContentHeight = height;

    }

    public void setMarginTop(int height) {
        marginTop = height;
    }

    public void setSpace(int spaceSize) {
        mSpace = spaceSize;
        // 24 columns and 23 gaps share the width: width 720 with space 6 gives (720-138)/24 = 24,
        // leftOffset 12 and rightOffset 720-24-6 = 690.
        mWidth = (mContentWidth - mSpace * 23) / 24;
        // Starts as the content height; setData later replaces it.
        mHeight = mContentHeight;

        leftOffset = mWidth / 2;
        rightOffset = mContentWidth - mWidth - mSpace;
        topOffset = mHeight / 10;
        textOffsetY = (int) (10 * TabSportsNewActivity.scale);
        lineSize = (int) (1 * TabSportsNewActivity.scale);
    }

    /**
     * 设置数据
     *
     * @param dataList
     */
    public void setData(float[] dataList) {
        // A stored "0" selects lengthunit 0, shown in miles; any other string selects kilometres,
        // and a null result keeps the previous unit.
        String sunit = (String) ConfigHelper.getSharePref(
                PublicData.appContext2, "setting", "heightunit", 1);
        if (sunit != null) {
            if (sunit.equals("0")) {
                lengthunit = 0;
            } else {
                lengthunit = 1;
            }
        }

        mData = dataList;

        float sumData = 0;
        maxData = 0;
        // The maximum and the sum cover all of dataList, but only the first 24 entries get
        // heights, so the array needs at least 24 values.
        for (int c = 0; c < mData.length; c++) {
            if (mData[c] > maxData) {
                maxData = mData[c];
            }
            sumData += mData[c];
        }

        // Divides by 24 whatever the array length.
        average = sumData / 24;

        for (int c = 0; c < stepHeight.length; c++) {
            // The scale top is 1 for maxima up to 1, 3 for maxima up to 3, and otherwise the
            // maximum itself, so quiet days keep short bars: a maximum of 2.4 uses 3, and a value
            // of 1.2 gets 0.4 of marginTop.
            float maxStandard = 0f;
            if (maxData <= 1) {
                maxStandard = 1f;
            } else if (maxData > 1 && maxData <= 3) {
                maxStandard = 3f;
            } else {
                maxStandard = maxData;
            }
            float maxH = (float) (maxData / maxStandard * marginTop);
            // mHeight becomes the tallest bar's height in pixels.
            mHeight = (int) (maxH);
            float h = mData[c] / maxStandard * marginTop;
            stepHeight[c] = (int) (h);
        }


    }

    @Override
    protected void onDraw(Canvas canvas) {
        float step;
        for (int c = 0; c < 24; c++) {
            step = mData[c];
            // Repeats setData's scale choice so colours match the bar heights: with scale 3,
            // values up to 1 use mColor[0], up to 2 mColor[1] and anything above mColor[2].
            float maxStandard = 0f;
            if (maxData <= 1) {
                maxStandard = 1f;
            } else if (maxData > 1 && maxData <= 3) {
                maxStandard = 3f;
            } else {
                maxStandard = maxData;
            }
            // colour by thirds of the reference value
            if (step <= 0.33333334F * maxStandard) {
                mPaint.setColor(Color.parseColor(mColor[0]));
            } else if ((step > 0.33333334F * maxStandard)
                    && step <= 0.6666667F * maxStandard) {
                mPaint.setColor(Color.parseColor(mColor[1]));
            } else
            {
                mPaint.setColor(Color.parseColor(mColor[2]));
            }

            int left = c * (mWidth + mSpace);
            int height = stepHeight[c];
            int top = marginTop - height;
            // A negative value would put the top below the baseline, so the top is held at
            // marginTop.
            if (top > marginTop) {
                top = marginTop;
            }
            int right = mWidth + left;
            int bottom = marginTop;
            // Zero hours are still drawn, as zero-height rectangles.
            canvas.drawRect(left, top, right, bottom, mPaint);
            Log.d(TAG, "hour:" + c + "pos :" + left + " ," + (mContentHeight - stepHeight[c]) + "," + left + "," + (mWidth + marginTop));

        }

        mPaint.setColor(Color.parseColor(mColor[5]));
        canvas.drawRect(mDrawOffset, 0, lineSize + mDrawOffset,
                marginTop, mPaint); // 浅灰色画条滑动的线条
        int moveX = 0;
        // Hours 0 to 11 put the label to the right of the line, and later hours right-align it to
        // the left, so the text stays on screen; both shift by twice textOffsetY.
        if (selectIndex < 12) {
            mPaint.setTextAlign(Paint.Align.LEFT);
            moveX = leftOffset + mDrawOffset + textOffsetY * 2;
        } else {
            mPaint.setTextAlign(Paint.Align.RIGHT);
            moveX = leftOffset + mDrawOffset - textOffsetY * 2;
        }
        // Text appears only for a positive value: the hour on the first row at textOffsetY and the
        // distance on the second.
        if (mData[selectIndex] > 0) {
            mPaint.setColor(Color.parseColor("#000000"));
            //显示x轴第几个条
            canvas.drawText(selectIndex + " " + mContext.getString(R.string.sleeps_hint_hours),
                    moveX, textOffsetY, mPaint);
            //显示相应条数对应的距离小时值
            if (lengthunit == 0) {
                String distanceStr = String.valueOf(CommonUtil.KM2Mile(mData[selectIndex]));
                // Miles text is cut to four characters, so 1.2427 becomes 1.24; shorter strings
                // are kept whole.
                if (distanceStr.length() > 4) {
                    distanceStr = String.valueOf(distanceStr).substring(0, 4);
                } else {
                    distanceStr = String.valueOf(distanceStr).substring(0);
                }
                canvas.drawText(distanceStr + " " + mContext.getString(R.string.feetmiles), moveX, textOffsetY * 2, mPaint);
            } else {
                String distance = TimesrUtils.getFormatData(String.valueOf(mData[selectIndex]));
                canvas.drawText(distance + " " + mContext.getString(R.string.km), moveX, textOffsetY * 2, mPaint);
            }


        }
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setColor(Color.parseColor("#000000"));
        canvas.drawText("0", leftOffset, marginTop + textOffsetY, mPaint);
        // Tick labels sit at quarter widths of the content, shifted by leftOffset toward column
        // centres; the last one is pulled in from the right edge.
        canvas.drawText("6", leftOffset + mContentWidth * 1 / 4, marginTop + textOffsetY, mPaint);
        canvas.drawText("12", leftOffset + mContentWidth * 2 / 4, marginTop + textOffsetY, mPaint);
        canvas.drawText("18", leftOffset + mContentWidth * 3 / 4, marginTop + textOffsetY, mPaint);
        canvas.drawText("23", mContentWidth - leftOffset * 2, marginTop + textOffsetY, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        System.out.println("event.getX()  " + event.getX());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                int minOfset = leftOffset + lineSize + mDrawOffset;
                downX = (int) event.getX();
                downY = (int) event.getY();
                mSaveOffset = mDrawOffset;
                break;
            case MotionEvent.ACTION_MOVE:
                moveX = (int) event.getX();
                distance = moveX - downX;
                // The line follows the travel since the press, starting from the offset saved on
                // ACTION_DOWN.
                mDrawOffset = mSaveOffset + distance;
                System.out.println("mDrawOffset" + mDrawOffset);
                // Offsets under leftOffset snap to 0, and offsets beyond rightOffset clamp to it.
                if (mDrawOffset < leftOffset) {
                    mDrawOffset = 0;
                }
                if (mDrawOffset > rightOffset) {
                    mDrawOffset = rightOffset;
                }
                // With mWidth 24 and space 6, offset 100 gives (100+12)/30 = hour 3, and
                // rightOffset 690 gives 702/30 = 23.
                selectIndex = (mDrawOffset + leftOffset) / (mWidth + mSpace);
                if (selectIndex > 23) {
                    selectIndex = 23;
                }
                postInvalidate();
                break;
            case MotionEvent.ACTION_UP:
                System.out.println("mDrawOffset--------------" + mDrawOffset);
                break;
        }
        // Returning true keeps move and up events coming after the press.
        super.onTouchEvent(event);
        return true;
    }

}
