/*
 * Lists check steps (TestStatus), each with a name, a status icon and a progress spinner. The
 * constructor records the screen width. The first time getView inflates a row, it measures every
 * item name with a default Paint and takes the widest. It then sets the row's info block's left
 * margin so the names sit near the horizontal middle of the screen, but never less than 24dp from
 * the left. Each bind picks the name colour from isTesting, and picks a spinner or an icon from
 * the integer returned by isFinish.
 */
package com.sybelia.network.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sybelia.network.R;
import com.sybelia.network.beans.TestStatus;
import com.sybelia.network.manager.DensityUtils;
import com.sybelia.network.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public final class SecurityCheckAdapter extends BaseAdapter {
    private Context context;
    private int screenWidth;
    private int screenHeight;
    private float maxTextWidth;
    private List<TestStatus> items;
    public SecurityCheckAdapter(Context context,	List<TestStatus> items) {
        super();
        this.context = context;
        this.items = items;
        getScreenSie(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public TestStatus getItem(int arg0) {
        return items.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }
    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup ) {
        // A new holder is built on every call, but for a recycled view it is replaced by the one
        // stored in the tag.
        ViewHolder holder = new ViewHolder();

        if(convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_security_check, null);
            holder.statusIcon = (TextView) convertView.findViewById(R.id.isFinish);
            holder.nameText = (TextView) convertView.findViewById(R.id.name);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.pb);
            convertView.setTag(holder);

            // Name widths come from a plain Paint at its default text size, not from the
            // TextView's own style. list.get(0) needs at least one item, which holds whenever the
            // list asks for a view.
            List<String> list = new ArrayList<String>();
            for (int n = 0; n < items.size(); n++) {
                list.add(items.get(n).getName());
            }
            Paint p = new Paint();
            float maxTem = p.measureText(list.get(0));
            float tem;
            for (int j = 1; j < list.size(); j++) {
                tem = p.measureText(list.get(j));
                LogUtil.e("TAG", String.valueOf(tem));
                if (maxTem < tem)
                    maxTem = tem;
            }
            LogUtil.e("TAG", "最长的："+maxTem);
            maxTextWidth = maxTem;
            float white = DensityUtils.dp2Px(24);
            // screenWidth/2 is integer division. Example, assuming dp2Px doubles its input: white
            // = 48, a widest name of 100 gives dp2Px(100) = 200, so px = 540 - 48 - 100 = 392 on a
            // 1080-pixel screen.
            float px = (screenWidth/2-white- (DensityUtils.dp2Px((int) maxTextWidth)/2));
            final RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            // A long name or a narrow screen can make px fall below white or go negative; it is
            // then clamped to the 24dp margin.
            px = px <white?white:px;
            RelativeLayout relativeLayout=(RelativeLayout) convertView.findViewById(R.id.rl_check_list_info);
            // The margin is only set at inflation, so recycled rows keep the offset computed from
            // the names present at that time.
            buttonParams.leftMargin = (int) px;
            buttonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            relativeLayout.setLayoutParams(buttonParams);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }
        // A step that is not being tested is drawn in graywhite, and the current step in white.
        boolean texting = items.get(i).isTesting();
        if (!texting){
            holder.nameText.setTextColor(context.getResources().getColor(R.color.graywhite));
        }else{
            holder.nameText.setTextColor(context.getResources().getColor(R.color.white));
        }
        holder.nameText.setText(items.get(i).getName());
        // Java matches cases by value, so the default branch placed second still only catches
        // codes other than 9, 1 and 0. Code 9 shows the spinner, 1 shows the wifi_gou icon and 0
        // shows the wifi_cha icon.
        switch (items.get(i).isFinish()) {
            case  9:
                holder.statusIcon.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.VISIBLE);
                break;

            default:
                holder.statusIcon.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.GONE);
                // For any other code, every row hides both widgets except row 0, which keeps its
                // spinner visible.
                if (i == 0){
                    holder.progressBar.setVisibility(View.VISIBLE);
                }
                break;

            case  1:
                holder. progressBar.setVisibility(View.GONE);
                holder.statusIcon.setVisibility(View.VISIBLE);
                holder.statusIcon.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.wifi_gou));
                break;

            case  0:
                holder.progressBar.setVisibility(View.GONE);
                holder.statusIcon.setVisibility(View.VISIBLE);
                holder.statusIcon.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.wifi_cha));
                break;
        }
        return convertView;
    }
    /**
     * Caches the three child views of an inflated row so rebinding skips findViewById.
     */
    static final class ViewHolder {
        TextView statusIcon;
        TextView nameText;
        ProgressBar progressBar;
    }

    /**
     * 获取屏幕宽和高
     */
    public void getScreenSie(Context context) {
        // Reads the default display's size in pixels; only the width feeds the margin calculation
        // in getView.
        WindowManager manager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        screenWidth = manager.getDefaultDisplay().getWidth();
        screenHeight = manager.getDefaultDisplay().getHeight();
    }

}
