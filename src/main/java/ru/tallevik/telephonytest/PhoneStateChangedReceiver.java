/*
 * Reacts to phone state broadcasts for the numbers configured in the business logic. On ringing it
 * remembers the incoming number and, if that matches a configured number with a camera, opens the
 * camera overlay. On off-hook it opens the main screen with an ongoing notification for the same
 * remembered number. On idle it broadcasts finish_activity to close the overlay and cancels
 * notifications. The number is kept in a static field so it lasts from the ringing broadcast to
 * the later ones.
 */
package ru.tallevik.telephonytest;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.telephony.TelephonyManager;

import java.util.ArrayList;

public class PhoneStateChangedReceiver extends BroadcastReceiver {

	private static final int NOTIFICATION_ID = 999;
	
	/**
	 * Set on ringing, reused on off-hook and reset to empty on idle.
	 */
	private static String number = "";
	
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{	
		BusinessLogic bl = App.getInstance().getBusinessLogic();
		ArrayList<BusinessLogic.PhoneNumber> test_numbers = bl.getNumbers();
		// With no configured numbers, every broadcast is ignored.
		if(test_numbers.size()==0)
			return;
		
		String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                                                                                  
        if (phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING) || 
        		phoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)){
            Intent i = null;
            if(phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING))            	
            	i = new Intent(context, OverlayActivity.class);
            else
            	i = new Intent(context, MainActivity.class);
            
            // Only the ringing broadcast carries the caller; off-hook reuses the number from
            // ringing, so an off-hook with no ringing before it has an empty number and matches no
            // entry with a non-empty number.
            if(phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING))            
            	number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);

            BusinessLogic.PhoneNumber num = null;
            // Takes the first entry whose number equals the remembered one exactly and that has a
            // camera; text is compared as is, so different formatting means no match.
            for(int k=0;k<test_numbers.size();k++){
            	BusinessLogic.PhoneNumber num_tmp = test_numbers.get(k);            	
            	if(num_tmp.getNumber()!=null){
            		if(num_tmp.getNumber().equals(number)){
            			if(num_tmp.getCamera()!=null){
                			num = num_tmp;	
                			break;
            			}
            		}            		
            	}
            }
            if(num==null)
            	return;
            
            // Copies the broadcast's extras, then adds the number and the matched camera name that
            // OverlayActivity reads.
            i.putExtras(intent);
            i.putExtra("phone_number", number);
            i.putExtra("phone_camera", num.getCamera());
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            
            try {
				// Waits one second on the receiving thread before launching the activity.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
            
    		// The notification's pending intent reopens the main screen with the same extras.
    		if(phoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK))
            	makeNotification(context, i);
            
            context.startActivity(i);
        }
		if (phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE)){
            Intent i = null;
            
            BusinessLogic.PhoneNumber num = null;
            for(int k=0;k<test_numbers.size();k++){
            	BusinessLogic.PhoneNumber num_tmp = test_numbers.get(k);            	
            	if(num_tmp.getNumber()!=null){
            		if(num_tmp.getNumber().equals(number)){
            			if(num_tmp.getCamera()!=null){
                			num = num_tmp;	
                			break;
            			}
            		}            		
            	}
            }
            
            // Cleared before the match result is checked, so every idle broadcast resets it.
            number="";
            
            if(num==null)
            	return;
            
			// OverlayActivity closes itself on this action.
			i = new Intent("finish_activity");
			context.sendBroadcast(i);
            clearNotification(context);
		}		
	}
	
    private void makeNotification(Context context, Intent i) {
    	NotificationManagerCompat nm = NotificationManagerCompat.from(context);
        // Request code NOTIFICATION_ID with FLAG_UPDATE_CURRENT reuses one pending intent and
        // replaces its extras on each off-hook.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, NOTIFICATION_ID,
                i, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.sld);
        Notification n = builder.build();
        // Ongoing and no-clear flags keep the notification from being swiped away;
        // clearNotification removes it on idle.
        n.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

        nm.notify(NOTIFICATION_ID, n);
    }
	
    private void clearNotification(Context context){
		NotificationManagerCompat nm = NotificationManagerCompat.from(context);
    	// cancelAll removes every notification of this app, not only NOTIFICATION_ID.
    	nm.cancelAll();
    }
}
