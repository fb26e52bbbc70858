/*
 * Draws a seven-bar weekly step chart from AllRecordData entries, with each entry's date under its
 * bar, a draggable marker and a step label for the selected day. Call setContentSize, then
 * setSpace, then setMarginTop, then setData2. onDraw reads mObj, which only setData2 fills, so
 * setData2 must run before the first draw. setData2 stores stepHeight in one of two meanings,
 * chosen by whether the week's maximum exceeds 1000, and onDraw's top formula uses the same test
 * to read it back. Dragging sets mDrawOffset and selectIndex and redraws.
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
import cn.talrolor.zefit2.mykronoz.activity.TabSportsNewStepWeekActivity;
import cn.talrolor.zefit2.mykronoz.model.AllRecordData;

import java.util.List;

public class StepRecordWeekView extends View {

	private static final String TAG="StepRecordWeekView";
	private Paint mPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mContentWidth;
	private int mContentHeight;
	private int mWidth ;
	private int mHeight;
	private int mSpace;
	private int marginTop;
	private int topOffset;
	private int textOffsetY;
	private int lineSize;
	/**
	 * Holds a bar height above the baseline when the maximum is at most 1000, otherwise a gap
	 * measured down from the top of the drawing band.
	 */
	private int []stepHeight=new int[7];
	
	private  int leftOffset;
	private int rightOffset;
	
	private int mDrawOffset;
	private int mSaveOffset;
	private int downY,downX,moveX,distance,moveY;
	private int selectIndex;
	private int[]mData;
	private Object[] mObj;
	private List<AllRecordData> mList;
	private int maxData;
	private 	int average;
	private String mColor[] = {"#A83632","#2E68FF","#1B7A43","#242424","#7C7D7E","#B9BABB"};
	private Context context;
	
	public StepRecordWeekView(Context context)
	{
		super(context);
		mPaint.setTextSize(12*TabSportsNewStepWeekActivity.scale );
		mPaint.setColor(Color.BLACK);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setStyle(Paint.Style.FILL);
		this.context=context;
	}
	public StepRecordWeekView(Context context,AttributeSet attrs)
	{
		super(context,attrs);
		this.context=context;
	}
	public StepRecordWeekView(Context context,AttributeSet attrs,int defStyle)
	{
		super(context,attrs,defStyle);
	}
	
	public void  setMarginTop(int value)
	{
		marginTop=value;
	}
	
	public void setContentSize(int width,int height)
	{
		mContentWidth= width;
		mContentHeight= height;
		
		Log.d(TAG, "==mContentWidth:"+mContentWidth);
		Log.d(TAG, "==mContentHeight:"+mContentHeight);
	}

	public void setSpace(int space)
	{
		mSpace=space;
		// Eight bar widths and seven gaps span the content; e.g. width 480 and space 10 give
		// (480-70)/8 = 51, leftOffset 25 and rightOffset 419.
		mWidth= (mContentWidth-mSpace*7)/8;
		mHeight=mContentHeight*1;
		leftOffset=mWidth/2;
		rightOffset=mContentWidth-mWidth-mSpace;
		topOffset=mHeight/10;
		textOffsetY=(int) (10*TabSportsNewStepWeekActivity.scale);
		lineSize=(int) (1*TabSportsNewStepWeekActivity.scale);
		
		Log.d(TAG, "==mSpace:"+mSpace);
		Log.d(TAG, "==textOffsetY:"+textOffsetY);
		Log.d(TAG, "==lineSize:"+lineSize);
		
		Log.d(TAG, "==mWidth:"+mWidth);
		Log.d(TAG, "==mHeight:"+mHeight);
		
		Log.d(TAG, "==leftOffset:"+leftOffset);
		Log.d(TAG, "==rightOffset:"+rightOffset);
		Log.d(TAG, "==topOffset:"+topOffset);
	}
	
	public void setData(int[]data  )
	{
		mData=data;
		int sum=0;
		for (int i = 0; i < mData.length; i++) {
			if(mData[i]!=0){
				Log.d(">>>", "==>>"+i+":"+mData[i]);
			}
			
			// maxData is not reset in this method, so it only rises from whatever value it already
			// holds.
			if(mData[i]>maxData)
			{
				maxData=mData[i];
			}
			sum+=mData[i];
		}
		average=sum/7;
		for (int i = 0; i < mData.length; i++) {
			
			float f=1f;
			if(maxData!=0)
			{
				// f is the share by which this day falls short of the maximum; e.g. maximum 8000
				// and 2000 steps give 0.75, and with mHeight 300, topOffset 30 and textOffsetY 20
				// the gap is 250*0.75 = 187.
				f=(float)(maxData-mData[i])/(float)maxData;
			}
			int height=(int) ((mHeight-topOffset-textOffsetY)*f);
			stepHeight[i]=height;
		}
	}
	
	public void setData2(List<AllRecordData> list  )
	{
		Log.d(TAG, "周数据总数："+list.size());
		// The list must hold exactly seven entries: stepHeight has seven slots and onDraw reads
		// mObj[0] to mObj[6].
		Object [] tmp = new Object[list.size()];
		for (int i = 0; i < list.size(); i++) {
			tmp[i] = list.get(i);
			Log.d(TAG, "周"+i+"="+list.get(i));
		}
		mObj =tmp;
		maxData=0;
		
		int sum=0;
		for (int i = 0; i < mObj.length; i++) {
			
			AllRecordData ard =(AllRecordData) mObj[i];
			if(ard.steps>maxData)
			{
				maxData=ard.steps;
			}
			sum+=ard.steps;
		}
		// Always divides by 7, whatever the list size.
		average=sum/7;
		float stand;
		// small totals are scaled against a fixed standard, larger ones relative to the maximum
		if(maxData<=1000){
			for (int i = 0; i < mObj.length; i++) {
				AllRecordData ard =(AllRecordData) mObj[i];
				// Example: maximum 800 and marginTop 200 give a 400-step day a bar of 400/1000*200
				// = 80 px above the baseline.
				stand = 1000f;
				float maxH = (float)maxData/(float)stand*(float)marginTop;
				mHeight = (int) maxH;
				float val = (float)ard.steps/(float)stand*(float)marginTop;
				stepHeight[i]=(int) val;
			}
		}else{
			// Restored because the other branch overwrites mHeight with the scaled maximum height.
			mHeight=mContentHeight*1;
			for (int i = 0; i < mObj.length; i++) {
				
				AllRecordData ard =(AllRecordData) mObj[i];
				float f=1f;
				if(maxData!=0)
				{
					f=(float)(maxData-ard.steps)/(float)maxData;
				}
				int height=(int) ((mHeight-topOffset-textOffsetY)*f);
				stepHeight[i]=height;
			}
		}
		
	}

	
	@Override
	protected void onDraw(Canvas canvas) {

		int mStandard;
		for (int i = 0; i < 7; i++) 
		{
			AllRecordData ard =(AllRecordData) mObj[i];
			int cur =ard.steps;
			
			// Colour uses three tiers (1000, 4000 or the maximum), while the height branches in
			// setData2 split only at 1000.
			if(maxData<=1000){
				mStandard = 1000;
			}else if(maxData>1000&&maxData<=4000){
				mStandard = 4000;
			}else{
				mStandard = maxData;
			}
			if(cur<=mStandard*(1/3f))
			{
				mPaint.setColor(Color.parseColor(mColor[0]));
				
			}else if(cur>mStandard*(1/3f)&&cur<=mStandard*(2/3f))
			{
				mPaint.setColor(Color.parseColor(mColor[1]));
			}else{
				mPaint.setColor(Color.parseColor(mColor[2]));
			}
			
			int left =i*(mWidth+mSpace);
			int top;
			if(maxData>1000){
				// Here stepHeight is a gap from the top; e.g. topOffset 30 and gap 187 give top
				// 247, and the busiest day, with gap 0, starts at 60.
				top = topOffset*2+stepHeight[i];
			}else{
				top = marginTop-stepHeight[i];
			}
			int right=mWidth+left;
			int bottom=marginTop;
			// Days with no positive count draw no bar; a top past the baseline is pulled to 3 px
			// above it so a sliver shows.
			if(cur>0){
				if(top>marginTop){
					top = marginTop-3;
				}
				canvas.drawRect(left, top, right, bottom, mPaint);
			}
			
			mPaint.setColor(Color.parseColor(mColor[5]));
			canvas.drawRect(mDrawOffset,0,mDrawOffset+lineSize,marginTop,mPaint);
			
			mPaint.setTextAlign(Paint.Align.CENTER);
			mPaint.setColor(Color.parseColor("#000000"));
			// This size stays on the paint for later draws, including the selected day's step
			// label.
			mPaint.setTextSize(10*TabSportsNewStepWeekActivity.scale );
			// Centre-aligned at leftOffset plus i bar-and-gap widths, which is the centre of bar
			// i.
			canvas.drawText(ard.date, leftOffset+mWidth*i+mSpace*i, marginTop+textOffsetY, mPaint);
			
		}
		int textX;
		// Days 0–3 get the label to the right of the marker, days 4–6 to the left.
		if(selectIndex<4){
			mPaint.setTextAlign(Paint.Align.LEFT);
			textX=leftOffset+mDrawOffset;
		}else{
			mPaint.setTextAlign(Paint.Align.RIGHT);
			textX=leftOffset+mDrawOffset-textOffsetY*2;
		}
		// selectIndex starts at 0, so before any drag the label shows the first day.
		AllRecordData ard =(AllRecordData) mObj[selectIndex];
		if(ard.steps!=0)
		{
			mPaint.setColor(Color.parseColor("#000000"));
			canvas.drawText(ard.steps+" "+context.getString(R.string.bar_title_steps), textX, textOffsetY*2, mPaint);
		}
	}

	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		System.out.println("event.getX()  "+ event.getX());
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			int l=leftOffset+lineSize+mDrawOffset;
			
			downX=(int) event.getX();
			downY=(int) event.getY();
			mSaveOffset = mDrawOffset;
			break;
		// Lifting the finger only logs; the marker stays where the last move left it.
		case MotionEvent.ACTION_UP:
			System.out.println("mDrawOffset--------------"+mDrawOffset);
			
			break;
		case MotionEvent.ACTION_MOVE:
			
			moveX=(int) event.getX();
			distance=moveX-downX;
			mDrawOffset=mSaveOffset+distance;
			System.out.println("mDrawOffset"+mDrawOffset);
			// Offsets below leftOffset snap to 0, and offsets above rightOffset clamp to it.
			if(mDrawOffset<leftOffset)
			{
				mDrawOffset =0;
			}
			
			if(mDrawOffset>rightOffset)
			{
				mDrawOffset=rightOffset;
			}
			// Example: width 51, space 10 and offset 200 give (200+25)/61 = 3.
			selectIndex=(mDrawOffset+leftOffset)/(mWidth+mSpace);
			if(selectIndex>6)
			{
				selectIndex=6;
			}
			this.postInvalidate();
			break;

		default:
			break;
		}
		super.onTouchEvent(event);
		// Returning true keeps the gesture's move events coming to this view.
		return true;
	}


}
