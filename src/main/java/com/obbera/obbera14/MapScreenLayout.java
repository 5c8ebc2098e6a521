/*
 * A FrameLayout that tells a registered listener about every touch event reaching it before
 * passing the event on to normal dispatch, so touches on its children are observed without being
 * consumed or altered.
 */
package com.obbera.obbera14;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapScreenLayout extends FrameLayout {
	private mapTouchListener mapTouchListener;
	 
   public void setTouchListener(mapTouchListener listener) {
       mapTouchListener = listener;
   }
   private void reportOnMapTouch() {
       if (mapTouchListener != null) {
           mapTouchListener.mapTouched();
       }
   }

   public interface mapTouchListener {
       public void mapTouched();
   }
 
   public MapScreenLayout(Context context) {
       super(context);
   }
 
   public MapScreenLayout(Context context, AttributeSet attrs) {
       super(context, attrs);
   }
 
   @Override
   public boolean dispatchTouchEvent(MotionEvent ev) {
       reportOnMapTouch();
       return super.dispatchTouchEvent(ev);
   }
}
