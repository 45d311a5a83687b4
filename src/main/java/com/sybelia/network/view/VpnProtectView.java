/*
 * Draws a single filled circle in the vpn_protect_bg resource colour, sized and placed with dp
 * values converted through DensityUtils.
 */
package com.sybelia.network.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.sybelia.network.R;
import com.sybelia.network.manager.DensityUtils;

public class VpnProtectView extends View {
    public VpnProtectView(Context context) {
        super(context);
    }

    public VpnProtectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VpnProtectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint paint = new Paint();
        int color = getResources().getColor(R.color.vpn_protect_bg);
        paint.setColor(color);
        // Centre coordinates equal the radius, so the circle touches the view's top and left edges
        // and spans twice that value in each direction.
        canvas.drawCircle(DensityUtils.dp2Px(20), DensityUtils.dp2Px(20), DensityUtils.dp2Px(20), paint);
    }
}
