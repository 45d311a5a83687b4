/*
 * Title bar view that inflates its own layout holding a back icon and a title. It picks the back
 * arrow glyph from the layout direction and applies the barTitle, barTitleColor and backIconColor
 * XML attributes when present. Callers can later change the title, swap the arrow by language code
 * or attach the back click listener.
 */
package com.sybelia.network.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sybelia.network.R;
import com.sybelia.network.utils.LocaleUtils;

public class ActionBar extends RelativeLayout {

    FontIconView backImgView;
    TextView titleView;

    public ActionBar(Context context) {
        super(context);
        initView(context, null);
    }

    public ActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public ActionBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        // Inflating with this as root attaches the layout's children directly, so the findViewById
        // lookups below find them.
        LayoutInflater.from(context).inflate(R.layout.layout_action_bar, this);

        backImgView = (FontIconView) findViewById(R.id.imgReturn);
        titleView = (TextView) findViewById(R.id.txtTitle);

        // In a right-to-left layout the back icon points right.
        if (LocaleUtils.isLayoutReverse(context)) {
            backImgView.setText(R.string.icon_arrow_right);
        } else {
            backImgView.setText(R.string.icon_arrow);
        }

        if (attrs != null) {
            // Attribute initialization
            final TypedArray styledAttrs = context.obtainStyledAttributes(attrs,
                    R.styleable.ActionBar, 0, 0);

            try {
                String title = styledAttrs.getString(R.styleable.ActionBar_barTitle);
                titleView.setText(title);

                // Both colors fall back to whitesmoke when the attribute is absent.
                int titleColor = styledAttrs.getColor(R.styleable.ActionBar_barTitleColor, getResources().getColor(R.color.whitesmoke));
                titleView.setTextColor(titleColor);

                int backImgColor = styledAttrs.getColor(R.styleable.ActionBar_backIconColor, getResources().getColor(R.color.whitesmoke));
                backImgView.setTextColor(backImgColor);

            } finally {
                // Recycled in finally so the TypedArray is released even if reading an attribute
                // throws.
                styledAttrs.recycle();
            }
        }
    }

    public void setBackImg(String langCode){
        // Only the codes ar and fa select the right-pointing arrow. Any other value, null
        // included, selects the default arrow, whatever the layout direction.
        if(("ar".equals(langCode) || "fa".equals(langCode))){
            backImgView.setText(R.string.icon_arrow_right);
        }else {
            backImgView.setText(R.string.icon_arrow);
        }
    }

    public void setTitle(String text) {
        titleView.setText(text);
    }

    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    public void setOnBackClickListener(View.OnClickListener backClickListener) {
        backImgView.setOnClickListener(backClickListener);
    }
}
