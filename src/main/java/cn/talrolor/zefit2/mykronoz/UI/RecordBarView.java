package cn.talrolor.zefit2.mykronoz.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * What the week and month bar charts of sleep and month steps share, drawn as StepRecordWeekView
 * and CaloriesRecordMonthView draw theirs: one bar per day on the line marginTop, coloured red,
 * blue or green by thirds of the standard, the day's label under it, and a marker the user drags
 * across to pick a day, whose value is written beside the marker.
 */
abstract class RecordBarView extends View
{
	protected Context context;
	protected Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	// screen density, as the tab pages' scale
	protected float scale;
	private String[] mColor = new String[]{"#A83632","#2E68FF","#1B7A43","#242424","#000000","#B9BABB"};

	// a week spreads 7 bars over 8 widths and 7 spaces, a month 31 bars over 31 widths and 30 spaces
	private int mSlots;
	private int mSpaceCount;
	private int mWidthCount;
	// from this day on the selected value is written left of the marker
	private int mLeftTextFrom;

	private int mContentWidth;
	private int mContentHeight;
	private int marginTop;
	private int mSpace;
	private int mWidth;
	private int leftOffset;
	private int rightOffset;
	private int topOffset;
	private int textOffsetY;
	private int lineSize;

	private int downX;
	private int mSaveOffset;
	private int mDrawOffset;
	int selectIndex;

	private float[] mValues;
	private String[] mLabels;
	// the value a bar reaches full height at, and whose thirds set the colours (at least the largest value)
	protected float standard;

	RecordBarView(Context context, int slots, int spaceCount, int widthCount, int leftTextFrom)
	{
		super(context);
		this.context = context;
		this.mSlots = slots;
		this.mSpaceCount = spaceCount;
		this.mWidthCount = widthCount;
		this.mLeftTextFrom = leftTextFrom;
		scale = context.getResources().getDisplayMetrics().density;
		mPaint.setTextSize(12 * scale);
		mPaint.setColor(Color.BLACK);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setStyle(Paint.Style.FILL);
	}

	public void setMarginTop(int value)
	{
		marginTop = value;
	}

	public void setContentSize(int width, int height)
	{
		mContentWidth = width;
		mContentHeight = height;
	}

	/** Needs setContentSize first. */
	public void setSpace(int space)
	{
		mSpace = space;
		mWidth = (mContentWidth - mSpace * mSpaceCount) / mWidthCount;
		leftOffset = mWidth / 2;
		rightOffset = mContentWidth - mWidth - mSpace;
		topOffset = mContentHeight / 10;
		textOffsetY = (int) (10 * scale);
		lineSize = (int) (1 * scale);
	}

	/** One value and one axis label (may be empty) for each day, in order. */
	protected void setValues(float[] values, String[] labels)
	{
		mValues = values;
		mLabels = labels;
	}

	/** The scale of the bars' heights for the largest value max. */
	protected float heightStandard(float max)
	{
		return Math.max(max, standard);
	}

	/** The value whose thirds part red, blue and green bars, for the largest value max. */
	protected float colourStandard(float max)
	{
		return heightStandard(max);
	}

	/** The selected day's value as written beside the marker. */
	protected abstract String valueText(float value);

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (mValues == null)
		{
			return;
		}
		float max = 0;
		for (float v : mValues)
		{
			max = Math.max(max, v);
		}
		float heightStd = heightStandard(max);
		float colourStd = colourStandard(max);
		// a bar of the standard reaches 2 * topOffset from the top
		int usableHeight = marginTop - topOffset * 2;
		int count = Math.min(mValues.length, mSlots);
		for (int i = 0; i < count; i++)
		{
			float cur = mValues[i];
			if (cur <= colourStd / 3f)
			{
				mPaint.setColor(Color.parseColor(mColor[0]));
			}
			else if (cur <= colourStd * 2f / 3f)
			{
				mPaint.setColor(Color.parseColor(mColor[1]));
			}
			else
			{
				mPaint.setColor(Color.parseColor(mColor[2]));
			}
			int left = i * (mWidth + mSpace);
			// days without a value get no bar; a tiny value still shows 3 px
			if (cur > 0 && heightStd > 0)
			{
				int top = marginTop - (int) (usableHeight * cur / heightStd);
				if (top > marginTop - 3)
				{
					top = marginTop - 3;
				}
				canvas.drawRect(left, top, left + mWidth, marginTop, mPaint);
			}
			if (mLabels[i] != null && mLabels[i].length() > 0)
			{
				mPaint.setTextAlign(Paint.Align.CENTER);
				mPaint.setColor(Color.parseColor(mColor[4]));
				mPaint.setTextSize(10 * scale);
				canvas.drawText(mLabels[i], leftOffset + left, marginTop + textOffsetY, mPaint);
			}
		}
		mPaint.setColor(Color.parseColor(mColor[5]));
		canvas.drawRect(mDrawOffset, 0, mDrawOffset + lineSize, marginTop, mPaint);

		// written right of the marker over the first days, left of it over the rest, to stay in view
		int textX;
		if (selectIndex < mLeftTextFrom)
		{
			mPaint.setTextAlign(Paint.Align.LEFT);
			textX = leftOffset + mDrawOffset;
		}
		else
		{
			mPaint.setTextAlign(Paint.Align.RIGHT);
			textX = leftOffset + mDrawOffset - textOffsetY * 2;
		}
		if (selectIndex >= 0 && selectIndex < count && mValues[selectIndex] != 0)
		{
			mPaint.setColor(Color.parseColor("#000000"));
			mPaint.setTextSize(10 * scale);
			canvas.drawText(valueText(mValues[selectIndex]), textX, textOffsetY * 2, mPaint);
		}
	}

	/**
	 * Dragging moves the marker by the finger's way since it went down, within 0 and rightOffset
	 * (a marker less than half a bar from the left edge goes to 0); the day selected is the one
	 * under the marker's offset plus half a bar, at most the last day.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			downX = (int) event.getX();
			mSaveOffset = mDrawOffset;
			break;
		case MotionEvent.ACTION_MOVE:
			mDrawOffset = mSaveOffset + (int) event.getX() - downX;
			if (mDrawOffset < leftOffset)
			{
				mDrawOffset = 0;
			}
			if (mDrawOffset > rightOffset)
			{
				mDrawOffset = rightOffset;
			}
			selectIndex = (mDrawOffset + leftOffset) / (mWidth + mSpace);
			int count = mValues == null ? 0 : Math.min(mValues.length, mSlots);
			if (selectIndex >= count)
			{
				selectIndex = count - 1;
			}
			postInvalidate();
			break;
		default:
			break;
		}
		super.onTouchEvent(event);
		return true;
	}
}
