/*
 * Touch listener that turns horizontal flings into onSwipeLeft and onSwipeRight calls by feeding
 * every event on the view to a GestureDetector. Subclasses must implement onSwipeLeft;
 * onSwipeRight does nothing unless overridden.
 */
package com.ralvevex.ChartProCommon.Misc;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public abstract class SwipeTouchListener implements View.OnTouchListener {

	private final GestureDetector detector;
	private boolean consumeDown;

	//---------------------------------------------------------
	// SwipeTouchListener()
	//---------------------------------------------------------
	public SwipeTouchListener(Context context, boolean consumeDown) {
		
		detector = new GestureDetector(context, new SwipeGestureListener());
		this.consumeDown=consumeDown;
	}

	//---------------------------------------------------------
	// onTouch()
	//---------------------------------------------------------
	@Override
	public boolean onTouch(View view, MotionEvent motion) {
		
		// The return value tells the view whether the event was consumed, and it comes from the
		// gesture listener below.
		return detector.onTouchEvent(motion);
	}

	//---------------------------------------------------------
	// onSwipeLeft()
	//---------------------------------------------------------
	public abstract void onSwipeLeft();

	//---------------------------------------------------------
	// onSwipeRight()
	//---------------------------------------------------------
	public void onSwipeRight() {}

	//##################################################################
	// Nested class SwipeGestureListener
	//##################################################################
	private final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

		//---------------------------------------------------------
		// onDown()
		//---------------------------------------------------------
		//Override so that we can detect onFling() - we need something to consume the down motion event
		@Override
		public boolean onDown(MotionEvent e) {
			
			// When false, the down event is left unconsumed. Unless the view itself handles it,
			// later events of the gesture are then not delivered here, so no fling is seen.
			return consumeDown;
		}

		//---------------------------------------------------------
		// onFling()
		//---------------------------------------------------------
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			
			boolean result = false;
			
			float diffX = e2.getX() - e1.getX();
			float diffY = e2.getY() - e1.getY();
			
			// A swipe needs mostly horizontal movement, more than 100 pixels of horizontal
			// distance and more than 100 pixels per second of horizontal speed. For example, diffX
			// -150, diffY 40 and velocityX -300 give a left swipe, while diffX 90 gives nothing.
			if ((Math.abs(diffX) > Math.abs(diffY)) && (Math.abs(diffX) > 100) && 
			
					(Math.abs(velocityX) > 100)) 
			{
				if (diffX > 0)
					onSwipeRight();
				else
					onSwipeLeft();
				
				// The fling is reported as handled only when it counted as a swipe.
				result = true;
			}
			return result;
		}
	}
}
