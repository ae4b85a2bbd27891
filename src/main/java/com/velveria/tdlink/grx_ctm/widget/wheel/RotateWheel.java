package com.velveria.tdlink.grx_ctm.widget.wheel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.velveria.interfaces.RotateWheelListener;

/**
 * ImageView turned by drag and fling around its centre. The turn is kept in mMatrix and
 * mCurrentDegree, and each change is reported to RotateWheelListener.
 */
public class RotateWheel extends ImageView {

    /**
     * Each wheel turns its own matrix and keeps its own bitmaps. refreshImage recycles the original
     * it replaces.
     */
    private Matrix mMatrix;
    private Bitmap mImageOriginal;
    private Bitmap mImageScaled;

    private Context mContext;
    private GestureDetector mDetector;

    private RotateWheelListener mHandler;

    /**
     * Indexed by quadrant 1 to 4; index 0 is unused, hence the size of 5.
     */
    private boolean[] mQuadrantTouched;

    private boolean mAllowRotating;
    private boolean scrollable;

    private float mCurrentDegree;
    private float mInitDegree;

    private int mWidth;
    private int mHeight;

    public RotateWheel(Context context) {
        super(context);
        init(context);
    }

    public RotateWheel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public RotateWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    // 刷新取消所有的資訊  
    public void refreshImage(float initDegree){
        // Zero size makes the next global layout rescale and recentre the image.
        mHeight = 0;
        mWidth = 0;
        mCurrentDegree = 0;
        mInitDegree = initDegree;

        Bitmap image = ((BitmapDrawable) this.getDrawable()).getBitmap();
        // The drawable may still hold the same original, which must not be recycled.
        if (mImageOriginal != null && mImageOriginal != image)
            mImageOriginal.recycle();

        mImageOriginal = image;

        if (mMatrix == null)
            mMatrix = new Matrix();
        else
            mMatrix.reset();
    }

    private void init(Context context) {

        mContext = context;
        // rotation flag
        mAllowRotating = true;
        // scroll flag
        scrollable = true;
        // set to zero degree
        mCurrentDegree = 0f;
        mInitDegree = 0f;

        // The drawable must be a BitmapDrawable, or the cast throws. A wheel made in code has no
        // image yet; refreshImage takes it once set.
        if (mImageOriginal == null && this.getDrawable() != null)
            mImageOriginal = ((BitmapDrawable) this.getDrawable()).getBitmap();

        if (mMatrix == null)
            mMatrix = new Matrix();
        else
            mMatrix.reset();

        mDetector = new GestureDetector(mContext, new MyGestureDetector());
        mQuadrantTouched = new boolean[5];

        setOnTouchListener(new MyOnTouchListener());
        getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);

    }

    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        public void onGlobalLayout() {
            // Global layout fires repeatedly, so scaling runs only while the size is still zero,
            // and only once there is an image.
            if ((mHeight == 0 || mWidth == 0) && mImageOriginal != null) {
                // 獲得畫面寬高參數 (繪圖事件用的參數)  
                mHeight = getHeight();
                mWidth = getWidth();

                Matrix resize = new Matrix();

                // 轉成原圖寬高的等比例
                resize.postScale(
                        (float) (Math.min(mWidth, mHeight)) / (float) mImageOriginal.getWidth(),
                        (float) (Math.min(mWidth, mHeight)) / (float) mImageOriginal.getHeight()
                );

                // Both axes scale to min(width, height). Example: a 400x300 view and a 200x100
                // image give factors 1.5 and 3, so the result is 300x300.
                mImageScaled = Bitmap.createBitmap(mImageOriginal, 0, 0, mImageOriginal.getWidth(), mImageOriginal.getHeight(), resize, false);

                // Move the image to center (置中重新設定
                float translateX = (float) (mWidth / 2 - mImageScaled.getWidth() / 2);
                // Uses integer halves. Example: a 400x300 view and a 300x300 image give a shift of
                // 50, 0.
                float translateY = (float) (mHeight / 2 - mImageScaled.getHeight() / 2);

                mMatrix.postTranslate(translateX, translateY);

                RotateWheel.this.setImageBitmap(mImageScaled);
                RotateWheel.this.setImageMatrix(mMatrix);

                // 判斷是否有固定的數值 (若有固定數值，重新選轉到此角度)  
                if (mInitDegree>0){
                    rotateView(mInitDegree);
                }
            }
        }
    };

    public void setRotateWheelListener(RotateWheelListener handler) {
        mHandler = handler;
    }

    /**
     * 將轉盤轉回 0 度
     */
    public void resetDegree() {
        // Adding 360 minus the current value ends on a full turn. Example: at 90 it rotates by
        // 270, and 360 % 360 is 0.
        rotateView(360f - mCurrentDegree);
        mCurrentDegree = 0f;
        mInitDegree = 0f;

    }

    public void setInitDegree(float degree){
        // The current turn is undone first, so the image ends at the given degree.
        mMatrix.postRotate(-mCurrentDegree, mWidth / 2, mHeight / 2);
        mCurrentDegree = 0f;
        mInitDegree = degree;
        rotateView(degree);
    }

    /**
     * 設定是否有启用滾輪的效果
     * @param scrollable
     */
    public void setScrollingEnabled(boolean scrollable) {
        this.scrollable = scrollable;
    }

    public boolean isScrollable() {
        return scrollable;
    }

    private class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            // Coordinates are relative to the centre, with y flipped to point up.
            int quadrant1 = getQuadrant(e1.getX() - (mWidth / 2), mHeight - e1.getY() - (mHeight / 2));
            int quadrant2 = getQuadrant(e2.getX() - (mWidth / 2), mHeight - e2.getY() - (mHeight / 2));

            float rotate = 0;

            // The listed quadrant pairs choose the negative direction. mQuadrantTouched[3] means
            // the gesture passed through the lower-left quadrant.
            if ((quadrant1 == 2 && quadrant2 == 2 && Math.abs(velocityX) < Math.abs(velocityY))
                    || (quadrant1 == 3 && quadrant2 == 3)
                    || (quadrant1 == 1 && quadrant2 == 3)
                    || ((quadrant1 == 4 && quadrant2 == 4 && Math.abs(velocityX) > Math.abs(velocityY)))
                    || ((quadrant1 == 2 && quadrant2 == 3))
                    || ((quadrant1 == 3 && quadrant2 == 2))
                    || ((quadrant1 == 3 && quadrant2 == 4))
                    || ((quadrant1 == 4 && quadrant2 == 3))
                    || ((quadrant1 == 2 && quadrant2 == 4 && mQuadrantTouched[3]))
                    || ((quadrant1 == 4 && quadrant2 == 2 && mQuadrantTouched[3]))) {
                rotate = -1;
            } else {
                rotate = 1;
            }
            post(new FlingRunnable(rotate * (velocityX + velocityY)));
            return true;
        }
    }

    private class MyOnTouchListener implements OnTouchListener {

        private double startAngle;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (scrollable == false) {
                        return false;
                    }
                    // reset the touched quadrants
                    for (int i = 0; i < mQuadrantTouched.length; i++) {
                        mQuadrantTouched[i] = false;
                    }

                    // Clearing the flag stops a running FlingRunnable; ACTION_UP sets it again.
                    mAllowRotating = false;

                    startAngle = getAngle(event.getX(), event.getY());
                    break;

                case MotionEvent.ACTION_MOVE:
                    double currentAngle = getAngle(event.getX(), event.getY());
                    // Angles grow counter-clockwise while Matrix rotation is clockwise on screen,
                    // so start minus current makes the image follow the finger.
                    rotateView((float) (startAngle - currentAngle));
                    startAngle = currentAngle;
                    break;

                case MotionEvent.ACTION_UP:
                    if (scrollable == false) {
                        return false;
                    }
                    mAllowRotating = true;
                    break;
            }

            // set the touched quadrant to true

            mQuadrantTouched[getQuadrant(event.getX() - (mWidth / 2), mHeight - event.getY() - (mHeight / 2))] = true;
            mDetector.onTouchEvent(event);

            return true;
        }

    }

    /**
     * 獲得 圓 的角度
     *
     * @param xTouch The x position of the touch, relative to the upper-left
     * corner of the view.
     *              触摸的x位置，相对于view的左上角。
     * @param yTouch The y position of the touch, relative to the upper-left
     * corner of the view.
     *               触摸的y位置，相对于view的左上角。
     */
    private double getAngle(double xTouch, double yTouch) {
        double x = xTouch - (mWidth / 2d);
        double y = mHeight - yTouch - (mHeight / 2d);

        switch (getQuadrant(x, y)) {
            case 1:
                // asin gives -90 to 90, and each case maps it onto 0 to 360 counter-clockwise.
                // Example: (-1, -1) gives asin of -0.707, which is -45, so 180 + 45 = 225.
                return Math.asin(y / Math.hypot(x, y)) * 180 / Math.PI;
            case 2:
                return 180 - Math.asin(y / Math.hypot(x, y)) * 180 / Math.PI;
            case 3:
                return 180 + (-1 * Math.asin(y / Math.hypot(x, y)) * 180 / Math.PI);
            case 4:
                return 360 + Math.asin(y / Math.hypot(x, y)) * 180 / Math.PI;
            default:
                return 0;
        }
    }

    /**
     * 獲得位置象限
     *
     * @param x The x position, relative to the center of the view.
     * @param y The y position, relative to the center of the view, pointing up.
     * @return The quadrant 1 to 4, counter-clockwise starting from the upper-right
     */
    private static int getQuadrant(double x, double y) {
        // Points on an axis count as quadrant 1, 2 or 4 because of >=. The centre is quadrant 1.
        if (x >= 0) {
            return y >= 0 ? 1 : 4;
        } else {
            return y >= 0 ? 2 : 3;
        }
    }


    public float getCurrentDegree() {
        return mCurrentDegree;
    }

    /**
     * 旋轉物件
     *
     * @param degrees The degrees, the view should be rotated by
     */
    public void rotateView(float degrees) {

        // 算出圖案需要旋轉的角度數
        mCurrentDegree = ((mCurrentDegree + degrees) % 360);

        // 通知監聽者角度變更
        if (mHandler != null) {
            mHandler.onRotateChanged(mCurrentDegree);
        }

        // 這裡用以接收圖片效果的方式  (將點陣圖檔案進行以矩陣方式作變換)
        mMatrix.postRotate(degrees, mWidth / 2, mHeight / 2);

        // 套用矩陣更新畫面
        setImageMatrix(mMatrix);
    }

    /**
     * 轉盤的慣性旋轉
     */
    private class FlingRunnable implements Runnable {

        private float velocity;

        public FlingRunnable(float velocity) {
            this.velocity = velocity;
        }

        @Override
        public void run() {
            // Each frame turns velocity/75 degrees, then velocity shrinks by a factor of 1.0666.
            // Example: 1500 turns 20 degrees, then about 1406 turns 18.75. The fling stops at
            // |velocity| <= 5 or on a new touch.
            if ((Math.abs(velocity) > 5) && mAllowRotating) {
                rotateView(velocity / 75);
                velocity /= 1.0666f;
                // post this instance again
                post(this);
            }
        }
    }
}
