/*
 * Base list adapter for UserNotification rows that gives subclasses two helpers. One colours a row
 * and its title by read state. The other turns a millisecond timestamp into a relative label. Both
 * look up colour and string resources by name through GeopopUtils each time they are called, so
 * the host app must define those resources. A missing colour is logged instead of thrown.
 */
package com.zalrotix.geopop.sdk.ui;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalrotix.geopop.sdk.model.UserNotification;
import com.zalrotix.geopop.sdk.util.GeopopUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.iridge.popinfo.sdk.common.PLog;

/**
 * Adds no view binding of its own; subclasses call the helpers below while they build each row.
 */
public class BaseGeopopListAdapter extends ArrayAdapter<UserNotification> {

    public BaseGeopopListAdapter(Context context, int resource,
                                 List<UserNotification> objects) {
        super(context, resource, objects);
    }

    /**
     * Each branch resolves both colour ids, then sets the background before the title colour, so
     * if the title colour lookup throws, the background has already changed. A
     * Resources.NotFoundException from these steps is caught and logged, which leaves the row
     * partly or wholly unstyled instead of crashing the list.
     */
    protected final void setPopinfoListStyle(Context context, View rowBase, TextView title, boolean isRead) {
        try {
            int rowId;
            int titleTextColorId;
            if (isRead) {
                rowId = GeopopUtils.getResourceId(context, "popinfo_list_row_read", "color");
                titleTextColorId = GeopopUtils.getResourceId(context, "popinfo_list_text_read_title", "color");
                rowBase.setBackgroundColor(ContextCompat.getColor(context, rowId));
                title.setTextColor(ContextCompat.getColor(context, titleTextColorId));
            } else {
                rowId = GeopopUtils.getResourceId(context, "popinfo_list_row_unread", "color");
                titleTextColorId = GeopopUtils.getResourceId(context, "popinfo_list_text_unread_title", "color");
                rowBase.setBackgroundColor(ContextCompat.getColor(context, rowId));
                title.setTextColor(ContextCompat.getColor(context, titleTextColorId));
            }
        } catch (Resources.NotFoundException e) {
            PLog.e(e);
        }
    }

    /**
     * Picks a label by age: under one hour it gives minutes, under twelve hours it gives hours,
     * and otherwise it gives today, yesterday or a formatted date. For example, 150000 ms ago
     * formats the minutes pattern with 2, and 5400000 ms ago formats the hours pattern with 1.
     */
    protected final String getFriendlyTime(Context context, long time) {
        long nowTime = System.currentTimeMillis();
        long sub = nowTime - time;
        if (sub < 3600000) { //1時間以内
            String unit = GeopopUtils.getStringResource(context, "popinfo_mins_ago");
            // Integer division truncates, so any age under 60000 ms shows as 0 minutes.
            long minutes = sub / 60000; //minutes.
            return String.format(unit, minutes);
        } else if (sub < 43200000) { //12時間以内
            String unit = GeopopUtils.getStringResource(context, "popinfo_hrs_ago");
            long hours = sub / 3600000; //hours.
            return String.format(unit, hours);
        } else {
            // Reached only for items at least twelve hours old, so an item from 00:30 is labelled
            // today only from 12:30 the same day onward.
            Calendar nowCalendar = Calendar.getInstance();
            nowCalendar.setTime(new Date(nowTime));
            int nowYear = nowCalendar.get(Calendar.YEAR);
            int nowMonth = nowCalendar.get(Calendar.MONTH);
            int nowDay = nowCalendar.get(Calendar.DATE);

            Calendar targetCalendar = Calendar.getInstance();
            targetCalendar.setTime(new Date(time));
            int targetYear = targetCalendar.get(Calendar.YEAR);
            int targetMonth = targetCalendar.get(Calendar.MONTH);
            int targetDay = targetCalendar.get(Calendar.DATE);

            if (targetYear == nowYear && targetMonth == nowMonth && targetDay == nowDay) {
                return GeopopUtils.getStringResource(context, "popinfo_today");
            }
            //next day compare
            targetCalendar.add(Calendar.DAY_OF_MONTH, 1);
            // Adding one day lets Calendar roll over the month and year, so an item from 31
            // December matches a current date of 1 January and is labelled yesterday.
            targetYear = targetCalendar.get(Calendar.YEAR);
            targetMonth = targetCalendar.get(Calendar.MONTH);
            targetDay = targetCalendar.get(Calendar.DATE);

            if (targetYear == nowYear && targetMonth == nowMonth && targetDay == nowDay) {
                return GeopopUtils.getStringResource(context, "popinfo_yesterday");
            }

            String unit = GeopopUtils.getStringResource(context, "popinfo_date");
            // The pattern comes from popinfo_date and is applied in the configuration locale, so
            // month and weekday names follow the device language.
            SimpleDateFormat sdf = new SimpleDateFormat(unit, context.getResources().getConfiguration().locale);
            return sdf.format(time);
        }
    }
}
