package com.sybelia.network.manager;

import android.content.Context;

import com.b.a.priority.PriorityManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Returns the order of ad sources to try for a placement type, taken from PriorityManager, with
 * fixed defaults as a fallback.
 */
public final class AdPriorityManager
{

    private static AdPriorityManager instance;

    /**
     * Lazy singleton with no synchronisation. Calls from several threads at once could create more
     * than one instance.
     */
    public static AdPriorityManager initInstance()
    {
        AdPriorityManager returnObj;
        if (instance != null)
        {
            returnObj = instance;
        }
        else
        {
            returnObj = new AdPriorityManager();
            instance = returnObj;
        }
        return returnObj;
    }

    private AdPriorityManager()
    {
    }

    public List<String> getPriorityList(Context context, String type)
    {
        List<String> priorityList = null;
        // Any failure in PriorityManager is treated the same as having no list, so the defaults
        // below are used.
        try
        {
            priorityList = PriorityManager.getInstance(context).getPriorityList(type);
        } catch (Exception e)
        {
            priorityList = null;
        }
        if (priorityList == null)
        {
            // Type names are matched without regard to case. SPLASH and COLORFUL_EGG default to
            // facebook only; every other type defaults to facebook and then admob.
            if (type.equalsIgnoreCase("SPLASH") || type.equalsIgnoreCase("COLORFUL_EGG"))
            {
                priorityList = new ArrayList<>();
                priorityList.add("facebook");
            }
            else
            {
                priorityList = new ArrayList<>();
                priorityList.add("facebook");
                priorityList.add("admob");
            }
        }
        List<String> resultList = new ArrayList<>();
        // Without the Facebook app installed, every "facebook" entry is filtered out, in any
        // letter case. That can leave the list empty. When the app is installed, the list itself
        // is returned rather than a copy.
        if (!NativeAdLoader.hasFBApp(context))
        {
            for (int i = 0; i < priorityList.size(); i++)
            {
                if (!"facebook".equalsIgnoreCase(priorityList.get(i)))
                {
                    resultList.add(priorityList.get(i));
                }
            }
        }
        else
        {
            resultList = priorityList;
        }
        return resultList;
    }

}
