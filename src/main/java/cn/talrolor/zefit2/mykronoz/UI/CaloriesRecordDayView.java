/*
 * Draws a 24-bar chart of hourly calorie values, with a draggable vertical cursor that labels the
 * selected hour and its value. Callers must call setContentSize, setMarginTop and setSpace before
 * setData. setSpace derives the bar width from the content size, and setData scales heights by
 * marginTop into stepHeight, which onDraw then reads. setData must also run before the first draw,
 * because onDraw reads mData directly. Dragging moves the cursor and selects the hour under it.
 */
package cn.talrolor.zefit2.mykronoz.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cn.talrolor.zefit2.mykronoz.R;
import cn.talrolor.zefit2.mykronoz.activity.TabSportsNewCaloriesDayActivity;

public class CaloriesRecordDayView extends View
{
	private int mContentWidth;
	private int mContentHeight;
	private int mWidth;
	private int mHeight;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float[] mData;
	private Context mContext;
	/**
	 * Entries 0, 1 and 2 color bars in the low, middle and high third of the scale; entry 5 colors
	 * the cursor line.
	 */
	private String[] mColor = new String[]{"#A83632","#2E68FF","#1B7A43","#242424","#7C7D7E","#B9BABB"};
	private int marginTop;
	private int mSpace;
	
	
	private float maxData;
	private float average;
	
	private int selectIndex;
	private int moveX;
	private int distance;
	private int downX;
	private int downY;
	private int mDrawOffset;
	private int mSaveOffset;
	
    private int topOffset;
    private int leftOffset;
    private int rightOffset;
    private int lineSize;
    private int textOffsetY;
    
    /**
     * Bar heights in pixels for hours 0 to 23, measured up from marginTop, which is the y of the
     * shared baseline.
     */
    private int[] stepHeight = new int[24];

	public CaloriesRecordDayView(Context context)
	{
		super(context);
		mPaint.setTextSize(12 * TabSportsNewCaloriesDayActivity.scale);
		mPaint.setColor(Color.BLACK);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setStyle(Paint.Style.FILL);
		mContext = context;
	}
	

	
	public CaloriesRecordDayView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public CaloriesRecordDayView(Context context, AttributeSet attrs,
			int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	public void setContentSize(int w, int h)
	{
		this.mContentWidth = w;
		this.mContentHeight = h;
	}
	
	public void setMarginTop(int value)
	{
		this.marginTop = value;
	}
	
	public void setSpace(int s)
	{
		this.mSpace = s;
		
		// 24 bars and the 23 gaps between them share the content width. Example: width 480 and
		// space 4 give (480 - 92) / 24 = 16 px per bar.
		mWidth = (mContentWidth - 23 * mSpace) / 24;
		mHeight = mContentHeight;
		
		leftOffset = mWidth / 2;
		// This is the largest cursor offset. In the example it is 480 - 16 - 4 = 460, which is
		// also the left edge of bar 23 (23 * 20).
		rightOffset = mContentWidth - mWidth - mSpace;
		topOffset = mHeight / 10; // 10等分
		textOffsetY = (int) (10 * TabSportsNewCaloriesDayActivity.scale);
		lineSize = (int) (1 * TabSportsNewCaloriesDayActivity.scale);
	}
	
	/**
	 * Finds the maximum and the sum, then scales each hour by a standard. The standard is 50 if
	 * the maximum is at most 50, 200 if it is at most 200, and otherwise the maximum itself, so a
	 * quiet day is not stretched to full height. Example: a maximum of 120 gives standard 200, so
	 * a value of 100 with marginTop 300 becomes 150 px. The loop reads indexes 0 to 23, so data
	 * needs at least 24 entries.
	 */
	public void setData(float[] data)
	{
		this.mData = data;
		maxData = 0;
		float temp=0;
		for (int i = 0; i < mData.length; i++)
		{
			if(mData[i]>maxData)
			{
				maxData = mData[i]; 
			}
			temp=temp+mData[i];
		}
		average=temp/24;
		
		for (int i = 0; i < stepHeight.length; i++)
		{
			float standard;
			if (maxData <= 50)
			{
				standard = 50;
			}
			else if (maxData > 50 && maxData <= 200)
			{
				standard = 200;
			}
			else
			{
				standard = maxData;
			}
			mHeight = (int) ((maxData / standard)*marginTop);
			stepHeight[i] = (int) ((mData[i] / standard)*marginTop);
		}
		
	}
	
	/**
	 * Colors use their own scale: 100 if the maximum is at most 100, 200 if it is at most 200, and
	 * otherwise the maximum. Example: a maximum of 150 gives standard 200, so 60 is low, 100 is
	 * middle and 140 is high.
	 */
	protected void onDraw(Canvas canvas)
	{
		
		for (int i = 0; i < 24; i++)
		{
			
			float standard;
			float cur = mData[i];
			if (maxData <= 100)
			{
				standard = 100;
			}
			else if (maxData > 100 && maxData <= 200)
			{
				standard = 200;
			}
			else
			{
				standard = maxData;
			}
			if (cur <= (1f / 3 * standard))
			{
				mPaint.setColor(Color.parseColor(mColor[0]));
			}
			else if (cur > (1f / 3 * standard) && cur <= (2f / 3 * standard))
			{
				mPaint.setColor(Color.parseColor(mColor[1]));
			}
			else
			{
				mPaint.setColor(Color.parseColor(mColor[2]));
			}
			
			// Bar i starts at i * (bar width + space) and rises from the baseline by its
			// stepHeight. The clamp stops a negative height from drawing below the baseline.
			int x = i * (mWidth + mSpace);
			int y = marginTop - stepHeight[i];
			if(y>marginTop)
			{
				y=marginTop;
			}
			canvas.drawRect(x, y, mWidth + x, marginTop, mPaint);
		}
		//整体移动偏移
		mPaint.setColor(Color.parseColor(mColor[5]));
		canvas.drawRect(mDrawOffset, 0, lineSize + mDrawOffset, 0 +  marginTop, mPaint);
		
		int textX;
		//确保文字不会显示在最边界
		if (selectIndex < 12)
		{
			mPaint.setTextAlign(Paint.Align.LEFT );
			textX = mDrawOffset + leftOffset + textOffsetY * 2;
			
		}
		else
		{
			mPaint.setTextAlign(Paint.Align.RIGHT);
			textX = mDrawOffset + leftOffset - textOffsetY * 2;
		}
		
		// The two label lines sit at y = textOffsetY and 2 * textOffsetY, and appear only when the
		// selected hour has a positive value.
		if (mData[selectIndex] > 0)
		{
			mPaint.setColor(Color.parseColor("#000000"));
			canvas.drawText(selectIndex +" "+mContext.getString(R.string.sleeps_hint_hours), textX, 1 * textOffsetY, mPaint);
			canvas.drawText(mData[selectIndex] + " "+mContext.getString(R.string.kcal), textX, 2 * textOffsetY, mPaint);
		}
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setColor(Color.parseColor("#000000"));
		// The labels 0, 6, 12 and 18 sit at quarter widths, shifted right by half a bar. The label
		// 23 is placed one bar width in from the right edge.
		canvas.drawText("0", leftOffset, marginTop+textOffsetY, mPaint);
		canvas.drawText("6", leftOffset+mContentWidth*1/4, marginTop+textOffsetY, mPaint);
		canvas.drawText("12", leftOffset+mContentWidth*2/4, marginTop+textOffsetY, mPaint);
		canvas.drawText("18", leftOffset+mContentWidth*3/4, marginTop+textOffsetY, mPaint);
		canvas.drawText("23", mContentWidth-leftOffset*2, marginTop+textOffsetY, mPaint);

	}

	/**
	 * A drag moves the cursor by the finger's horizontal distance from the ACTION_DOWN point,
	 * added to the offset saved there, so each new drag continues from the last position. Offsets
	 * below leftOffset snap to 0, and offsets above rightOffset are capped. The hour is (offset +
	 * half a bar) / slot width. Example: slot 20, half bar 8 and offset 95 give 103 / 20 = 5.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{

		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			int mx = mDrawOffset + leftOffset + lineSize;

			downX = (int) event.getX();
			downY = (int) event.getY();

			mSaveOffset = mDrawOffset;

			break;
		
		case MotionEvent.ACTION_MOVE:

			moveX = (int) event.getX();
			distance = moveX - downX;
			
			mDrawOffset = mSaveOffset + distance;
			if (mDrawOffset < leftOffset)
			{
				mDrawOffset = 0;
			}
			if (mDrawOffset > rightOffset)
			{
				mDrawOffset = rightOffset;
			}
			
			selectIndex = (mDrawOffset + leftOffset) / (mWidth + mSpace);
			
			if (selectIndex > 23)
			{
				selectIndex = 23;
			}
			postInvalidate();

			break;

		case MotionEvent.ACTION_UP:

			break;
		}
		// Returning true claims the gesture, so the following MOVE events keep arriving here.
		super.onTouchEvent(event);
		return true;
	}
	
}
