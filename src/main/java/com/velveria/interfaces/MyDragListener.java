/*
 * Drag listener that moves a dragged view vertically inside a RelativeLayout and reports each
 * placement. onDrag records the entry point on the first enter. On location and drop events it
 * keeps x fixed at that entry x and follows the pointer's y. It also tracks whether the drag left
 * the target or rose above the threshold set by setMinY. redrawBtnAdd clamps the coordinates to
 * the window, sets the view's top margin, and passes the result and the outside state to the
 * OnResultListener.
 */
package com.velveria.interfaces;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.DragEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.velveria.tdlink.grx_ctm.R;
import com.velveria.tdlink.grx_ctm.util.GuiUtils;

public class MyDragListener implements View.OnDragListener{
	private Drawable enterShape;
    private Drawable normalShape;
    private OnResultListener mHandler;
    /**
     * Entry point of the current drag; the x part stays the same for the whole drag.
     */
    private int original_x,original_y;
    private Activity mActivity;
    private boolean mIsExited;
    /**
     * Set while the pointer is above mMinY inside the target; this also counts as being outside.
     */
    private boolean mIsMinExited;
    private float mMinY;

    public MyDragListener(Activity ac, OnResultListener handler) {
    	mActivity = ac;
    	mHandler  = handler;
        enterShape  = mActivity.getResources().getDrawable(R.drawable.shape_droptarget);
        normalShape  = mActivity.getResources().getDrawable(R.drawable.shape);
    }
    
    public void setMinY(float minY) {
    	mMinY = minY;
    }
    
	@Override
    public boolean onDrag(View v, DragEvent event) {
        int action = event.getAction();
        switch (action) {
            case DragEvent.ACTION_DRAG_ENTERED:

               // Re-entering after an exit keeps the first entry point, so a drag that leaves and
               // returns can still snap back to where it began.
               if(mIsExited) 
                 mIsExited = false;
               else {
                    original_x = (int) event.getX();
                    original_y = (int) event.getY();
                }
                break;
            case DragEvent.ACTION_DRAG_LOCATION:
                View view = (View) event.getLocalState();
                int x_cord = original_x;
                int y_cord = (int) event.getY();
                // The threshold flag changes only while mIsExited is clear.
                if (!mIsExited) {
                	if (!mIsMinExited && y_cord<mMinY)
                		mIsMinExited = true;
                	else if (mIsMinExited && y_cord>=mMinY)
                		mIsMinExited = false;
                }
                redrawBtnAdd(view , x_cord, y_cord, event);
                view.setVisibility(View.VISIBLE);
                break;
            case DragEvent.ACTION_DRAG_EXITED:
                mIsExited = true;
                break;
            case DragEvent.ACTION_DROP:
                view = (View) event.getLocalState();
                x_cord = original_x;
                y_cord = (int) event.getY();
                redrawBtnAdd(view , x_cord, y_cord, event);
                view.setVisibility(View.VISIBLE);
                break;
            case DragEvent.ACTION_DRAG_ENDED:
                original_x = -1;
                // Only a drag that ended outside snaps back to the entry y; otherwise the last
                // position stays. The next drag starts inside again and records its own entry.
                if (mIsExited || mIsMinExited) {
                	view = (View) event.getLocalState();
                    redrawBtnAdd(view , original_x, original_y, event);
                    view.setVisibility(View.VISIBLE);
                }
                mIsExited = false;
                mIsMinExited = false;
            default:
                break;
        }
        // Returning true on every event keeps this view receiving the rest of the drag.
        return true;
    }
    
    private void redrawBtnAdd(View view, int xCord, int yCord, DragEvent event) {
    	int windowwidth = mActivity.getWindowManager().getDefaultDisplay().getWidth();
        int windowheight = mActivity.getWindowManager().getDefaultDisplay().getHeight();
        int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(w, h);
        int heightStatus = GuiUtils.getStatusBarHeight(mActivity);
        int padding = (int) GuiUtils.convertDpToPixel(16, mActivity);
        // Example with width 100, window 1080 and padding 32 px: x 1000 overflows and becomes
        // 1080-32-100 = 948; x 50 fails the left check and becomes 50; x 500 becomes 450, centring
        // the view.
        if(xCord+view.getWidth()>windowwidth){
        	xCord = windowwidth - padding - view.getWidth();
        }else{
        	if(xCord-view.getWidth()<0){
        		xCord = view.getWidth()/2;
        	}else{
        		xCord -= view.getWidth()/2;
        	}
        }
        
        // The bottom limit leaves out the status bar and keeps two paddings of space.
        if(yCord+view.getHeight()>(windowheight-heightStatus)){
        	yCord = windowheight - heightStatus - padding*2 - view.getHeight();
        }else{
        	if(yCord-view.getHeight()<0){
        		yCord = view.getHeight()/2;
        	}else{
        		yCord -= view.getHeight()/2;
        	}
        }
        
  
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)view.getLayoutParams();
        // Only the top margin moves the view; x reaches the view only through the handler. With
        // height 80 and y 500 in a tall window, y becomes 460 and the margin 420.
        layoutParams.topMargin = yCord - view.getHeight()/2;
        view.setLayoutParams(layoutParams);
        // Outside is reported when the drag has left the target or is above mMinY.
        mHandler.OnResult( view , xCord , yCord , original_x, original_y, (mIsExited || mIsMinExited), event);
    }
    
    public interface OnResultListener {
    	void OnResult( View view, int new_x, int new_y, int orig_x, int orig_y, boolean isOutsideEdge, DragEvent event);
    }
}
