/*
 * A broadcast receiver that, when a scheduled alarm fires, posts a status-bar notification and
 * then clears the stored pending-alarm id. The title and text come from the app's package-named
 * shared preferences, which idtoolkit.scheduleNotification fills. If those keys are absent,
 * "defTitle" and "defText" are shown instead.
 */
package pl.draletec.plugins;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.unity3d.player.UnityPlayerActivity;

import pl.taochiams.LCChristmasNEW.R;

public class TimedNotification extends BroadcastReceiver 
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		sendNotification(context, intent);
	}
	
	public void sendNotification(Context context, Intent intent)
	{		
        SharedPreferences PlayerPrefsRead = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The stored title serves both as the ticker text and, below, as the expanded content
        // title.
        Notification notification = new Notification(R.drawable.app_icon, PlayerPrefsRead.getString("IDToolkitNotificationTitle", "defTitle"), System.currentTimeMillis());
        // FLAG_AUTO_CANCEL removes the notification once the user taps it.
        notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
        Intent notificationIntent = new Intent(context, UnityPlayerActivity.class);
        // Tapping the notification launches the Unity player activity.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        notification.setLatestEventInfo(context, PlayerPrefsRead.getString("IDToolkitNotificationTitle", "defTitle"), PlayerPrefsRead.getString("IDToolkitNotificationText", "defText"), contentIntent);
        // The id is the current time truncated to int, so successive notifications normally get
        // distinct ids and do not replace one another.
        nm.notify((int) System.currentTimeMillis(), notification);
        
		SharedPreferences PlayerPrefsEdit = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor PlayerPrefs = PlayerPrefsEdit.edit();
		// Zero marks "nothing pending"; it is stored only when the alarm that fired is the stored
		// one, so a later alarm stays cancellable.
		if (PlayerPrefsRead.getInt("IDToolkitNotification", 0) == intent.getIntExtra("IDToolkitNotification", 0))
		{
			PlayerPrefs.putInt("IDToolkitNotification", 0);
			PlayerPrefs.commit();
		}
	}
}
