package com.android.BuergerBus.util;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {
   /**
    * Returns current week number of today.
    * @return current week number
    */
   public static int getCurrentWeekNumber(){
      return getWeekNumber(new Date());
   }

   /**
    * Returns week number of specified date.
    */
   public static int getWeekNumber(Date date) {
      Calendar cal = Calendar.getInstance();
      cal.setTime(date);
      return cal.get(Calendar.WEEK_OF_YEAR);
   }

   /**
    * Returns current month.
    * @return current month
    */
   public static String getCurrentMonth(){
      return getMonthName(new Date());
   }
   /**
    * Returns named month of specified date.
    * @return month
    */
   public static String getMonthName(Date date) {
      Calendar cal = Calendar.getInstance();
      cal.setTime(date);
      DateFormatSymbols dfs = new DateFormatSymbols();
      return dfs.getMonths()[cal.get(Calendar.MONTH)];
   }

}
