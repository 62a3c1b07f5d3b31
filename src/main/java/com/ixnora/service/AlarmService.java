/*
 * Bound service that checks once a minute whether the wall-clock hour and minute equal the
 * singleton Alarm's hour and minute, and on a match posts a message with what=10 to a
 * client-supplied handler. Clients bind, call getAlermService() on the returned MyBinder, and
 * assign handler; the timer starts in onCreate and is cancelled on unbind or destroy.
 */
package com.ixnora.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.ixnora.util.Alarm;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class AlarmService extends Service {
	private  MyBinder myBinder = new MyBinder();
	private Timer timer;
	public Handler handler;
	
	public class MyBinder extends Binder{
		public AlarmService getAlermService() {
			return AlarmService.this;
		};

	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		 timer = new Timer();
		 // First check runs at once, then with a fixed 60 000 ms delay between runs, on the
		 // Timer's own background thread rather than the main thread.
		 timer.schedule(new timerTask(), 0, 60 * 1000);  
	}
	
    @Override  
    public IBinder onBind(Intent intent) {
        return myBinder;  
    }  

    @Override  
    public boolean onUnbind(Intent intent) {  
    	// Unbinding cancels the timer, as does onDestroy. Until then it keeps running in the
    	// background.
    	if(timer!=null){
    		timer.cancel();
    	}
        return super.onUnbind(intent);  
    }  

    @Override
    public void onDestroy() {
    	if(timer!=null){
    		timer.cancel();
    	}
    	super.onDestroy();
    }
	
    
    class timerTask extends TimerTask{  
        /**
         * Seconds are ignored, so any run that lands inside the matching minute triggers the
         * notification.
         */
        public void run(){  
	    	Date date=new Date();
	        Calendar cal=Calendar.getInstance();
	        cal.setTime(date);
		 	int hour = cal.get(Calendar.HOUR_OF_DAY);
		 	int minute = cal.get(Calendar.MINUTE);
            Log.d("TIMER", String.format("Service activated - alarm @ %02d:%02d", Alarm.getInstance().hour, Alarm.getInstance().minute));
		 	if(Alarm.getInstance().hour == hour && Alarm.getInstance().minute == minute){
		 		sendTimerChangeBroadcast();
		 	}
        }  
    } 
    
    /**
     * Because this runs on the Timer thread, the handler is how the result reaches whichever
     * thread owns that handler; with no handler set the match is dropped.
     */
    private void sendTimerChangeBroadcast(){
    	 System.out.println("通知已发送!");
         Message message = new Message();
         message.obj = "闹钟开启";
         message.what = 10;
         if(handler!=null){
        	 handler.sendMessage(message);
         }
    }

	@Override
	public ComponentName startService(Intent service) {
		return super.startService(service);
	}
}
