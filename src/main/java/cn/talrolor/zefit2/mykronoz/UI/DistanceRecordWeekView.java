/*
 * Draws one week of distances as seven bars. Each bar is coloured by the third it falls in,
 * measured against the larger of the peak and the goal, and each bar's date is printed beneath it.
 * setContentSize and setMarginTop must precede setSpace, which derives the bar width and offsets.
 * setData copies the list into mObj and fills stepHeight using those values. setStandard relies on
 * the maxData that setData computes. onDraw always reads indices 0 to 6 of mObj and stepHeight, so
 * the list given to setData needs at least seven entries. onTouchEvent drags a cursor whose
 * position selects the day whose value is printed, truncated rather than rounded, in miles or
 * kilometres.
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

import cn.talrolor.zefit2.mykronoz.R;
import cn.talrolor.zefit2.mykronoz.activity.TabSportsNewActivity;
import cn.talrolor.zefit2.mykronoz.activity.TabSportsNewDistanceWeekActivity;
import cn.talrolor.zefit2.mykronoz.model.AllRecordData;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DistanceRecordWeekView extends View {
    private static final String TAG = "StepRecordWeekView";
    private Context context;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // 按下时的偏移量
    private int mSaveOffset;

    /**
     * Only this constructor configures the paint; it and the attribute constructor store context,
     * which onDraw needs for the unit label. The text size here uses TabSportsNewActivity.scale,
     * while the other sizes use TabSportsNewDistanceWeekActivity.scale.
     */
    public DistanceRecordWeekView(Context context) {
        super(context);
        mPaint.setTextSize(12 * TabSportsNewActivity.scale);
        mPaint.setColor(Color.BLACK);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setStyle(Paint.Style.FILL);
        this.context=context;
    }

    public DistanceRecordWeekView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
    }

    public DistanceRecordWeekView(Context context, AttributeSet attrs,
                                  int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The implementation supplied through setLoadCallBack is kept in loadCallBack.
     */
    public interface LoadCallBack {
        public void load();
    }

    private LoadCallBack loadCallBack;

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
        Log.d(TAG, "==mContentWidth:" + mContentWidth);
        Log.d(TAG, "==mContentHeight:" + mContentHeight);
    }

    // 双柱间隔
    private int mSpace;
    private int mWidth;
    private int mHeight;

    /**
     * Divides the width among eight bar widths plus seven gaps, so space is left beyond the
     * seventh bar. For example, width 800 and space 20 give (800-140)/8 = 82, a leftOffset of 41
     * and a rightOffset of 800-82-20 = 698.
     */
    public void setSpace(int space) {
        mSpace = space;
        mWidth = (mContentWidth - mSpace * 7) / 8;
        mHeight = mContentHeight;
        leftOffset = mWidth / 2;
        rightOffset = mContentWidth - mWidth - mSpace;
        topOffset = mHeight / 10;
        textOffsetY = (int) (10 * TabSportsNewDistanceWeekActivity.scale);
        lineSize = (int) (1 * TabSportsNewDistanceWeekActivity.scale);
        Log.d(TAG, "==mSpace:" + mSpace);
        Log.d(TAG, "==textOffsetY:" + textOffsetY);
        Log.d(TAG, "==lineSize:" + lineSize);
        Log.d(TAG, "==mWidth:" + mWidth);
        Log.d(TAG, "==mHeight:" + mHeight);
        Log.d(TAG, "==leftOffset:" + leftOffset);
        Log.d(TAG, "==rightOffset:" + rightOffset);
        Log.d(TAG, "==topOffset:" + topOffset);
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

    // X轴偏移量
    private int mDrawOffset;

    // 数据量
    private int pageCount;

    private List<AllRecordData> mList;

    private float maxData;


    private float standard;

    // 颜色标注
    private String[] mColor = { "#A83632", "#2E68FF", "#1B7A43", "#242424",
            "#000000", "#B9BABB" };

    // 柱形高度
    private ArrayList<Integer> stepHeight = new ArrayList<Integer>();
    private Object[] mObj;
    private float average;
    private int lengthunit=0;

    @SuppressWarnings("unused")
    public void setData(List<AllRecordData> list) {
        // "0" selects miles (lengthunit 0) and any other stored value selects kilometres. If the
        // preference is null, the previous value is kept.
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
        // mObj holds the list as an Object array. Every later read casts each element back to
        // AllRecordData.
        Object[] tmp = new Object[list.size()];
        for (int i = 0; i < list.size(); i++) {
            tmp[i] = list.get(i);
        }
        mObj = tmp;
        float add = 0;
        float distance = 0;
        for (int i = 0; i < mObj.length; i++) {
            AllRecordData data = (AllRecordData) mObj[i];
            distance=(float) data.dist / 1000;
            Log.d(TAG,i+":"+distance);

            // A positive value is cut to the first four characters of its plain decimal string,
            // which truncates rather than rounds. For example, 1.23456 becomes "1.23", 12.345
            // becomes "12.3", and 123.45 becomes "123.", which parses to 123.0. BigDecimal turns
            // exponent forms such as 1.0E-4 into "0.0001" before cutting.
            if (distance > 0) {
            String strDist=Float.toString(distance);
            Log.d(">>>>>","----------strDist:"+strDist);
            int dot=strDist.indexOf(".");
                String dis=new BigDecimal(strDist).toPlainString();
                if(dis.length()>4) {
                    distance = Float.parseFloat(dis.substring(0, 4));
                }else {

                    distance = Float.parseFloat(dis);
                }
            }
            if (distance > maxData) {
                maxData = distance;
            }
            add += distance;
        }
        // The average is always divided by 7, whatever the list size.
        average = add / 7;
        if (maxData <= 1) {
            for (int i = 0; i < mObj.length; i++) {
                AllRecordData data = (AllRecordData) mObj[i];

                 distance = (float) data.dist / 1000;

                float maxH = 1;
                // In this branch mHeight is overwritten with maxData*marginTop, so a later
                // setStandard scales against this value instead of the content height.
                maxH = maxData / maxH * marginTop;
                mHeight = (int) maxH;
                float val;
                // stepHeight stores bar heights here, with 1 km equal to marginTop. The
                // untruncated distance is used, not the four-character value that set maxData.
                val = distance / 1 * marginTop;
                stepHeight.add((int) val);

            }
        } else {
            for (int i = 0; i < mObj.length; i++) {
                AllRecordData data = (AllRecordData) mObj[i];
                distance = (float) data.dist / 1000;

                float h = 1;
                if (maxData != 0) {
                    // In this branch stepHeight stores the gap above each bar, and the peak gets
                    // 0. For example, a peak of 4 and a distance of 1 give h = 0.75, so with
                    // mHeight 200 and textOffsetY 20 the gap is 135.
                    h = (maxData - distance) / maxData;
                }
                int MinHeight = (int) ((mHeight - textOffsetY) * h);
                stepHeight.add(MinHeight);
            }
        }
    }

    public void setStandard(int standard) {
        this.standard = standard;
        float h = 0.5f;
        // h places the goal line as a fraction from the top. It is 0 when the goal meets or
        // exceeds the peak, and 0.5 when there is no peak.
        if (maxData != 0) {
            if (maxData - standard > 0) {
                h = (maxData - standard) / maxData;
            } else {
                h = 0;
            }
        }
        int availableStandardHeight = (int) ((mHeight - textOffsetY) * h);
        standardHeight = availableStandardHeight;

    }

    public void setLoadCallBack(LoadCallBack callBack) {
        loadCallBack = callBack;
    }

    private int standardHeight;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 绘制每天的柱形图
        for (int i = 0; i < 7; i++) {
            AllRecordData data = (AllRecordData) mObj[i];
            double distance = data.dist / 1000.0;
            String strDist=Double.toString(distance);
            Log.d(">>>>>","----------strDist:"+strDist);
            int dot=strDist.indexOf(".");
            // This repeats setData's four-character truncation on the double value, so the colour
            // test below compares the same truncated figures that set maxData.
            String dis=new BigDecimal(strDist).toPlainString();
            if(dis.length()>4) {
                distance = Double.parseDouble(dis.substring(0, 4));
            }else {

                distance = Double.parseDouble(dis);
            }
            // The larger of the peak and the goal is split into thirds. With 3, values up to 1 get
            // mColor[0], values above 1 up to 2 get mColor[1], and the rest get mColor[2].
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
            int offsetX = (mWidth + mSpace) * (i);
            int offsetY = 0;

            if (maxData > 1) {
                // The top is lowered by 2*topOffset so the tallest bar leaves space for the value
                // text. In the other branch, the bar height is subtracted from the baseline.
                offsetY = stepHeight.get(i) + topOffset * 2;
            } else {
                offsetY = marginTop - stepHeight.get(i);
            }
            if (distance > 0) {
                // A top that falls below the baseline is clamped so a non-zero day still shows a 3
                // px bar.
                if (offsetY > marginTop) {
                    offsetY = marginTop - 3;
                }
                canvas.drawRect(offsetX, offsetY, offsetX + mWidth, marginTop,
                        mPaint);

            }
            mPaint.setColor(Color.parseColor(mColor[5]));
            // The cursor strip is drawn on every pass of the loop, at the same mDrawOffset each
            // time.
            canvas.drawRect(mDrawOffset, 0, lineSize + mDrawOffset, marginTop,
                    mPaint);
            // 绘制日期标注
            mPaint.setTextAlign(Paint.Align.CENTER);
            mPaint.setColor(Color.parseColor(mColor[4]));
            mPaint.setTextSize(10 * TabSportsNewDistanceWeekActivity.scale);
            // leftOffset is half a bar width, so each date is centred under bar i, one textOffsetY
            // below the baseline.
            canvas.drawText(data.date, leftOffset + mWidth * i + mSpace
                    * i, marginTop + textOffsetY, mPaint);
        }

        int textX = 0;
        // For the first four days the value text starts at the cursor, and otherwise it ends
        // 2*textOffsetY to the cursor's left, which keeps it inside the view.
        if (selectIndex < 4) {
            mPaint.setTextAlign(Paint.Align.LEFT);
            textX = leftOffset + mDrawOffset;
        } else {
            mPaint.setTextAlign(Paint.Align.RIGHT);
            textX = leftOffset + mDrawOffset - (2 * textOffsetY);
        }
        AllRecordData data = (AllRecordData) mObj[selectIndex];
        double distance = data.dist / (double) 1000;
        if (data.dist != 0) {
            mPaint.setColor(Color.parseColor("#000000"));

            if (lengthunit==0){
                // Miles are truncated to two decimals by splitting the plain string at the dot.
                // For example, 3.14159 becomes "3" + "." + "14", which is 3.14. Values with two or
                // fewer decimals, or with no fraction, are used unchanged. The drawn text comes
                // from Double.toString, so 2 shows as "2.0".
                String[] str = BigDecimal.valueOf(CommonUtil.KM2Mile(distance)).toPlainString().split("[.]");
                if(str.length>1) {
                    if (str[1].length() > 2) {
                        distance = Double.parseDouble(str[0] + "." + str[1].substring(0, 2));
                    } else {
                        String dist = String.valueOf(CommonUtil.KM2Mile(distance));
                        distance = Double.parseDouble(dist.substring(0));
                    }
                }else{
                    distance = Double.parseDouble(String.valueOf(CommonUtil.KM2Mile(distance)).substring(0));
                }
                canvas.drawText(distance + " " +
                        context.getString(R.string.feetmiles), textX, 2 * textOffsetY, mPaint);
            }else {
                // US symbols make the decimal separator a dot in every locale, so parseDouble can
                // read the formatted text back.
                DecimalFormat df=new DecimalFormat("0.##", new DecimalFormatSymbols(Locale.US));
                String distances = df.format(distance);
                String[] str = BigDecimal.valueOf(distance).toPlainString().split("[.]");
                if(str.length>1){
                    // More than two decimals are truncated, not rounded as the DecimalFormat would
                    // do. For example, 1.238 becomes 1.23, while the formatter would give 1.24.
                    if(str[1].length()>2){
                        distance=Double.parseDouble(str[0]+"."+str[1].substring(0,2));
                    }else{
                        distance=Double.parseDouble(String.valueOf(distances).substring(0));
                    }
                }else{
                    distance=Double.parseDouble(String.valueOf(distances).substring(0));
                }
                canvas.drawText(distance + " " + context.getString(R.string.km), textX, 2 * textOffsetY, mPaint);
            }
        }

    }

    // 选中索引
    private int selectIndex;

    private int downX;
    private int downY;

    private int moveX;
    private int moveY;

    private int distance;

    @SuppressWarnings("resource")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        System.out.println("event.getX()  " + event.getX());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 计算当前绘制位置
                int y = leftOffset + lineSize + mDrawOffset;
                // Drags are measured against downX, starting from the offset saved at touch-down.
                // Returning true below keeps MOVE events arriving.
                downX = (int) event.getX();
                downY = (int) event.getY();
                mSaveOffset = mDrawOffset;
                break;
            case MotionEvent.ACTION_UP:
                System.out.println("mDrawOffset--------------" + mDrawOffset);
                break;
            case MotionEvent.ACTION_MOVE:
                moveX = (int) event.getX();
                distance = moveX - downX;
                mDrawOffset = mSaveOffset + distance;
                System.out.println("mDrawOffset" + mDrawOffset);
                // An offset under leftOffset snaps to 0 so the cursor can sit at the very left.
                if (mDrawOffset < leftOffset) {
                    mDrawOffset = 0;
                }
                if (mDrawOffset > rightOffset) {
                    mDrawOffset = rightOffset;
                }
                // Maps the cursor to the bar beneath it. With a bar width of 82, space 20 and
                // leftOffset 41, an offset of 300 gives 341/102 = 3. The index is capped at 6, the
                // last of the seven days.
                selectIndex = (mDrawOffset + leftOffset) / (mWidth + mSpace);
                if (selectIndex > 6) {
                    selectIndex = 6;
                }
                postInvalidate();
                break;
        }
        super.onTouchEvent(event);
        return true;
    }

}
