/*
 * ListView that sizes itself to the full height of all its items instead of scrolling inside a
 * bounded height.
 */
package com.sybelia.network.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ExpandListView extends ListView {

    public ExpandListView(Context context) {
        super(context);
    }
    public ExpandListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public ExpandListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {
    	// A very large AT_MOST height lets the list report the height of every item rather than
    	// the height it is offered.
    	int expandSpec = MeasureSpec.makeMeasureSpec(536870911, MeasureSpec.AT_MOST);
    	 super.onMeasure(widthMeasureSpec, expandSpec);  
    } 

}
