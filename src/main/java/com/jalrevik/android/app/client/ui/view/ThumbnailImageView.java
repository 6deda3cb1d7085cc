/*
 * Displays a bitmap fitted inside the view and centred, computing the fit once on the first draw
 * after the bitmap is set. The scale is the smaller of the width and height ratios, capped at 3,
 * so small images are never enlarged more than threefold. setImageBitmap marks a non-null bitmap
 * as new. onDraw then runs the fit and clears that mark, so later draws reuse the same image
 * matrix until another bitmap arrives.
 */
package com.jalrevik.android.app.client.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

public final class ThumbnailImageView extends ImageView {
    
    
    // 3x zoom max
    private static final float MAX_SCALE = 3.0f;
    
    private static final float FILL_FACTOR = 1.0f;
    
    /**
     * True only between setting a non-null bitmap and the first draw that fits it.
     */
    private boolean isNewBitmap;
    
    private boolean isDrawableSet;
    
    private int viewWidth;
    private int viewHeight;
    private int intrinsicImageWidth;
    private int intrinsicImageHeight;
    
    
    /*
     * Public constructors ---------------------------------------------------------------------------------------------
     */
    public ThumbnailImageView(final Context context) {
        this(context, null, 0);
    }
    
    public ThumbnailImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public ThumbnailImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        // The image matrix that the fit below sets applies only with this scale type.
        setScaleType(ScaleType.MATRIX);
    }
    
    @Override
    public void setImageBitmap(Bitmap bm) {
    	// A null bitmap clears both flags, so onDraw skips the fit and never asks a missing
    	// drawable for its intrinsic size.
    	if(bm == null){
    		isNewBitmap = false;
    		isDrawableSet = false;
    	} else {
    		isNewBitmap = true;
    		isDrawableSet = true;
    	}
    	
    	super.setImageBitmap(bm);
    }
    
    @Override
    protected void onDraw(final Canvas canvas) {    	
    	// The fit waits until drawing because it needs the view's laid-out width and height, which
    	// are in place by draw time.
    	if(isNewBitmap && isDrawableSet) {
            initialSetup();
            super.onDraw(canvas);
    	} else {
    		super.onDraw(canvas);
    	}
    }

    private void initialSetup() {
    	intrinsicImageWidth = getDrawable().getIntrinsicWidth();
        intrinsicImageHeight = getDrawable().getIntrinsicHeight();
        viewWidth = getWidth();
        viewHeight = getHeight();
        initialCentreImage();
        // Clearing the flag here limits the fit to one run per bitmap.
        isNewBitmap = false;
    }
    
	private void initialCentreImage() {
		final Matrix currentMatrix = new Matrix();
		
        final float widthScaling = viewWidth * 1.0f / intrinsicImageWidth;
        final float heightScaling = viewHeight * 1.0f / intrinsicImageHeight;
        
        // Example: a 100x100 image in a 300x200 view gives ratios 3 and 2, so the scale is 2. A
        // 50x50 image in a 300x300 view gives 6, which the cap lowers to 3.
        float scale = Math.min(widthScaling, heightScaling);
        scale = Math.min(scale, MAX_SCALE);
        
        currentMatrix.postScale(scale, scale);
        
        final float[] matrixValues = new float[9];
        currentMatrix.getValues(matrixValues);
        final float scaleFactor = matrixValues[Matrix.MSCALE_X];
        
        final int scaledImageWidth = (int) (intrinsicImageWidth * scaleFactor);
        final int scaledImageHeight = (int) (intrinsicImageHeight * scaleFactor);
        // Integer division halves each size. For example, a 300-pixel view and a 200-pixel scaled
        // image give x = 150 - 100 = 50, leaving equal margins.
        final int x = viewWidth / 2 - scaledImageWidth / 2;
        final int y = viewHeight / 2 - scaledImageHeight / 2;
        
        // The translation is added after the scale, so x and y are applied in view pixels rather
        // than being scaled themselves.
        currentMatrix.postTranslate(x, y);
        setImageMatrix(currentMatrix);
    }
}
