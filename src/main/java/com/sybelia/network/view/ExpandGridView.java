/*
 * GridView that sizes itself to the full height of all its rows instead of scrolling inside a
 * bounded height.
 */
package com.sybelia.network.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class ExpandGridView extends GridView {

    public ExpandGridView(Context context) {
        super(context);
    }
    public ExpandGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public ExpandGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {
    	// A very large AT_MOST height lets the grid report the height of every row rather than the
    	// height it is offered.
    	int expandSpec = MeasureSpec.makeMeasureSpec(536870911, MeasureSpec.AT_MOST);  
        
        super.onMeasure(widthMeasureSpec, expandSpec);  
    } 

}
