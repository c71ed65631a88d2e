/*
 * Tests the plugin under Robolectric by checking what it leaves behind: the copied file in public
 * Pictures, gallery rows, the chooser intent, scheduled alarms, posted notifications and an id
 * kept in shared preferences. Before each test, setUp registers a tracking gallery provider,
 * builds a fresh activity, calls idtoolkit.init and writes a four-byte source file. The helpers
 * rows, alarms and storedId read that state back through the content resolver, the alarm manager
 * shadow and the preferences.
 */
package pl.draletec.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore.Images;

import com.android.providers.media.MediaProvider;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class IdToolkitTest
{
	/**
	 * Rebuilt for every test by setUp and used by all the helpers.
	 */
	private UnityPlayerActivity activity;
	private File source;

	// Keeps the last cursor that the gallery handed out, to see that it was closed.
	public static class TrackedMediaProvider extends MediaProvider
	{
		/**
		 * Static so tests can read it without reaching the provider instance. Every query
		 * overwrites it, including the ones rows() makes.
		 */
		static Cursor last;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			return last = super.query(uri, projection, selection, selectionArgs, sortOrder);
		}
	}

	@Before
	public void setUp() throws Exception
	{
		// The subclass takes MediaProvider's place under "media", so each gallery query made
		// through the resolver goes through the tracking override.
		Robolectric.setupContentProvider(TrackedMediaProvider.class, "media");
		activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		idtoolkit.init(activity);
		source = new File(activity.getCacheDir(), "ball.png");
		Files.write(source.toPath(), new byte[] { 1, 2, 3, 4 });
	}

	/**
	 * Returns the _id of each row that matches both album and file name. The array is sized from
	 * getCount and filled as the cursor advances, so it is empty when nothing matches.
	 */
	private long[] rows(String album, String name)
	{
		Cursor cur = activity.getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI, new String[] { "_id" },
				"bucket_display_name=? AND _display_name=?", new String[] { album, name }, null);
		long[] ids = new long[cur.getCount()];
		for (int i = 0; cur.moveToNext(); i++)
			ids[i] = cur.getLong(0);
		cur.close();
		return ids;
	}

	@Test
	public void shareImageCopiesItAddsOneRowAndOpensTheChooser() throws Exception
	{
		idtoolkit.shareImage(source.getParent(), "ball.png", "Balls", "Title", "Subject", "Text");
		// The second identical share should still leave exactly one row, which the length check
		// below confirms.
		idtoolkit.shareImage(source.getParent(), "ball.png", "Balls", "Title", "Subject", "Text");

		File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Balls/ball.png");
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, Files.readAllBytes(copy.toPath()));
		long[] ids = rows("Balls", "ball.png");
		assertEquals(1, ids.length);

		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/png", send.getType());
		// The shared stream must be that gallery row's content URI, the images base URI with the
		// row's id appended.
		assertEquals(ContentUris.withAppendedId(Images.Media.EXTERNAL_CONTENT_URI, ids[0]), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("Title", send.getStringExtra(Intent.EXTRA_TITLE));
		assertEquals("Subject", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Text", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void deleteImageRemovesOnlyThatAlbumAndName()
	{
		idtoolkit.shareImage(source.getParent(), "ball.png", "Balls", "Title", "Subject", "Text");
		// The same file goes into a second album so the delete can be shown to match on album as
		// well as on name.
		idtoolkit.shareImage(source.getParent(), "ball.png", "Other", "Title", "Subject", "Text");

		idtoolkit.deleteImage("ball.png", "Balls");
		// Checked right after the call, before rows() replaces last with its own cursor.
		assertTrue(TrackedMediaProvider.last.isClosed());
		assertEquals(0, rows("Balls", "ball.png").length);
		assertEquals(1, rows("Other", "ball.png").length);

		// A name with no row still has its query cursor closed and leaves the other album
		// untouched.
		idtoolkit.deleteImage("missing.png", "Other");
		assertTrue(TrackedMediaProvider.last.isClosed());
		assertEquals(1, rows("Other", "ball.png").length);
	}

	@Test
	public void shareImageOfAMissingFileAddsNoRowAndSharesNothing()
	{
		idtoolkit.shareImage(source.getParent(), "missing.png", "Balls", "Title", "Subject", "Text");
		assertEquals(0, rows("Balls", "missing.png").length);
		// Null here means no activity was started, so no chooser opened.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	private List<ScheduledAlarm> alarms()
	{
		return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	private int storedId()
	{
		// The preference file is named after the package, and 0 is the default when the key is
		// absent.
		return activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).getInt("IDToolkitNotification", 0);
	}

	@Test
	public void scheduleSetsOneWakeUpAlarmThirtyDaysAhead()
	{
		long before = System.currentTimeMillis();
		// 2592000 seconds is thirty days, which is 2592000000 milliseconds after multiplying by
		// 1000.
		idtoolkit.scheduleNotification("Title", "Text", 2592000);
		long after = System.currentTimeMillis();

		assertEquals(1, alarms().size());
		ScheduledAlarm alarm = alarms().get(0);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// The clock is read before and after the call, so the trigger time must fall within that
		// window shifted by the delay.
		assertTrue(alarm.triggerAtTime >= before + 2592000000L && alarm.triggerAtTime <= after + 2592000000L);
		assertNotEquals(0, storedId());
	}

	@Test
	public void firedAlarmPostsTheStoredNotificationAndClearsTheId() throws Exception
	{
		idtoolkit.scheduleNotification("Title", "Text", 60);
		// The alarm is sent by hand and the main looper idled so the notification gets posted now.
		alarms().get(0).operation.send();
		shadowOf(Looper.getMainLooper()).idle();

		List<Notification> posted = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, posted.size());
		Notification notification = posted.get(0);
		assertEquals("Title", shadowOf(notification).getContentTitle().toString());
		assertEquals("Text", shadowOf(notification).getContentText().toString());
		assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		// Tapping the notification should open the player activity.
		assertEquals(UnityPlayerActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(0, storedId());
	}

	@Test
	public void cancelRemovesThePendingAlarmAfterAnEarlierOneFiredAndIsHarmlessWithNone() throws Exception
	{
		idtoolkit.scheduleNotification("Title", "Text", 60);
		// Keeps the two schedule calls at different clock milliseconds.
		Thread.sleep(2);
		idtoolkit.scheduleNotification("Title", "Text", 120);
		PendingIntent fired = alarms().get(0).operation;
		fired.send();
		shadowOf(Looper.getMainLooper()).idle();

		// This should remove only the still-pending 120-second alarm, while the one already fired
		// stays listed.
		idtoolkit.cancelAllLocalNotifications();
		assertEquals(1, alarms().size());
		assertEquals(fired, alarms().get(0).operation);
		assertEquals(0, storedId());

		// A second cancel with nothing pending leaves the list as it was.
		idtoolkit.cancelAllLocalNotifications();
		assertEquals(1, alarms().size());
	}
}
