/*
 * Draws a seven-column bar chart of daily record values, colouring each bar by which third of a
 * reference value it reaches, with a date under each bar and a grey vertical line the user drags
 * to pick a day. The picked day's value is printed with a kcal label. Callers set sizes in order:
 * setContentSize, then setSpace, which derives column width and offsets from it, then setMarginTop
 * and setData, which turn values into pixel heights, then setStandard, which reads the maximum
 * that setData found. Touch moves update the line offset and the selected index, then request a
 * redraw.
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

import cn.talrolor.zefit2.mykronoz.R;
import cn.talrolor.zefit2.mykronoz.activity.TabSportsNewCaloriesWeekActivity;
import cn.talrolor.zefit2.mykronoz.model.AllRecordData;

import java.util.ArrayList;
import java.util.List;

public class CaloriesRecordWeekView extends View {

    private LoadCallBack loadCallBack;

    public void setLoadCallBack(LoadCallBack loadCallBack) {
        this.loadCallBack = loadCallBack;
    }

    public interface LoadCallBack {
        void load();
    }

    private int moveX;
    private int moveY;
    private int downX;
    private int downY;
    /**
     * distance is the finger's x travel since ACTION_DOWN, and mSaveOffset is the line offset at
     * that press, so a drag moves the line from where it already was.
     */
    private int distance;
    /**
     * Day under the grey line, 0 to 6; onDraw uses it to pick the record whose value is printed.
     */
    private int selectIndex;
    private int mSaveOffset;

    /**
     * Per-record pixel value from setData: a bar height when the maximum is 50 or less, otherwise
     * the empty gap between 2*topOffset and the bar top.
     */
    private ArrayList<Integer> stepHeight = new ArrayList<Integer>();
    private int maxData;
    private int standard;
    private int average;
    private int standardHeight;

    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Indices 0 to 2 colour bars by thirds, 4 is the label text colour and 5 the drag line.
     */
    private String[] mColor = new String[] { "#A83632", "#2E68FF", "#1B7A43",
            "#242424", "#000000", "#B9BABB" };
    private int mContentWidth;
    private int mContentHeight;
    private int mWidth;
    private int mHeight;
    private int mSpace;
    private int marginTop;
    private int leftOffset;
    private int rightOffset;
    private int topOffset;
    private int textOffsetY;
    private int lineSize;
    /**
     * x of the drag line, kept between 0 and rightOffset by onTouchEvent.
     */
    private int mDrawOffset;
    private int pageCount;

    private Object[] mObj;
    private List<AllRecordData> mList;
    private Context mContext;

    private static final String TAG = "CaloriesRecordWeekView";

    public CaloriesRecordWeekView(Context context) {
        super(context);
        mPaint.setTextSize(12 * TabSportsNewCaloriesWeekActivity.scale);
        mPaint.setColor(Color.BLACK);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setStyle(Paint.Style.FILL);
        mContext = context;
    }

    public CaloriesRecordWeekView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public CaloriesRecordWeekView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setMarginTop(int height) {
        marginTop = height;
    }

    public void setContentSize(int width, int height) {
        mContentWidth = width;
        mContentHeight = height;
        Log.d(TAG, "==mContentWidth:" + mContentWidth);
        Log.d(TAG, "==mContentHeight:" + mContentHeight);

    }

    public void setSpace(int spaceSize) {
        mSpace = spaceSize;
        // Eight column widths plus seven gaps fill the content width: with width 800 and space 10,
        // mWidth is (800-70)/8 = 91, leftOffset 45 and rightOffset 800-91-10 = 699.
        mWidth = (mContentWidth - mSpace * 7) / 8;
        textOffsetY = (int) (10 * TabSportsNewCaloriesWeekActivity.scale);
        // Two text rows are taken off the content height.
        mHeight = mContentHeight - textOffsetY * 2;

        leftOffset = mWidth / 2;
        rightOffset = mContentWidth - mWidth - mSpace;
        topOffset = mHeight / 10;
        lineSize = (int) (1 * TabSportsNewCaloriesWeekActivity.scale);
        Log.d(TAG, "==mSpace:" + mSpace);
        Log.d(TAG, "==textOffsetY:" + textOffsetY);
        Log.d(TAG, "==lineSize:" + lineSize);

        Log.d(TAG, "==mWidth:" + mWidth);
        Log.d(TAG, "==mHeight:" + mHeight);

        Log.d(TAG, "==leftOffset:" + leftOffset);
        Log.d(TAG, "==rightOffset:" + rightOffset);
        Log.d(TAG, "==topOffset:" + topOffset);

    }

    public void setData(List<AllRecordData> dataList) {

        // onDraw reads indices 0 to 6 of mObj, so at least seven records are needed.
        mObj = new Object[dataList.size()];
        for (int c = 0; c < dataList.size(); c++) {
            mObj[c] = dataList.get(c);
        }

        int sumData = 0;
        for (int c = 0; c < mObj.length; c++) {
            AllRecordData recordData = (AllRecordData) mObj[c];
            if (recordData.steps > maxData) {
                maxData = recordData.steps;
            }
            sumData += recordData.steps;
        }
        // Divides by seven whatever the list size.
        average = sumData / 7;

        // Small maxima use a fixed scale of 50 against marginTop, so a value of 25 gives a bar
        // half of marginTop tall.
        if (maxData <= 50) {
            for (int c = 0; c < mObj.length; c++) {
                AllRecordData recordData = (AllRecordData) mObj[c];
                float t = recordData.steps / 50f * marginTop;
                stepHeight.add((int) t);
            }
        } else {
            for (int c = 0; c < mObj.length; c++) {
                AllRecordData recordData = (AllRecordData) mObj[c];
                // Stores the empty space above each bar: with a maximum of 400, a value of 100 and
                // 200 px of usable height, t is 0.75 and the gap 150 px; the largest value gets 0.
                float t = (float) (maxData - recordData.steps)
                        / ( maxData == 0 ? 1f : maxData);
                int h = ((int) ((mHeight - textOffsetY) * t));
                stepHeight.add(h);
            }
        }
    }

    /**
     * Gives the gap above a standard line the same way setData gives bar gaps: a standard of 100
     * against a maximum of 400 gives t = 0.75, a standard at or above the maximum gives 0, and 0.5
     * is used when the maximum is zero. Must follow setData, which sets maxData.
     */
    public void setStandard(int standard) {
        this.standard = standard;
        float t = 0.5f;
        if (maxData != 0) {
            if (maxData - standard > 0) {
                t = (float) (maxData - standard) / maxData;
            } else {
                t = 0;
            }
        }
        standardHeight = ((int) ((mHeight - textOffsetY) * t));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int step;
        int left;
        int right;
        int top;
        int bottom;
        for (int c = 0; c < 7; c++) {
            AllRecordData recordData = (AllRecordData) mObj[c];
            step = recordData.steps;

            // Thirds are taken of the larger of maxData and standard: with 300, values up to 100
            // use mColor[0], up to 200 mColor[1] and anything above mColor[2].
            int mStandard = maxData > standard ? maxData : standard;

            // colour by thirds of the reference value
            if (step <= 0.33333334F * mStandard) {
                mPaint.setColor(Color.parseColor(mColor[0]));
            } else if ((step > 0.33333334F * mStandard)
                    && step <= 0.6666667F * mStandard) {
                mPaint.setColor(Color.parseColor(mColor[1]));
                
            } else
            {
                mPaint.setColor(Color.parseColor(mColor[2]));
            }

            left = c * (mWidth + mSpace);
            // Must match setData's 50 threshold, since stepHeight holds a height in one case and a
            // top gap in the other.
            if (maxData > 50) {
                top = 2 * topOffset + stepHeight.get(c);
            } else {
                top = marginTop - stepHeight.get(c);
            }
            right = mWidth + left;
            bottom = marginTop;

            // Zero values draw no bar; a top that falls below the baseline is pulled up so the bar
            // stays 3 px tall.
            if (step > 0) {
                if (top > bottom) {
                    top = bottom - 3;
                }
                canvas.drawRect(left, top, right, bottom, mPaint);
            }

            // The drag line is redrawn at the same place on every pass of the loop.
            mPaint.setColor(Color.parseColor(mColor[5]));
            canvas.drawRect(mDrawOffset, 0, lineSize + mDrawOffset,
                    marginTop, mPaint); // 浅灰色画条滑动的线条
            mPaint.setTextAlign(Paint.Align.CENTER);
            mPaint.setColor(Color.parseColor(mColor[4]));
            mPaint.setTextSize(10 * TabSportsNewCaloriesWeekActivity.scale);
            // Centres each date under its column at leftOffset plus c column steps.
            canvas.drawText(recordData.date, leftOffset + mWidth * c + mSpace
                    * c, marginTop + textOffsetY, mPaint);

        }

        int moveX = 0;
        // Days 0 to 3 put the label to the right of the line; later days right-align it so it
        // stays inside the view.
        if (selectIndex < 4) {
            mPaint.setTextAlign(Paint.Align.LEFT);
            moveX = leftOffset + mDrawOffset;
        } else {
            mPaint.setTextAlign(Paint.Align.RIGHT);
            moveX = leftOffset + mDrawOffset - textOffsetY * 2;
        }
        AllRecordData re = (AllRecordData) mObj[selectIndex];

        if (re.steps != 0) {
            mPaint.setColor(Color.parseColor("#000000"));
            canvas.drawText(re.steps + " " + mContext.getString(R.string.kcal),
                    moveX, textOffsetY * 2, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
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
            // The offset is relative to the press, so the line follows the finger's travel, not
            // its absolute position.
            mDrawOffset = mSaveOffset + distance;
            System.out.println("mDrawOffset" + mDrawOffset);
            // Anything below leftOffset snaps to 0 rather than to leftOffset.
            if (mDrawOffset < leftOffset) {
                mDrawOffset = 0;
            }
            if (mDrawOffset > rightOffset) {
                mDrawOffset = rightOffset;
            }
            // Adding half a column makes the index change near column centres: with mWidth 91,
            // space 10 and offset 200, (200+45)/101 gives day 2.
            selectIndex = (mDrawOffset + leftOffset) / (mWidth + mSpace);
            if (selectIndex > 6) {
                selectIndex = 6;
            }
            postInvalidate();
            break;
        }
        // Returning true keeps ACTION_MOVE events coming after ACTION_DOWN.
        super.onTouchEvent(event);
        return true;
    }

}
