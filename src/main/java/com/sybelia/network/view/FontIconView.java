/*
 * A TextView that draws text in an icon font loaded from assets, plus helpers that render such a
 * view into a Bitmap. toBitmap builds a FontIconView for one string, size and colour, measures and
 * lays it out off-screen through viewToBitmap, and keeps the result in a static map keyed by all
 * four inputs.
 */
package com.sybelia.network.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.sybelia.network.R;

import java.util.HashMap;
import java.util.Map;

public class FontIconView extends TextView{

	private static Map<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();
	public FontIconView(Context context, String fontFamily) {
		super(context);
		
		loadTypeface(context, fontFamily);
		
	}
	
	public FontIconView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray ta = context.obtainStyledAttributes(
                attrs, R.styleable.FontIconView, 0, 0);
        
        try {
            String fontFamily = ta.getString(R.styleable.FontIconView_iconFont);
            
            loadTypeface(context, fontFamily);
        }finally {
            ta.recycle();
        }
	}
	
	private void loadTypeface(Context context, String fontFamily) {
		

		// A null family, from toBitmap or a missing iconFont attribute, falls back to icomoon; the
		// asset name is the family plus .ttf.
		if(fontFamily == null) fontFamily = "icomoon";
        
        Typeface tf = Typeface.createFromAsset(
        		context.getAssets(), fontFamily + ".ttf");
        setTypeface(tf);
	}
	
	public static Bitmap viewToBitmap(View v)
	{
		// UNSPECIFIED specs let the view take its natural size, and layout at the origin puts it
		// at the bitmap's top-left; createBitmap throws if either measured size is 0.
		int measureWidth = MeasureSpec.makeMeasureSpec(0,
                MeasureSpec.UNSPECIFIED);
        int measureHeight = MeasureSpec.makeMeasureSpec(0,
                MeasureSpec.UNSPECIFIED);

        v.measure(measureWidth, measureHeight);
        
        int width = v.getMeasuredWidth();
        int height = v.getMeasuredHeight();
        
        v.requestLayout();
        v.layout(0, 0, width, height);
		
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);

		Canvas canvas = new Canvas(bitmap);
		
		v.draw(canvas);
		return bitmap;
	}
	
	public static synchronized Bitmap toBitmap(Context context, String fontFamily, String string, int dp, int color)
	{
		StringBuilder sb = new StringBuilder(16);
		
		// A null family appears in the key as "null".
		sb.append(fontFamily).append("@").append(string).append("@").append(dp).append("@").append(color);
		String key = sb.toString();
		
		Bitmap bmp = bitmapCache.get(key);
		
		if(bmp == null)
		{
			FontIconView fiv = new FontIconView(context, fontFamily);
			fiv.setText(string);
			// TextView.setTextSize(float) reads the value in sp.
			fiv.setTextSize(dp);
			fiv.setTextColor(color);
			
			bmp = FontIconView.viewToBitmap(fiv);
			
			// Entries are never removed, and the static synchronized method makes all callers
			// share one lock on the map.
			bitmapCache.put(key, bmp);
		}
		
		return bmp;
	}
}
