/*
 * Drives the plugin the way a game session would and prints what comes back, asserting nothing. It
 * registers a gallery provider under "media", starts the player activity and hands it to
 * idtoolkit.init before any other call. It then shares and deletes an image, schedules a
 * notification and fires its alarm by hand, and finally schedules another and cancels. Each result
 * is read back through Robolectric shadows of the activity, alarm manager and notification
 * manager.
 */
package pl.draletec.plugins;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore.Images;

import com.android.providers.media.MediaProvider;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the Unity player's part: init, then the calls the game's C# makes, printing what came back.
 * Run alone with mvn -B test -Dtest=Example; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Example
{
	@Test
	public void play() throws Exception
	{
		// Registered before the activity starts, so every MediaStore image query or insert under
		// the "media" authority reaches this provider.
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		idtoolkit.init(activity);

		File source = new File(activity.getCacheDir(), "ball.png");
		// Five arbitrary bytes, so the copy's printed length should read 5 if the copy succeeded.
		Files.write(source.toPath(), new byte[] { 1, 2, 3, 4, 5 });
		// Directory and file name go in separately, and "Balls" becomes the album folder under
		// public Pictures, which is where the next line looks.
		idtoolkit.shareImage(source.getParent(), "ball.png", "Balls", "My ball", "A subject", "A text");
		File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Balls/ball.png");
		System.out.println("copied file: " + copy + " (" + copy.length() + " bytes)");
		System.out.println("gallery rows of Balls after share: " + rows(activity));
		// shareImage starts a chooser, and the actual send intent sits inside it under
		// EXTRA_INTENT.
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		System.out.println("share stream: " + send.getParcelableExtra(Intent.EXTRA_STREAM) + ", title: " + send.getStringExtra(Intent.EXTRA_TITLE)
				+ ", subject: " + send.getStringExtra(Intent.EXTRA_SUBJECT) + ", text: " + send.getStringExtra(Intent.EXTRA_TEXT));
		idtoolkit.deleteImage("ball.png", "Balls");
		System.out.println("gallery rows of Balls after delete: " + rows(activity));

		AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		idtoolkit.scheduleNotification("Merry Christmas", "Come back and play", 10);
		// Robolectric never fires alarms on its own, so the alarm's PendingIntent is sent here,
		// and idling the main looper runs the delivery queued by that send.
		shadowOf(alarmManager).getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(nm).getAllNotifications())
			System.out.println("notification: " + shadowOf(notification).getContentTitle() + " / " + shadowOf(notification).getContentText());

		// An hour ahead keeps this alarm pending when cancel runs, while the alarm fired above
		// stays in the shadow's list, so IdToolkitTest expects one alarm left, not zero.
		idtoolkit.scheduleNotification("Merry Christmas", "Come back and play", 3600);
		idtoolkit.cancelAllLocalNotifications();
		System.out.println("alarms left after cancel: " + shadowOf(alarmManager).getScheduledAlarms().size());
	}

	private static int rows(Context context)
	{
		// A null projection returns every column, and only the row count is used.
		Cursor cur = context.getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI, null, "bucket_display_name=?", new String[] { "Balls" }, null);
		int count = cur.getCount();
		cur.close();
		return count;
	}
}
