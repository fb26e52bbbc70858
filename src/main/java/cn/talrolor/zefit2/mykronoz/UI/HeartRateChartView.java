/*
 * Draws heart-rate samples as a smoothed line over a time window within one day, with grid lines
 * from 0 to 200 bpm and red and yellow lines at the configured maximum and minimum bpm. A tap
 * selects the nearest sample and shows its value and time, both on the chart and in an optional
 * TextView. One finger pans the window and two fingers zoom it. setData supplies the samples and
 * the day bounds (MIN_TIME/MAX_TIME) but does not redraw. After the first global layout, init
 * picks the starting window, fills pointList and reads the thresholds from preferences. Every pan
 * or zoom step clears pointList, recomputes min_time/max_time, rebuilds the points and
 * invalidates.
 */
package cn.talrolor.zefit2.mykronoz.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import apps.utils.ConfigHelper;
import apps.utils.TimesrUtils;

import cn.talrolor.zefit2.mykronoz.R;
import cn.talrolor.zefit2.mykronoz.model.HeartRateData;
import cn.talrolor.zefit2.mykronoz.model.Point;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class HeartRateChartView extends View {
    private String TAG = getClass().getSimpleName();

    /**
     * Static, so every instance shares this one Paint, and onDraw resets its colour, style and
     * alignment before each use.
     */
    private static Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // View size and position
    private int self_width, self_height, self_left, self_right;
    /**
     * Window bounds at the start of the current gesture; drag offsets and zoom scaling are
     * computed from these, not from the live window, and ACTION_UP and init refresh them.
     */
    private long static_max, static_min;
    // Touch positions
    private float prevx, prevy, curx, cury;
    /**
     * Index of the selected sample, or -1 for none; it indexes both pointList and heartRateDatas,
     * which line up because convertData2Point adds one point per sample in order.
     */
    private int linex = -1, midx;
    /**
     * min_val..max_val is the bpm range stretched over the view height; mode holds NONE, DRAG or
     * ZOOM.
     */
    private int mode = 0, min_val = 20, max_val = 230;
    /**
     * Field rate is the zoom factor prevd/curd, kept between 0.1 and 10; above 1 (fingers closer
     * together) the window widens.
     */
    private float prevd, curd, rate;

    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;

    /**
     * All of these are in seconds: init divides the clock millis by 1000 and onDraw multiplies by
     * 1000 to format. Upper-case fields are the day bounds, lower-case fields the visible window,
     * and touch_time is the timestamp under the pinch centre.
     */
    private long MIN_TIME, MAX_TIME, min_time, max_time, total_time, touch_time;

    private List<HeartRateData> heartRateDatas = new ArrayList<HeartRateData>();

    private List<Point> pointList = new ArrayList<Point>();

    private boolean isFirstDraw = true;
    private TextView textView;
    /**
     * Static and shared by all instances; only init reads it, so it must be set before the first
     * layout.
     */
    public static boolean isShowWholeDay = false;

    /**
     * Defaults for the Max line (180) and Min line (40); the first layout replaces them with the
     * preference values unless those are -1.
     */
    private int topLine = 180;
    private int bottomLine = 40;

    private Calendar calendar;

    public HeartRateChartView(Context context) {
        super(context);
        initLength();
    }

    public HeartRateChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLength();
    }

    public HeartRateChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLength();
    }

    public TextView getTextView() {
        return this.textView;
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
        SpannableString spanStr = new SpannableString("000");
        spanStr.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_color_black)), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        this.textView.setText(spanStr);
    }

    /**
     * A non-null list is kept by reference; null clears the current list in place. Points are not
     * rebuilt and nothing is invalidated here, so new data shows only after init or a gesture runs
     * convertData2Point.
     */
    public void setData(List<HeartRateData> heartRateDatas, Calendar calendar) {
        if (heartRateDatas != null) {
            this.heartRateDatas = heartRateDatas;
        } else {
            this.heartRateDatas.clear();
        }

        this.calendar = calendar;
        MIN_TIME = TimesrUtils.getTimesMorning1(calendar);
        MAX_TIME = TimesrUtils.getTimesLastSec1(calendar);

        Log.i(TAG, "==>>MIN_TIME: " + MIN_TIME);
        Log.i(TAG, "==>>MAX_TIME: " + MAX_TIME);
    }

    /**
     * Maps the heart rate data to pixel points for the current time range.
     */
    private void convertData2Point() {
        Log.i(TAG, "==>>convertData2Point():rate: ");
        Log.i(TAG, "==>>min_time: " + min_time);
        Log.i(TAG, "==>>max_time: " + max_time);
        Log.i(TAG, "==>>(max_time - min_time): " + (max_time - min_time));
        Log.i(TAG, "==>>total_time: " + total_time);

        // Example: 1080 px over a 10800 s window gives 0.1 px/s, so a sample 3600 s after min_time
        // lands at x = 360. Samples outside the window get x below 0 or beyond the width and are
        // still added.
        float rate = (float) (self_width) / (max_time - min_time); // Mapping ratio
        // Example: with a height of 1050, 210 bpm of range gives 5 px/bpm, so 80 bpm maps to (230
        // - 80) * 5 = 750 and 230 bpm maps to the top.
        float rate1 = (float) (self_height) / (max_val - min_val); // Mapping ratio
        Log.i(TAG, "==>>convertData2Point():rate: " + rate + ", " + rate1);

        // Appends without clearing, so every caller clears pointList first; otherwise old and new
        // points would mix and break the index match with heartRateDatas.
        for (HeartRateData heartRateData : heartRateDatas) {
                int x = (int) ((heartRateData.heartRate_time_stamp - min_time) * rate);
                int y = (int) ((max_val - heartRateData.heartRate_value) * rate1);
                pointList.add(new Point(x, y));
                Log.i(TAG, "==>>point:" + x + ", " + y);
        }
    }

    /**
     * Initialization interface
     */

    public void initLength() {
        /**
         *Access to the width and height of the view
         */
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            /**
             * The method can be used when the layout tree state changes or when a View on the tree is possible to become visible, invisible, or drawn.
             */
            @Override
            public void onGlobalLayout() {
                // The size is only known after layout, which is why init is deferred to this
                // listener rather than run in the constructors.
                self_width = getWidth();
                self_height = getHeight();
                self_left = getLeft();
                self_right = getRight();
                Log.i(TAG, "==>>w,h,l,r: " + self_width + ", " + self_height + ", " + self_left + ", " + self_right);
                if (isFirstDraw) {
                    init();
                    isFirstDraw = false;

                    //bottom line, top line
                    int bLine = (Integer) ConfigHelper.getSharePref(getContext(), "setting", "HEART_RATE_MIN_BPM", 2);
                    // The threshold preferences are read with a default argument of 2; a stored -1
                    // keeps the built-in line.
                    if (bLine != -1) {
                        bottomLine = bLine;
                    }
                    int tLine = (Integer) ConfigHelper.getSharePref(getContext(), "setting", "HEART_RATE_MAX_BPM", 2);
                    if (tLine != -1) {
                        topLine = tLine;
                    }


                    // Once the listener is removed, self_width and the other size fields keep
                    // their first-layout values for all later mapping.
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

    }

    public void init() {
        // Minimum Abscissa
        Log.i(TAG, "==>>isShowWholeDay: " + isShowWholeDay);

        // Whole-day mode spans the setData bounds; otherwise the window is the 3 hours (10800 s)
        // ending now.
        if(isShowWholeDay) {
            max_time = MAX_TIME;
            min_time = MIN_TIME;
        } else {
            max_time = Calendar.getInstance().getTime().getTime()/1000;
            min_time = max_time - 3600 * 3L;
        }
        
        Log.i(TAG, "==>>MIN_TIME1: " + MIN_TIME);
        Log.i(TAG, "==>>MAX_TIME1: " + MAX_TIME);


        total_time = max_time - min_time;
        // Seeds the gesture baseline so the first drag or pinch starts from this window.
        static_min = min_time;
        static_max = max_time;
        pointList.clear();
        convertData2Point();
        Log.v(TAG, "before onDraw:" + pointList.size());
        invalidate();
        mPaint.setColor(Color.parseColor("#666666"));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(5);

        performClick();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draw axis
        mPaint.setTextSize(40);
        mPaint.setTextAlign(Paint.Align.RIGHT);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.parseColor("#666666"));

        // The grid loop draws 200, 160, 120, 80, 40 and 0 bpm. With a height of 1050 (5 px/bpm),
        // 200 bpm sits at y = 150, while 0 bpm falls below the bottom edge because the range
        // starts at 20.
        float rate = (float) (self_height) / (max_val - min_val); // Mapping ratio
        for (int i = 0; i < 6; i++) {
            float y = rate * (max_val - (200 - i * 40));
            canvas.drawText("" + (200 - i * 40), 80, y, mPaint);
            canvas.drawLine(90, y, self_width, y, mPaint);
        }

        Rect rect = new Rect();
        // "Max" is measured at text size 40 so both labels sit two label-widths in from the right
        // edge and 5 px above their lines.
        mPaint.getTextBounds("Max", 0, "Max".length(), rect);
        mPaint.setColor(Color.RED);
        canvas.drawLine(0, rate * (max_val - topLine), self_width, rate * (max_val - topLine), mPaint);
        canvas.drawText("Max", self_width - rect.width() * 2, (max_val - topLine) * rate - 5, mPaint);

        mPaint.setColor(Color.YELLOW);
        canvas.drawLine(0, rate * (max_val - bottomLine), self_width, rate * (max_val - bottomLine), mPaint);
        canvas.drawText("Min", self_width - rect.width() * 2, (max_val - bottomLine) * rate - 5, mPaint);

        // Any exception from the list lookups is printed and skipped, so the axes and curve still
        // draw.
        try {
            // -1 means no selection.
            if (linex != -1) {
                if(textView !=null){
                    String actualShow = "" + heartRateDatas.get(linex).heartRate_value;
                    SpannableString spanStr = new SpannableString(actualShow);
                    // Values are zero-padded to three digits and only the pad zeros get the
                    // text_color_black span, e.g. 72 becomes "072" with the first character
                    // coloured; values of 3 or more digits get no span.
                    if (actualShow.length() == 1) {
                        actualShow = "00" + actualShow;
                        spanStr = new SpannableString(actualShow);
                        spanStr.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_color_black)), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else if (actualShow.length() == 2) {
                        actualShow = "0" + actualShow;
                        spanStr = new SpannableString(actualShow);
                        spanStr.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_color_black)), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    textView.setText(spanStr);
                }

                mPaint.setTextAlign(Paint.Align.LEFT);
                mPaint.setColor(Color.parseColor("#000000"));
                canvas.drawText(" " + heartRateDatas.get(linex).heartRate_value + " bpm", pointList.get(linex).px, 100, mPaint);
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                // The time is converted back from the point's integer pixel x through x2Timestamp,
                // so it can differ from the sample's own timestamp by up to about one pixel's
                // worth of seconds.
                canvas.drawText(" " + sdf.format(new Date(x2Timestamp(pointList.get(linex).px) * 1000)) + " ", pointList.get(linex).px, 150, mPaint);
                mPaint.setColor(Color.parseColor("#666666"));
                canvas.drawLine(pointList.get(linex).px, 0, pointList.get(linex).px, self_height, mPaint);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        mPaint.setColor(Color.parseColor("#bb0000"));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(5);
        Point startp = new Point();
        Point endp = new Point();
        // Each pair of neighbouring points is joined by a cubic curve whose control points both
        // sit at the midpoint x, one at the start height and one at the end height, giving a
        // smooth step. Fewer than two points draws no curve.
        for (int i = 0; i < pointList.size() - 1; i++) {
            startp = pointList.get(i);
            endp = pointList.get(i + 1);

            int wt = (startp.px + endp.px) / 2;
            Point p3 = new Point();
            Point p4 = new Point();
            p3.py = startp.py;
            p3.px = wt;
            p4.py = endp.py;
            p4.px = wt;

            Path path = new Path();
            path.moveTo(startp.px, startp.py);
            path.cubicTo(p3.px, p3.py, p4.px, p4.py, endp.px, endp.py);
            canvas.drawPath(path, mPaint);

        }
        Log.v(TAG, "ondraw--heartRateDatas.size():" + heartRateDatas.size());
        Log.v(TAG, "ondraw--pointList.size():" + pointList.size());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        Log.i(TAG, "==>>event = " + event.getAction());
        // Masking drops the pointer index bits, so POINTER_DOWN and POINTER_UP match whichever
        // finger triggers them.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mode = DRAG;
                prevx = event.getX();
                // A touch farther than one view width from every point, or an empty list, gives -1
                // and clears the selection.
                linex = getClosestValueIndex((int) prevx);
                invalidate();
                Log.i(TAG, "==>>x,y: " + event.getX() + ", " + event.getY());
                break;
            case MotionEvent.ACTION_UP:
                // Commits the current window as the baseline for the next gesture.
                static_max = max_time;
                static_min = min_time;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Dropping to NONE means the remaining finger does not pan until a new ACTION_DOWN
                // starts a drag.
                mode = NONE;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                linex = -1; // Hide the selected value marker while zooming
                midx = (int) (event.getX(0) + event.getX(1)) / 2;
                // The timestamp under the midpoint of the two fingers stays fixed while zooming.
                touch_time = x2Timestamp(midx);
                Log.i(TAG, "==>>midx: " + midx);
                Log.i(TAG, "==>>touch_time: " + touch_time);
                Log.i(TAG, "==>>x,y: " + event.getX() + ", " + event.getY());
                Log.i(TAG, "==>>pointCount = " + event.getPointerCount());
                mode = ZOOM;
                if (event.getPointerCount() > 1) {
                    prevd = spacing(event);
                    Log.i(TAG, "==>>space prevd: " + prevd);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG) {
                    pointList.clear();
                    curx = event.getX();
                    // Seconds per pixel uses float division. For 10800 s over
                    // 1080 px that is 10, so dragging right by 50 px moves the window 500 s
                    // earlier. Clamping one end does not move the other, so the window shrinks at
                    // the day edges.
                    min_time = (int) (((float) total_time / self_width) * (int) (prevx - curx)) + static_min;
                    max_time = (int) (((float) total_time / self_width) * (int) (prevx - curx)) + static_max;
                    if (min_time <= MIN_TIME) {
                        min_time = MIN_TIME;
                    }
                    if (max_time >= MAX_TIME) {
                        max_time = MAX_TIME;
                    }
                    convertData2Point();
                    invalidate();
                }
                if (mode == ZOOM) {
                    pointList.clear();
                    curd = spacing(event);
                    Log.i(TAG, "==>>space curd: " + curd);
                    // Example: spreading from 200 px to 400 px gives 0.5, which halves the window
                    // around touch_time.
                    rate = prevd / curd;
                    if (rate > 10) {
                        rate = 10; // Scaling limit
                    }
                    if (rate < 0.1) {
                        rate = (float) 0.1;
                    }
                    Log.i(TAG, "==>>rate: " + rate);
                    changeTimeRange();
                    convertData2Point();
                    invalidate();
                }
                break;
        }
        return true;

    }

    /**
     * Returns the straight-line distance between the first two pointers.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    // The middle point of the two fingers
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Sets only the live window and its width; it does not update the gesture baseline or rebuild
     * points, so the change shows after the next conversion.
     */
    public void setTimeRange(long min_time, long max_time) {
        this.min_time = min_time;
        this.max_time = max_time;
        total_time = max_time - min_time;
    }

    /**
     * The value of the X axis is converted to a time stamp.
     */
    private long x2Timestamp(int x) {
        // Inverse of the x mapping in convertData2Point. Example: x = 540 on a 1080 px view with a
        // 10800 s window gives min_time + 5400.
        return (long) ((max_time - min_time) * (((float) x) / (self_width)) + min_time);
    }


    private void changeTimeRange() {
        // Scales the baseline's distances from touch_time by rate. Example: touch_time =
        // static_min + 6000, static_max = static_min + 10800, rate 0.5 gives min = touch_time -
        // 3000 and max = touch_time + 2400. Since the baseline only moves on ACTION_UP, each move
        // scales the gesture's starting window rather than compounding.
        min_time = (long) (touch_time - (touch_time - static_min) * rate);
        max_time = (long) (touch_time + (static_max - touch_time) * rate);
        if (min_time <= MIN_TIME) {
            min_time = MIN_TIME;
        }
        if (max_time >= MAX_TIME) {
            max_time = MAX_TIME;
        }
        // total_time is updated so a later drag converts pixels to seconds at the zoomed scale.
        total_time = max_time - min_time;
    }

    /**
     * Finds the index of the point nearest to x in the point list.
     */
    private int getClosestValueIndex(int x) {
        // Starting at the view width means no point farther than one width is picked. An empty
        // list returns -1, which means no selection.
        int dif = self_width, tmp;
        int res = -1;
        for (int i = 0; i < pointList.size(); i++) {
            tmp = Math.abs(x - pointList.get(i).px);
            // The strict comparison keeps the earliest index when two points are equally near.
            if (tmp < dif) {
                dif = tmp;
                res = i;
            }
        }
        return res;
    }

}
