/*
 * Shows a bitmap that the user can drag with one finger and pinch to zoom, and passes taps to the
 * click listener. On the first draw after a new bitmap, the image is fitted and centred, and the
 * allowed zoom range is derived from that fit scale. Every touch event goes first to a
 * ScaleGestureDetector. The view then pans on MOVE when no pinch is in progress and applies
 * currentMatrix after each event. Each change first copies the matrix into savedMatrix, and
 * validate rolls back to that copy when the image would slide too far off screen or leave the zoom
 * range. After a release or the end of a pinch, an image smaller than the view in both dimensions
 * is moved back to the centre.
 */
package com.jalrevik.android.app.client.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import com.jalrevik.android.app.common.util.log.Log;

public final class TouchableImageView extends ImageView {
    
    private static final float MAX_SCALE = 6.0f;
    
    /**
     * Margin in pixels used by validate: an image edge may move this far inward past the view edge
     * before further motion that way is rejected.
     */
    private static final int MIN_IMAGE_EDGE_ON_SCREEN = 50;
    
    private static final float FILL_FACTOR = 1.0f;
    
    /**
     * Together with MIN_SCALE_FACTOR, this limits each pinch event to changing the size by at most
     * about 10%.
     */
    private static final float MAX_SCALE_FACTOR = 1.1f;
    private static final float MIN_SCALE_FACTOR = 0.9f;
    
    private static final int INVALID_POINTER_ID = -1;
    
    /**
     * Milliseconds after touch-down before drag motion is applied; a release sooner than this
     * counts as a tap.
     */
    private static final int TOUCH_TRANSITION = 100;
    
    private boolean isDownWithNoMove = false;
    
    private long touchDownTimeMillis;
    
    /**
     * savedMatrix holds the snapshot that validate falls back to; it is replaced before every pan
     * or scale step.
     */
    private Matrix currentMatrix;
    private Matrix savedMatrix;
    
    private boolean isNewBitmap;
    
    private boolean isDrawableSet;
    
    private int viewWidth;
    
    private int viewHeight;
    
    private int intrinsicImageWidth;
    
    private int intrinsicImageHeight;
    
    private float lastX;
    private float lastY;
    
    private int activePointerId = INVALID_POINTER_ID;
    
    private ScaleGestureDetector scaleListener;
    
    /**
     * Size of the image on screen, set at fit time and after each accepted scale step. Panning
     * does not change it.
     */
    private int currentImageWidth;
    
    private int currentImageHeight;
    
    private float minScale;
    
    private float maxScale;
    
    private android.view.View.OnClickListener onClickListener;
    
    /**
     * The listener is also kept here because onTouchEvent consumes every event without calling
     * super, so this class calls it itself on a tap.
     */
    public void setOnClickListener(android.view.View.OnClickListener onClickListener) {
    	super.setOnClickListener(onClickListener);
    	this.onClickListener = onClickListener;
    }
    
    private ImageEventsListener imageEventsListener;
    
    /**
     * onImageScaled fires after each accepted scale step, and onImageMoved fires on a release that
     * is not treated as a tap.
     */
    public interface ImageEventsListener {
    	public void onImageScaled();
    	public void onImageMoved();
    }
    
    
    /*
     * Public constructors ---------------------------------------------------------------------------------------------
     */
    public TouchableImageView(final Context context) {
        this(context, null, 0);
    }
    
    public TouchableImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public TouchableImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        currentMatrix = new Matrix();
        scaleListener = new ScaleGestureDetector(context, new ScaleListenerImpl());
    }
    
    @Override
    public void setImageBitmap(Bitmap bm) {
    	if(bm == null){
    		isNewBitmap = false;
    		isDrawableSet = false;
    	} else {
    		isNewBitmap = true;
    		isDrawableSet = true;
    	}
    	
    	super.setImageBitmap(bm);
    }
    
    public void setImageEventsListener(ImageEventsListener listener){
    	imageEventsListener = listener;
    }
    
    @Override
    protected void onDraw(final Canvas canvas) {    	
    	if(isNewBitmap && isDrawableSet) {
            initialSetup();
            super.onDraw(canvas);
    	} else {
    		super.onDraw(canvas);
    	}
    }
    
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
    	// With no bitmap set, events are ignored but still reported as handled.
    	if(isDrawableSet) {
    	    try {
				// The detector sees each event first, so isInProgress is up to date when MOVE
				// decides whether to pan.
				scaleListener.onTouchEvent(event);
				int action = event.getAction();
				
		        switch (action & MotionEvent.ACTION_MASK) {
		        case MotionEvent.ACTION_DOWN: {
		            lastX = event.getX();
		            lastY = event.getY();
		            
		            // The first finger's id is tracked so that panning follows that finger even
		            // after other fingers touch down.
		            activePointerId = event.getPointerId(0);
		            
		            isDownWithNoMove = true;
		            
		            touchDownTimeMillis = System.currentTimeMillis();
		            
		            break;
		        }
		        case MotionEvent.ACTION_MOVE: {
		            final int pointerIndex = event.findPointerIndex(activePointerId);
		            final float nowX = event.getX(pointerIndex);
		            final float nowY = event.getY(pointerIndex);
		            
		            if(!scaleListener.isInProgress()) {
		                final float dX = nowX - lastX;
		                final float dY = nowY - lastY;
		                
		                if(dX != 0.0f || dY != 0.0f) {	// view/picture was moved
		                	isDownWithNoMove = false;
		                }
		                
		                // Example: a move that arrives 60 ms after touch-down is not applied, but
		                // lastX and lastY still advance, so that distance is dropped for good.
		                if ((System.currentTimeMillis() - touchDownTimeMillis) >= TOUCH_TRANSITION) {
		                	saveMatrix();
		                	currentMatrix.postTranslate(dX, dY);
		                	// Called with false, validate checks the pan against the view edges
		                	// and restores savedMatrix if the move goes too far.
		                	validate(false);
		                }
		            }
		            
		            lastX = nowX;
		            lastY = nowY;
					
		            break;
		        }
		        case MotionEvent.ACTION_UP: {
		            activePointerId = INVALID_POINTER_ID;
		            centreIfSmallerThanView();
		            
		            final long totalTouchTimeMillis = System.currentTimeMillis() - touchDownTimeMillis;
		            
		            // A drag released within 100 ms still counts as a tap, for example a down,
		            // drag and up that take 80 ms in total.
		            if(isDownWithNoMove || totalTouchTimeMillis < TOUCH_TRANSITION) {
		            	if(onClickListener != null) {
		            		onClickListener.onClick(this);
		            	}
		            	
		            	isDownWithNoMove = false;
		            } else {
		            	
		            	if(imageEventsListener != null) {
		            		imageEventsListener.onImageMoved();
		            	}
		            }
		            
		            break;
		        }
		        case MotionEvent.ACTION_CANCEL: {
		            activePointerId = INVALID_POINTER_ID;
		            break;
		        }
		        // release second finger
		        case MotionEvent.ACTION_POINTER_UP: { 
		            // Takes the index of the lifted pointer from the bits of the action.
		            final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		            final int pointerId = event.getPointerId(pointerIndex);
		            
		            if (pointerId == activePointerId) {
		                // If the tracked finger lifts, tracking switches to another remaining
		                // pointer, and lastX and lastY are reset to it so the next move does not
		                // jump.
		                final int newPointerIndex = pointerIndex == 0 ? 1 : 0;

		                lastX = event.getX(newPointerIndex);
		                lastY = event.getY(newPointerIndex);
		                
		                activePointerId = event.getPointerId(newPointerIndex);
		            }
		            
		            isDownWithNoMove = false;
		            
		            break;
		        }
		        default: {
		        	break;
		        }
		        }
		        
		        // The matrix is applied after every handled event, including those that did not
		        // change it.
		        setImageMatrix(currentMatrix);
			} catch (Exception e) {
				// Catch and log the exception
				Log.w("Jalrevik-Client", "TouchableImageView.onTouchEvent - an error occurred handling the ontouch event: " + e.getMessage());
			}
    	}
        
        return true; // indicate event was handled
    }

	/**
	 * Passing true checks the scale against minScale and maxScale; passing false checks the pan
	 * against the view edges. Either way, a failed check restores savedMatrix and returns false.
	 */
	private boolean validate(final boolean isScrolling) {
		final float[] newValues = new float[9];
    	currentMatrix.getValues(newValues);

    	if(!isScrolling) {
	    	final float[] oldValues = new float[9];
	    	savedMatrix.getValues(oldValues);
	    	
	    	// Comparing the old and new offsets gives the direction of motion. Only motion that
	    	// pushes an edge further inward is rejected, so an image that is already off position
	    	// can still move back.
	    	final int oldX = (int) oldValues[Matrix.MTRANS_X];
	    	final int oldY = (int) oldValues[Matrix.MTRANS_Y];
	    	
	    	final int newImageWidth = (int)(intrinsicImageWidth * newValues[Matrix.MSCALE_X]);
	    	final int newImageHeight = (int)(intrinsicImageHeight * newValues[Matrix.MSCALE_Y]);
	    	
	    	final int newX = (int) newValues[Matrix.MTRANS_X];
	    	final int newY = (int) newValues[Matrix.MTRANS_Y];
	    	
	    	final int newX1 = newX + newImageWidth;
	    	final int newY1 = newY + newImageHeight;
	    	
	    	final boolean isMovingLeft = oldX > newX;
	    	final boolean isMovingRight = oldX < newX;
	    	final boolean isMovingUp = oldY > newY;
	    	final boolean isMovingDown = oldY < newY;

	    	// Example: in a 480-wide view, an image 600 wide whose left edge moves right to 60 has
	    	// its right edge at 660, beyond 480, and 60 is past the margin of 50, so the move is
	    	// undone.
	    	if(newX1 > viewWidth && newX > MIN_IMAGE_EDGE_ON_SCREEN && isMovingRight) {
	    		resetMatrix();
		        return false;
	    	} else if(newX < 0 && newX1 < viewWidth - MIN_IMAGE_EDGE_ON_SCREEN && isMovingLeft){
	    		// pic on right side, moving left
	    		resetMatrix();
	    		return false;
	    	} else if(newY < 0 && newY1 < viewHeight - MIN_IMAGE_EDGE_ON_SCREEN && isMovingUp) {
	    		// pic on bottom, moving up
	        	resetMatrix();
	    		return false;
			} else if(newY1 > viewHeight && newY > MIN_IMAGE_EDGE_ON_SCREEN && isMovingDown) {
	    		// pic on top, moving down
	    		resetMatrix();
	    		return false;
			} 
    	} else {
			// Both axes are checked because the scale can only leave the range through the factor
			// applied in onScale.
			if(newValues[Matrix.MSCALE_X] < minScale || newValues[Matrix.MSCALE_Y] < minScale){
				// scaled smaller than base scale for this picture
				resetMatrix();
				return false;
			} else if(newValues[Matrix.MSCALE_X] > maxScale || newValues[Matrix.MSCALE_Y] > maxScale) {
				// scaled larger than max scale
				resetMatrix();
				return false;
			} 
    	}
    	
    	return true;
    }
    
    private class ScaleListenerImpl extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(final ScaleGestureDetector detector) {
            float mScaleFactor = detector.getScaleFactor();
            float focusX = detector.getFocusX();
            float focusY = detector.getFocusY();
            
            // Example: a detector factor of 1.25 becomes 1.1, and 0.8 becomes 0.9.
            if (mScaleFactor > MAX_SCALE_FACTOR) {
                mScaleFactor = MAX_SCALE_FACTOR;
            } else if (mScaleFactor < MIN_SCALE_FACTOR) {
                mScaleFactor = MIN_SCALE_FACTOR;
            }
            
            saveMatrix();
            // Scaling about the focus point keeps the spot between the fingers fixed on screen.
            currentMatrix.postScale(mScaleFactor, mScaleFactor, focusX, focusY);
            
		    // not valid we reset the matrix to its previous value
		    if (validate(true)) {    		    
			    float[] matrixValues = new float[9];
				currentMatrix.getValues(matrixValues);
				// The cached size is what centreIfSmallerThanView uses to decide whether to
				// recentre.
				currentImageWidth = (int)(intrinsicImageWidth * matrixValues[Matrix.MSCALE_X]);
				currentImageHeight = (int)(intrinsicImageHeight * matrixValues[Matrix.MSCALE_Y]);
				
				if (imageEventsListener != null) {
					imageEventsListener.onImageScaled();
				}
		    }
		    
            // Returning true tells the detector the factor was used, so the next factor is
            // measured from this event.
            return true;
        }
        
        @Override
        public void onScaleEnd(final ScaleGestureDetector detector) {
	    	super.onScaleEnd(detector);
	    	
	    	// Recentres once the pinch ends, because scaling about the focus point may leave a
	    	// small image off-centre.
	    	centreIfSmallerThanView();
        }
    }

    private void initialSetup() {
    	intrinsicImageWidth = getDrawable().getIntrinsicWidth();
        intrinsicImageHeight = getDrawable().getIntrinsicHeight();
        viewWidth = getWidth();
        viewHeight = getHeight();
        // A fresh matrix drops any pan or zoom left from the previous bitmap before the new fit.
        currentMatrix = new Matrix();
        initialCentreImage();
        isNewBitmap = false;
    }
    
	private void initialCentreImage() {
        final float widthScaling = viewWidth * 1.0f / intrinsicImageWidth;
        final float heightScaling = viewHeight * 1.0f / intrinsicImageHeight;
        
        float scale = Math.min(widthScaling, heightScaling);
        currentMatrix.postScale(scale, scale);
        
        float[] matrixValues = new float[9];
        
        currentMatrix.getValues(matrixValues);
        
        final float scaleFactor = matrixValues[Matrix.MSCALE_X];
        // The fit scale becomes the minimum, so the user cannot zoom out below the initial fit.
        minScale = scaleFactor;
        maxScale = MAX_SCALE * scaleFactor;
        // Example: a fit of 0.5 allows up to 3.0, while a fit of 0.1 gives 0.6, which is raised to
        // 1.0 so that full native size can still be reached.
        maxScale = Math.max(maxScale, 1.0f);
        
        currentImageWidth = (int)(intrinsicImageWidth * scaleFactor);
        currentImageHeight = (int)(intrinsicImageHeight * scaleFactor);
        
        final int x = viewWidth / 2 - currentImageWidth / 2;
        final int y = viewHeight / 2 - currentImageHeight / 2;
        
        currentMatrix.postTranslate(x, y);
        setImageMatrix(currentMatrix);
    }
    
	private void centreIfSmallerThanView() {
        // Recentring happens only when the image is smaller than the view in both dimensions. An
        // image wider or taller than the view stays where the user left it.
        if (currentImageWidth < viewWidth && currentImageHeight < viewHeight) {
            
            float[] matrixValues = new float[9];
            currentMatrix.getValues(matrixValues);
            
            final int currentX = (int) matrixValues[Matrix.MTRANS_X];
    	    final int currentY = (int) matrixValues[Matrix.MTRANS_Y];
            
            final int newX = viewWidth / 2 - currentImageWidth / 2;
            final int newY = viewHeight / 2 - currentImageHeight / 2;
            
            // Translating by the difference from the current offset moves the image to the centre
            // without changing its scale.
            currentMatrix.postTranslate(newX - currentX, newY - currentY);
            setImageMatrix(currentMatrix);
        }
    }
    
    private void saveMatrix() {
    	// A new Matrix is filled by copying, so later changes to currentMatrix leave the snapshot
    	// unchanged.
    	savedMatrix = new Matrix();
    	savedMatrix.set(currentMatrix);
    }
    
    private void resetMatrix() {
    	currentMatrix.set(savedMatrix);
    }
}
