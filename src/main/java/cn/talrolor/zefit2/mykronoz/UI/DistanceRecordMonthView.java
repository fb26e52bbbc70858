/*
 * Draws a month of daily distances as bars, one per entry. Each bar is coloured by the third it
 * falls in, measured against the larger of the peak value and the goal, and every odd day is
 * numbered below the baseline. Setup must run in order. setContentSize and setMarginTop come
 * first. setSpace then derives the bar width, the offsets and the text spacing. setData uses those
 * to precompute each bar's top in stepHeight. setStandard needs the maxData that setData finds.
 * onTouchEvent turns horizontal drags into mDrawOffset and selectIndex, and onDraw uses them to
 * place a vertical cursor and print the selected day's distance in miles or kilometres.
 */
package cn.talrolor.zefit2.mykronoz.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import apps.utils.CommonUtil;
import apps.utils.ConfigHelper;
import apps.utils.PublicData;
import apps.utils.TimesrUtils;

import cn.talrolor.zefit2.mykronoz.R;
import cn.talrolor.zefit2.mykronoz.activity.TabSportsNewDistanceMonthActivity;
import cn.talrolor.zefit2.mykronoz.model.AllRecordData;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class DistanceRecordMonthView extends View {
    private Context context;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // 按下时的偏移量
    private int mSaveOffset;

    /**
     * Each constructor sets up the paint and stores context, and onDraw reads context for the
     * unit label.
     */
    public DistanceRecordMonthView(Context context) {
        super(context);
        mPaint.setTextSize(12*TabSportsNewDistanceMonthActivity.scale);
        mPaint.setColor(Color.BLACK);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setStyle(Paint.Style.FILL);
        this.context = context;
    }
    public DistanceRecordMonthView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextSize(12*TabSportsNewDistanceMonthActivity.scale);
        mPaint.setColor(Color.BLACK);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setStyle(Paint.Style.FILL);
        this.context = context;
    }
    public DistanceRecordMonthView(Context context, AttributeSet attrs,
                                   int defStyle) {
        super(context, attrs, defStyle);
        mPaint.setTextSize(12*TabSportsNewDistanceMonthActivity.scale);
        mPaint.setColor(Color.BLACK);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setStyle(Paint.Style.FILL);
        this.context = context;
    }

    // 画图上边距
    private int marginTop;

    public void setMarginTop(int marginTop) {
        this.marginTop = marginTop;
    }

    // 布局内容宽高
    private int mContentWidth;
    private int mContentHeight;

    public void setContentSize(int contentWidth, int contentHeight) {
        this.mContentWidth = contentWidth;
        this.mContentHeight = contentHeight;
    }

    // 双柱间隔
    private int mSpace;
    private int mZWidth;

    private int mZHeight;
    /**
     * Fits 31 bars and 30 gaps into the content width, so setContentSize must be called first. For
     * example, width 1000 and space 10 give a bar width of (1000-300)/31 = 22, a leftOffset of 11
     * and a rightOffset of 1000-22-10 = 968. setData reads mZHeight and textOffsetY, so it must
     * run after this.
     */
    public void setSpace(int space) {
        mSpace = space;
        mZWidth = (mContentWidth - mSpace * (30)) / 31;
        mZHeight = mContentHeight;
        leftOffset = mZWidth / 2;
        rightOffset = mContentWidth - mZWidth - mSpace;
        topOffset = mZHeight / 10;
        textOffsetY = (int) (10 * TabSportsNewDistanceMonthActivity.scale);
        lineSize = (int) (1 * TabSportsNewDistanceMonthActivity.scale);
    }

    // 默认每次绘制左边偏移量
    private int leftOffset;
    private int rightOffset;
    // 默认绘制顶部偏移量
    private int topOffset;
    // 标注坐标偏移量
    private int textOffsetY;
    // 线的大小
    private int lineSize;

    // 点击坐标
    private int downX;
    private int downY;

    // X轴偏移量
    private int mDrawOffset;

    // 数据量
    private int pageCount;

    // 触动距离
    private int distance;

    private List<AllRecordData> data;

    private float maxData;

    private int standardHeight;
    private int standard;

    // 颜色标注
    private String[] mColor = { "#A83632", "#2E68FF", "#1B7A43", "#242424",
            "#000000", "#B9BABB" };

    // 柱形高度
    private ArrayList<Integer> stepHeight = new ArrayList<Integer>();

    private float average;

    private int lengthunit=0;

    public void setData(List<AllRecordData> data) {
        // A stored value of "0" selects miles (lengthunit 0), and any other value selects
        // kilometres. If the preference is null, lengthunit keeps its previous value, which starts
        // at 0.
        String sunit = (String) ConfigHelper.getSharePref(
                PublicData.appContext2, "setting",
                "heightunit", 1);
        if (sunit != null) {
            if (sunit.equals("0")) {//英制

                lengthunit=0;
            } else {//公制
                lengthunit=1;

            }
        }
        this.data = data;
        pageCount = data.size() / 31;
        float add = 0;
        for (int i = 0; i < data.size(); i++) {
            // Converts the raw dist to km and rounds it to two decimals. For example, 1234 becomes
            // 1.234, then round(123.4) = 123, which gives 1.23.
            float distance=((float)data.get(i).dist) / 1000;
            distance=Math.round(distance*100)/(float)100;
            // maxData is only raised here and is not reset first, so it keeps the largest value
            // seen across calls.
            if (distance > maxData) {
                maxData = distance;
            }
            add += distance;
        }
        // For an empty list this is 0f/0f, which gives NaN rather than throwing.
        average = add / data.size();
        // When no day exceeds 1 km, stepHeight holds bar heights, scaled so that 1 km equals
        // marginTop. For example, 0.5 km with marginTop 300 gives 150. onDraw subtracts this
        // height from marginTop to find the top.
        if (maxData <= 1) {
            for (int i = 0; i < data.size(); i++) {
                float distance=((float)data.get(i).dist) / 1000;
                distance=Math.round(distance*100)/(float)100;

                float val;
                val = distance / 1 * marginTop;
                stepHeight.add((int) val);
            }
        } else {
            for (int i = 0; i < data.size(); i++) {

                float distance=((float)data.get(i).dist) / 1000;
                distance=Math.round(distance*100)/(float)100;
                float h = 1;
                if (maxData != 0) {
                    // In this branch stepHeight holds the empty space above the bar, not the bar
                    // height: the peak day gets 0. For example, a peak of 5 and a distance of 2
                    // give h = 0.6. With mZHeight 200 and textOffsetY 20, that is 108.
                    h = (maxData - distance) / maxData;
                }
                int MinHeight = (int) ((mZHeight - textOffsetY) * h);
                stepHeight.add(MinHeight);
            }
        }
    }

    public void setStandard(int standard) {
        this.standard = standard;
        float h = 0.5f;
        // h is the fraction of the drawable height above the goal line. It is 0 when the goal is
        // at or above the peak, and 0.5 when there is no data peak.
        if (maxData != 0) {
            if (maxData - standard > 0) {
                h = (maxData - standard) / maxData;
            } else {
                h = 0;
            }
        }
        int availableStandardHeight = (int) ((mZHeight - textOffsetY) * h);
        standardHeight = availableStandardHeight;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 绘制每天的柱形图
        for (int i = 0; i < data.size(); i++) {
            float distance=((float)data.get(i).dist) / 1000;
            distance=Math.round(distance*100)/(float)100;
            // The colour thresholds use whichever is larger, the peak or the goal. With 6,
            // distances up to 2 get mColor[0], distances above 2 up to 4 get mColor[1], and larger
            // ones get mColor[2].
            float standart = maxData > standard ? maxData : standard;
            // 按照最大值三等分为低中高
            if (distance <= 1 / 3f * standart) {
                mPaint.setColor(Color.parseColor(mColor[0]));
            } else if (distance > 1 / 3f * standart
                    && distance <= 2 / 3f * standart) {
                mPaint.setColor(Color.parseColor(mColor[1]));
            } else {
                mPaint.setColor(Color.parseColor(mColor[2]));
            }
            // 绘制柱形图
            int offsetX = (mZWidth + mSpace) * (i);
            int offsetY = 0;
            if (maxData > 1) {
                // The top here is pushed down by 2*topOffset so the tallest bar leaves room for
                // the value text drawn at 2*textOffsetY.
                offsetY = stepHeight.get(i) + topOffset * 2;
            } else {
                offsetY = marginTop - stepHeight.get(i);
            }
            if (distance > 0) {
                // If a tiny non-zero distance would put the top below the baseline, it is clamped
                // so that a 3 px sliver still shows.
                if (offsetY > marginTop) {
                    offsetY = marginTop - 3;
                }
                canvas.drawRect(offsetX, offsetY, offsetX + mZWidth, marginTop,
                        mPaint);
            }
            // 绘制日期标注
            mPaint.setTextAlign(Paint.Align.CENTER);
            mPaint.setColor(Color.parseColor(mColor[4]));
            mPaint.setTextSize(7 * TabSportsNewDistanceMonthActivity.scale);
            // Labels only odd day numbers (1, 3, 5, ...) to avoid crowding 31 labels. Each label
            // is centred under its bar, one textOffsetY below the baseline.
            if ((i + 1) % 2 == 1) {
                canvas.drawText((i + 1) + "", offsetX + mZWidth / 2, marginTop
                        + textOffsetY * 1, mPaint);
            }
        }
        mPaint.setColor(Color.parseColor(mColor[5]));
        // The cursor is a vertical strip lineSize wide at mDrawOffset, running from the top to the
        // baseline.
        canvas.drawRect(mDrawOffset, 0, lineSize + mDrawOffset, marginTop,
                mPaint);
        mPaint.setTextSize(10 * TabSportsNewDistanceMonthActivity.scale);
        int textX = 0;
        // For the first 15 days the value text sits to the right of the cursor, and otherwise to
        // its left, so it stays inside the view.
        if (selectIndex < 15) {
            mPaint.setTextAlign(Paint.Align.LEFT);
            textX = leftOffset + mDrawOffset + (1 * textOffsetY);
        } else {
            mPaint.setTextAlign(Paint.Align.RIGHT);
            textX = leftOffset + mDrawOffset - (1 * textOffsetY);
        }
        if (data.size() > 0) {
            if (data.size() > selectIndex) {
                float distance = (float) ((data.get(selectIndex).dist) / (double) 1000);
                if (distance > 0) {

                    mPaint.setColor(Color.parseColor("#000000"));
                    if (lengthunit==0) {
                        // Imperial values are converted to miles and always shown with two
                        // decimals.
                        canvas.drawText(String.format("%.2f", CommonUtil.KM2Mile(distance))+ " "+
                                 context.getString(R.string.feetmiles), textX, 2 * textOffsetY, mPaint);
                    } else {
                        TimesrUtils.getFormatData(distance + "");
                        // "0.##" drops trailing zeros, so 1.50 prints as "1.5" and 2.00 as "2".
                        // Unlike in setData, the value here is not pre-rounded.
                        DecimalFormat df = new DecimalFormat("0.##");
                        String distances = df.format(distance);
                        canvas.drawText(distances+" "+context.getString(R.string.km), textX, 2 * textOffsetY, mPaint);

                    }
                }
            }

        }
    }

    // 选中索引
    private int selectIndex;

    private int moveX;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 计算当前绘制位置
                int y = leftOffset + lineSize + mDrawOffset;
                downX = (int) event.getX();
                downY = (int) event.getY();
                mSaveOffset = mDrawOffset;
                break;
            case MotionEvent.ACTION_MOVE:
                moveX = (int) event.getX();
                distance = moveX - downX;
                mDrawOffset = mSaveOffset + distance;
                // An offset below leftOffset snaps to 0, not to leftOffset, so the cursor can
                // reach the left edge.
                if (mDrawOffset < leftOffset) {
                    mDrawOffset = 0;
                }
                if (mDrawOffset > rightOffset) {
                    mDrawOffset = rightOffset;
                }
                // Maps the cursor to the bar under it. With a bar width of 22, space 10 and
                // leftOffset 11, an offset of 100 gives 111/32 = 3, which is day 4. The result is
                // capped at the last entry. On an empty list it becomes -1, but onDraw's size
                // check skips the value text then.
                selectIndex = (mDrawOffset + leftOffset) / (mZWidth + mSpace);
                if (selectIndex >= data.size()) {
                    selectIndex = data.size() - 1;
                }
                postInvalidate();
                break;
        }
        super.onTouchEvent(event);
        return true;
    }

}
