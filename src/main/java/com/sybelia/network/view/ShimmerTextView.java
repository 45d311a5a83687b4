/*
 * Text view that can sweep a light band across its own text. onSizeChanged installs a horizontal
 * gradient as the text paint's shader once a width is known. Each draw while animating shifts the
 * gradient by a tenth of the width and schedules the next frame 50 ms later.
 */
package com.sybelia.network.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 扫描动画
 */
public class ShimmerTextView extends TextView {

    private boolean animating;
    private int gradientWidth;
    private LinearGradient shimmerGradient;
    private Matrix shimmerMatrix;
    private int shimmerOffset;
    private Paint textPaint;

    public void setmAnimating(boolean mAnimating) {
        this.animating = mAnimating;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Built only once: the zero check means later size changes keep the gradient made for the
        // first width.
        if (gradientWidth == 0) {
            gradientWidth = getMeasuredWidth();
            if (gradientWidth > 0) {
                textPaint = getPaint();
                shimmerGradient = new LinearGradient(-gradientWidth, 0f, 0f, 0f, new int[]{0xffffffff, 0x33e9c341, 0xffffffff},
                        new float[]{0, 0.5f, 1}, Shader.TileMode.CLAMP);
                textPaint.setShader(shimmerGradient);
                shimmerMatrix = new Matrix();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(animating && shimmerMatrix != null) {
            // With width 200, the offset steps 20, 40 and so on up to 400. The next step exceeds
            // 400 and resets to -200 without scheduling a frame, so each pass runs about 21 frames
            // and the next pass starts on a later redraw.
            shimmerOffset += gradientWidth / 10;
            if (shimmerOffset > 2 * gradientWidth) {
                shimmerOffset = -gradientWidth;
            } else {
                shimmerMatrix.setTranslate(shimmerOffset, 0);
                shimmerGradient.setLocalMatrix(shimmerMatrix);
                postInvalidateDelayed(50);
            }
        }
    }

    protected ShimmerTextView() {
        super(null);
    }

    public ShimmerTextView(Context context) {
        super(context);
    }

    public ShimmerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShimmerTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
