/*
 * Draws a 24-bar chart of hourly step counts and colours each bar by the third of a scale standard
 * it reaches. It also draws a vertical marker the user drags to read one hour's count. Call
 * setContentSize before setSpace, which derives bar width and offsets from the content width. Call
 * setMarginTop before setData, which scales heights against that baseline. setData must run before
 * the first draw, because onDraw reads mData and stepHeight; dragging updates mDrawOffset and
 * selectIndex, then redraws.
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
import cn.talrolor.zefit2.mykronoz.activity.TabSportsNewActivity;

public class StepRecordView extends View {

	private Paint mPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mContentWidth;
	private int mContentHeight;
	private int mWidth ;
	private int mHeight;
	private int mSpace;
	private int marginTop;
	private int topOffset;
	private int textOffsetY;
	/**
	 * onDraw reads indices 0 to 23 and setData writes one entry per data value, so data must hold
	 * exactly 24 entries.
	 */
	private int []stepHeight=new int[24];
	private int lineSize;
	/**
	 * Sum of the negative entries seen by the last setData call; it is added to every entry equal
	 * to the maximum.
	 */
	private int fu=0;
	
	private  int leftOffset;
	private int rightOffset;
	
	private int mDrawOffset;
	private int mSaveOffset;
	private int downY,downX,moveX,distance,moveY;
	private int selectIndex;
	private int[]mData;
	private int maxData;
	private 	int average;
	private String mColor[] = {"#A83632","#2E68FF","#1B7A43","#242424","#7C7D7E","#B9BABB"};
	private Context context;
	
	public StepRecordView(Context context)
	{
		super(context);
		// The first two constructors set up the paint and context that onDraw uses for its text.
		mPaint.setTextSize(12*TabSportsNewActivity.scale );
		mPaint.setColor(Color.BLACK);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setStyle(Paint.Style.FILL);
		this.context=context;
	}
	public StepRecordView(Context context,AttributeSet attrs)
	{
		super(context,attrs);
		mPaint.setTextSize(12*TabSportsNewActivity.scale );
		mPaint.setColor(Color.BLACK);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setStyle(Paint.Style.FILL);
		this.context=context;
	}
	public StepRecordView(Context context,AttributeSet attrs,int defStyle)
	{
		super(context,attrs,defStyle);
	}
	
	public void setContentSize(int width,int height)
	{
		mContentWidth= width;
		mContentHeight= height;
	}
	public void  setMarginTop(int value)
	{
		marginTop=value;
	}

	public void setSpace(int space)
	{
		mSpace=space;
		// 24 bars share the width with 23 gaps; e.g. width 480 and space 4 give (480-92)/24 = 16,
		// leftOffset 8 and rightOffset 460.
		mWidth= (mContentWidth-mSpace*23)/24;
		mHeight=mContentHeight;
		leftOffset=mWidth/2;
		rightOffset=mContentWidth-mWidth-mSpace;
		topOffset=mHeight/10;
		textOffsetY=(int) (10*TabSportsNewActivity.scale);
		lineSize=(int) (1*TabSportsNewActivity.scale);
	}
	
	public void setData(int[]data)
	{
		mData=data;
		int sum=0;
		fu=0;
		maxData=0;
		for (int i = 0; i < mData.length; i++) {
			if(mData[i]!=0){
				Log.d(">>>", "==>>"+i+":"+mData[i]);
			}
			if(mData[i]<0){
				fu+=mData[i];
			}
			if(mData[i]>maxData)
			{
				maxData=mData[i];
			}
			sum+=mData[i];
		}
		// Each entry equal to the maximum becomes maximum plus fu; e.g. {-50, 300, 300} becomes
		// {-50, 250, 250}. With no positive entry the maximum stays 0, so every zero entry becomes
		// fu.
		int []tmp=new int [mData.length];
		for (int i = 0; i < mData.length; i++) {
			if(maxData==mData[i]){
				tmp[i]=maxData+fu;
			}else{
				tmp[i]=mData[i];
			}
			
		}
		mData=tmp;
		 // Always divides by 24, whatever the data length.
		 average=sum/24;
		for (int i = 0; i < mData.length; i++) {
			// scale bar heights against a fixed step standard
			float stand;
			// Example: a maximum of 2500 picks 4000, so with marginTop 200 a 1000-step hour is
			// 1000/4000*200 = 50 px tall; above 4000 the tallest bar reaches marginTop.
			if(maxData<=1000){
				stand = 1000f;
			}else if(maxData>1000&&maxData<=4000){
				stand = 4000f;
			}else{
				stand = maxData;
			}
			float maxH = (float)maxData/(float)stand*(float)marginTop;
			mHeight = (int) maxH;
			float val = (float)mData[i]/(float)stand*(float)marginTop;
			stepHeight[i]=(int) val;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		
		
		for (int i = 0; i < 24; i++) {
			int cur =mData[i];
			int mStandard;
			// Same three-tier standard as setData; with standard 4000, counts up to about 1333 use
			// mColor[0], up to about 2667 mColor[1], the rest mColor[2].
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
			int top = marginTop-stepHeight[i];
			// A negative height would put the top below the baseline; clamping draws that bar with
			// zero height.
			if(top>marginTop){
				top = marginTop;
			}
			int right=mWidth+left;
			int bottom=marginTop;
			canvas.drawRect(left, top, right, bottom, mPaint);
			
		}
		mPaint.setColor(Color.parseColor(mColor[5]));
		canvas.drawRect(mDrawOffset,0,mDrawOffset+lineSize,marginTop,mPaint);
		int textX;
		// The label sits right of the marker for hours 0–11 and left of it for 12–23 so it stays
		// inside the view.
		if(selectIndex<12){
			mPaint.setTextAlign(Paint.Align.LEFT);
			textX=leftOffset+mDrawOffset+textOffsetY*2;
		}else{
			mPaint.setTextAlign(Paint.Align.RIGHT);
			textX=leftOffset+mDrawOffset-textOffsetY*2;
		}
		if(mData[selectIndex]>0)
		{
			mPaint.setColor(Color.parseColor("#000000"));
			canvas.drawText(selectIndex+" "+context.getString(R.string.sleeps_hint_hours),textX, textOffsetY, mPaint);
			canvas.drawText(mData[selectIndex]+" "+context.getString(R.string.bar_title_steps), textX, textOffsetY*2, mPaint);
		}
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setColor(Color.parseColor("#000000"));
		// Hour labels at the start, quarter points and end of the content width, just below the
		// baseline.
		canvas.drawText("0",leftOffset, marginTop+textOffsetY+5, mPaint);
		canvas.drawText("6",leftOffset+mContentWidth*1/4, marginTop+textOffsetY+5, mPaint);
		canvas.drawText("12",leftOffset+mContentWidth*2/4, marginTop+textOffsetY+5, mPaint);
		canvas.drawText("18",leftOffset+mContentWidth*3/4, marginTop+textOffsetY+5, mPaint);
		canvas.drawText("23",mContentWidth-leftOffset*2, marginTop+textOffsetY+5, mPaint);
		
		
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			int l=leftOffset+lineSize+mDrawOffset;
			
			downX=(int) event.getX();
			downY=(int) event.getY();
			// Each move sets the offset to this saved value plus the x distance from touch-down.
			mSaveOffset = mDrawOffset;
			break;
		case MotionEvent.ACTION_MOVE:
			
			moveX=(int) event.getX();
			distance=moveX-downX;
			mDrawOffset=mSaveOffset+distance;
			// Offsets below leftOffset snap to 0 rather than to leftOffset.
			if(mDrawOffset<leftOffset)
			{
				mDrawOffset =0;
			}
			
			if(mDrawOffset>rightOffset)
			{
				mDrawOffset=rightOffset;
			}
			// Example: width 16, space 4 and offset 100 give (100+8)/20 = 5.
			selectIndex=(mDrawOffset+leftOffset)/(mWidth+mSpace);
			if(selectIndex>23)
			{
				selectIndex=23;
			}
			this.postInvalidate();
			break;

		default:
			break;
		}
		super.onTouchEvent(event);
		// Returning true keeps this view receiving the move events of the gesture.
		return true;
	}


}
