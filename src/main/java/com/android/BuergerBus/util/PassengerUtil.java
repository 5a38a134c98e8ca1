/*
 * A process-wide lazy singleton holds two counters, one for passengers on board and one for
 * passengers getting out. The methods that change a counter are synchronized on the instance.
 * minusPassenger stops at zero, and clearNumGetOut resets only the get-out counter.
 */
package com.android.BuergerBus.util;

/**
 * Singleton class.
 * Can only be created by a getInstance method.
 */
public class PassengerUtil {
   private static PassengerUtil instance = null;

   private long numPassengers;
   private long numGetOut;

   private PassengerUtil(){
   }

   public static synchronized PassengerUtil getInstance(){
      if(instance == null){
         instance = new PassengerUtil();
      }
      return instance;
   }

   public synchronized long plusPassenger(){
      return ++numPassengers;
   }

   public synchronized long minusPassenger(){
      // At zero the call returns 0 and leaves the count unchanged.
      if(numPassengers==0)
         return 0;
      return --numPassengers;
   }

   public long getNumPassengers(){
      return numPassengers;
   }

   public long getNumGetOut(){
      return numGetOut;
   }

   public synchronized long plusNumGetOut() {
      return ++numGetOut;
   }

   public synchronized long minusNumGetOut() {
      return --numGetOut;
   }

   public synchronized void clearNumGetOut() {
      numGetOut = 0;
   }
}
