/*
 * Lists the available languages and shows a mark beside the one matching the current locale
 * string. Each row's two views are found once and kept in a LanguageViewHolder stored in the row's
 * tag. The locale passed at construction can be replaced with setCurLocale.
 */
package com.sybelia.network.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sybelia.network.R;
import com.sybelia.network.domain.LanguageInfo;
import com.sybelia.network.view.FontIconView;

import java.util.List;

public final class LanguageAdapter extends BaseAdapter
{

    private Context context;
    private String currentLocale;
    private List<LanguageInfo> languages;

    public LanguageAdapter(final Context context, final List<LanguageInfo> languages, final String currentLocale)
    {
        this.context = context;
        this.languages = languages;
        this.currentLocale = currentLocale;
    }

    /**
     * Only stores the new locale; rows already on screen keep the old mark until they are bound
     * again.
     */
    public void setCurLocale(final String currentLocale)
    {
        this.currentLocale = currentLocale;
    }

    @Override
    public int getCount()
    {
        return this.languages.size();
    }

    @Override
    public Object getItem(final int position)
    {
        return this.languages.get(position);
    }

    @Override
    public long getItemId(final int position)
    {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent)
    {
        if (convertView == null)
        {
            // convert view作为listview每个item的view,之后convert view可以复用。
            convertView = LayoutInflater.from(this.context).inflate(R.layout.item_list_language, parent, false);
            convertView.setTag(new LanguageViewHolder(convertView));// 将view的ViewHolder存入对应view的tag中
        }
        // Every row has a holder at this point, because a holder is attached whenever a row is
        // inflated.
        final LanguageViewHolder holder = (LanguageViewHolder) convertView.getTag();
        holder.fillView(this.languages.get(position), currentLocale);
        return convertView;
    }

    final class LanguageViewHolder
    {

        TextView nameText;
        FontIconView stateIcon;

        public LanguageViewHolder(final View itemView)
        {
            this.nameText = (TextView) itemView.findViewById(R.id.tv_language);
            this.stateIcon = (FontIconView) itemView.findViewById(R.id.language_state);
        }

        public void fillView(final LanguageInfo languageInfo, final String curLocale)
        {
            // The locale is lowercased but the short name is not. For locale "en_US", this matches
            // a short name of "us" or "en_us", but not "en" and not "US". curLocale must be
            // non-null.
            if (curLocale.toLowerCase().endsWith(languageInfo.getShortName()))
            {
                // Both branches set the icon's visibility, so recycled rows lose a stale mark.
                // INVISIBLE still reserves the icon's space, so names stay aligned.
                this.stateIcon.setVisibility(View.VISIBLE);
            }
            else
            {
                this.stateIcon.setVisibility(View.INVISIBLE);
            }
            this.nameText.setText(languageInfo.getLanguageName());
        }

    }

}
