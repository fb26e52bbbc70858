/*
 * Draws a month of daily calorie bars in 31 slots, taking each value from the steps field of an
 * AllRecordData entry. A draggable cursor labels the selected day's value. As in the day view,
 * setContentSize, setMarginTop and setSpace must come before setData, and setData must come before
 * drawing. setStandard reads the maxData found by setData, so it must come after setData. Bar
 * heights are computed ahead of time into stepHeight, and onDraw reads them one of two ways
 * depending on whether the maximum is above 50.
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
import cn.talrolor.zefit2.mykronoz.activity.TabSportsNewCaloriesMonthActivity;
import cn.talrolor.zefit2.mykronoz.model.AllRecordData;

import java.util.ArrayList;
import java.util.List;

public class CaloriesRecordMonthView extends View
{
	private int mContentWidth;
	private int mContentHeight;
	private int mZWidth;
	private int mZHeight;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Context context;
	private String[] mColor = new String[]{"#A83632","#2E68FF","#1B7A43","#242424","#000000","#B9BABB"};
	private int marginTop;
	private int mSpace;
	
	private int standard;
	private int average;
	private int maxData;
	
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
    
    private int textHeight;

    /**
     * Per-day values built by setData. When the maximum is at most 50, each value is a bar height
     * above the baseline. Otherwise it is the gap from the top of the plot down to the top of the
     * bar.
     */
    private ArrayList<Integer> stepHeight = new ArrayList<Integer>();
    private List<AllRecordData> data;
    /**
     * The offset from the top of the plot at which setStandard places the standard value on the
     * maximum-scaled axis.
     */
    private int standardHeight;
	private int pageCount;
	private LoadCallBack loadCallBack;
	
	public CaloriesRecordMonthView(Context context)
	{
		super(context);
		mPaint.setTextSize(12 * TabSportsNewCaloriesMonthActivity.scale);
		mPaint.setColor(Color.BLACK);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setStyle(Paint.Style.FILL);
		this.context = context;
		
	}
	
	public CaloriesRecordMonthView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
	}

	public CaloriesRecordMonthView(Context context, AttributeSet attrs,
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
		
		// 31 slots and 30 gaps share the width. Example: width 480 and space 4 give (480 - 120) /
		// 31 = 11 px per bar.
		mZWidth = (mContentWidth - (30 * mSpace)) / 31;
		mZHeight = mContentHeight;
		
		leftOffset = mZWidth / 2;
		rightOffset = mContentWidth - mZWidth - mSpace;
		topOffset = mZHeight / 10; // 10等分
		textOffsetY = (int) (10 * TabSportsNewCaloriesMonthActivity.scale);
		lineSize = (int) (1 * TabSportsNewCaloriesMonthActivity.scale);
	}
	
	public void setData(List<AllRecordData> data)
	{
		this.data = data;
			pageCount=data.size()/31;
		int temp = 0;
		for (int i = 0; i < data.size(); i++)
		{
			if(data.get(i).steps>maxData)
			{
				maxData = data.get(i).steps;
			}
			temp=temp+data.get(i).steps;
		}
		// This is an integer average. An empty list gives 0 instead of dividing by zero.
		average = data.size() > 0 ? temp / data.size() : 0;
		
		// When the maximum is 50 or less, heights are scaled against a fixed 50 from the baseline:
		// 25 with marginTop 300 gives 150 px. Above 50, each value is stored as the empty space
		// above its bar, (max - value) / max of (mZHeight - textHeight). The busiest day gets 0,
		// and a day at half the maximum gets half that height.
		if (maxData <= 50)
		{
			for (int i = 0; i < data.size(); i++)
			{
				float standard = 50;
				stepHeight.add((int) ((data.get(i).steps / standard)*marginTop));
			}
		}
		else
		{
			for (int i = 0; i < data.size(); i++)
			{
				float height;
				if(0==maxData){
					height=1.0f;
				}else{
					height=(float)(maxData-data.get(i).steps)/maxData;
				}
				int temp1 = (int) ( (mZHeight - textHeight) * height);
				stepHeight.add(temp1);
			}
		}
	}
	
	/**
	 * Maps the standard onto the same top-down scale setData uses above 50. A standard at or above
	 * the maximum sits at 0, the top, and a standard at half the maximum sits halfway down. With
	 * no data (maximum 0) it is placed at the midpoint.
	 */
	public void setStandard(int std)
	{
		this.standard=std;
		float temp;
		if(0==maxData){
			temp=0.5f;
		}else{
			if(maxData-std>0){
				temp=(float)(maxData-std)/maxData;
			}else{
				temp=0;
			}
		}
		standardHeight = (int) ((mZHeight - textHeight) * temp);
	}
	
	public void setLoadCallBack(LoadCallBack load)
	{
		this.loadCallBack = load;
	}
	
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		for (int i = 0; i < data.size(); i++)
		{
			int standard;
			int cur = data.get(i).steps;
			Log.d("CaloriesRecordMonthView", "cur:"+cur);
			// The color scale is the larger of maxData and the standard, split into thirds.
			// Example: standard 300 and maximum 240 give thresholds of 100 and 200.
			if(maxData>this.standard){
				standard=maxData;
			}else{
				standard=this.standard;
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
			
			int x = i * (mZWidth + mSpace);
			
			int y;
			// Above 50, the bar top is 2 * topOffset plus the stored gap, so the busiest day
			// starts 2 * topOffset below the top of the view. Otherwise the bar top is the
			// baseline minus the stored height.
			if (maxData > 50)
			{
				y = topOffset*2 + stepHeight.get(i);
			}
			else
			{
				y = marginTop - stepHeight.get(i);
			}
			// Zero values draw no bar. A bar top that falls below the baseline is pulled up to 3
			// px above it, so a small positive day still shows as a thin bar.
			if (cur > 0)
			{
				if (y > marginTop)
				{
					y = marginTop - 3;
				}
				canvas.drawRect(x, y, mZWidth + x, marginTop, mPaint);
			}
			mPaint.setTextAlign(Paint.Align.CENTER);
			mPaint.setColor(Color.parseColor(mColor[4]));
			mPaint.setTextSize(10 * TabSportsNewCaloriesMonthActivity.scale);
			// Only odd day numbers (1, 3, 5 and so on) are labeled, each centered under its bar.
			if((i+1)%2==1){
				canvas.drawText(""+(i+1), mZWidth/2 +x, marginTop + textOffsetY * 1, mPaint);
			}
		}
		//整体移动偏移
		mPaint.setColor(Color.parseColor(mColor[5]));
		canvas.drawRect(mDrawOffset, 0, lineSize + mDrawOffset, 0 +  marginTop, mPaint);
		
		
		mPaint.setTextSize(10 * TabSportsNewCaloriesMonthActivity.scale);
		int textX;
		
		// Indexes 0 to 14 (days 1 to 15) put the value label to the right of the cursor; later
		// days put it to the left.
		if (selectIndex < 15)
		{
			mPaint.setTextAlign(Paint.Align.LEFT );
			textX = mDrawOffset + leftOffset + textOffsetY * 1;  
			
		}
		else
		{
			mPaint.setTextAlign(Paint.Align.RIGHT);
			textX = mDrawOffset + leftOffset - textOffsetY * 1 ;
		}
		
		// This check covers an empty list and a selectIndex beyond the end of the list.
		if(data.size()>0&&data.size()>selectIndex)
		{
			int step = data.get(selectIndex).steps;
			if (step > 0 )
			{
				mPaint.setColor(Color.parseColor("#000000"));
				canvas.drawText(step + " "+context.getString(R.string.kcal), textX , textOffsetY * 2, mPaint);
			}
		}
		
	}
	
	/**
	 * Drag handling matches the day view, except that slots are mZWidth + mSpace wide. The index
	 * is also capped at the last data entry rather than at 23, so a short month cannot select a
	 * day it does not have.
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
			selectIndex = (mDrawOffset + leftOffset) / (mZWidth + mSpace);
			if (selectIndex >= data.size())
			{
				selectIndex = data.size() - 1;
			}
			postInvalidate();

			break;

		case MotionEvent.ACTION_UP:

			break;
		}
		super.onTouchEvent(event);
		return true;
	}
	
	public interface LoadCallBack
	{
		public void load();
	}
}
