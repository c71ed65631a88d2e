/*
 * Static helpers around a single Activity that init stores; every other method reads that field,
 * so init must run first. Sharing works in four steps: delete any MediaStore row for the album and
 * file, copy the file into the public Pictures/<album> folder, register the copy in MediaStore,
 * then open a share chooser. scheduleNotification sets a one-shot alarm aimed at TimedNotification
 * and records its id, title and text in shared preferences. cancelAllLocalNotifications reads that
 * id back to rebuild and cancel the matching PendingIntent. Only the most recently scheduled id is
 * kept.
 */
package pl.draletec.plugins;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.ImageColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class idtoolkit 
{
	static String TAG = "IDToolkit";
	/**
	 * Set by init; used as the context for content resolver, alarm, preference and activity calls.
	 */
	static Activity myActivity;
	
	/*
	 * Initialization Activity
	 */
	public static void init(Activity currentActivity) 
	{
    	myActivity = currentActivity; 

	}
		
	/* 
	 * Copy image to pictures
	 */
	private static boolean copyImageToPictures(String imagePath, String imageName, String albumName)
	{
		// For albumName "Cards" this is the public Pictures directory followed by "/Cards".
		String outPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + albumName;
		
		try // Create directory if it does not exist.
		{
			File f = new File(outPath);
			// mkdirs may fail; the second isDirectory check skips the copy when it did.
			if(!f.isDirectory())
			{
				f.mkdirs();
			}
			
			if (f.isDirectory())
			{
				File inFile = new File(imagePath, imageName);
				File outFile = new File(outPath, imageName);
				
				// Removes any earlier copy so the new file fully replaces it.
				if (outFile.isFile())
				{
					outFile.delete();
				}
				
				InputStream in = new FileInputStream(inFile);        
			    OutputStream out = new FileOutputStream(outFile);
			    byte[] buf = new byte[1024];
			    int len;
			    // Copies in 1024-byte chunks until read reports end of stream.
			    while ((len = in.read(buf)) > 0){
			        out.write(buf, 0, len);
			    }
			    in.close();
			    out.close();
			    return true;
			}
		    
		}
		catch(IOException e)
		{
			
		}
		// Reached when the directory could not be created or any IOException occurred, including a
		// missing source file.
		return false;
	}
	
	/*
	 * Add image to album
	 */
	private static Uri addToAlbum(String title, String albumName, String imageName)
	{
		// Builds the same path copyImageToPictures writes to, so the DATA column points at the
		// copied file.
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + albumName, imageName);
		
		ContentValues values = new ContentValues();
		values.put(Images.Media.TITLE, title);
		values.put(Images.Media.DATE_TAKEN, System.currentTimeMillis());
		values.put(Images.Media.MIME_TYPE, "image/jpeg");
		values.put(Images.ImageColumns.DESCRIPTION, "Description");
		values.put(Images.ImageColumns.DATA, file.getAbsolutePath());
		// Returns the content Uri of the new row, which shareImage passes to the share intent.
		return myActivity.getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, values);
	}
	
	/*
	 * Find image in album
	 */
	private static boolean findImageInAlbum(String album, String image, boolean delete)
	{
		String[] projection = new String[] 
	        {
	        	ImageColumns.BUCKET_DISPLAY_NAME,
	        	ImageColumns.DISPLAY_NAME
	        };
		// Matches rows by bucket name (the album folder) and display name (the file name), both
		// bound as arguments.
		String selection = ImageColumns.BUCKET_DISPLAY_NAME + "=?" + " AND " + ImageColumns.DISPLAY_NAME + "=?";
		String[] selectionArgs = new String[] { album, image };
        final Cursor cur = myActivity.getContentResolver()
        			.query(Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
        // With delete set, the same selection removes every matching row, not just one. The cursor
        // is closed first.
        if (cur.getCount() >= 1)
        {
        	cur.close();
        	if (delete)
        	{
        		myActivity.getContentResolver().delete(Images.Media.EXTERNAL_CONTENT_URI, selection, selectionArgs);
        	}
        	
        	return true;
        }
        cur.close();
        return false;
	}
	
	/*
	 * Share
	 */
	private static void share(Uri imageUri, String title, String subject, String text)
	{
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("image/png");
		shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
		shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		shareIntent.putExtra(Intent.EXTRA_TITLE, title);
		// A chooser is shown so the user picks the target app each time.
		myActivity.startActivity(Intent.createChooser(shareIntent, "Share using:"));
	}
	
	/*
	 * #1 Share image
	 */
	public static void shareImage(String path, String imageFileName, String albumName, String title, String subject, String text)
	{
		// Clears any earlier MediaStore row for this image, so re-registering the copy does not
		// add a second entry.
		findImageInAlbum(albumName, imageFileName, true);
		// Nothing is registered or shared if the copy failed.
		if (!copyImageToPictures(path, imageFileName, albumName))
		{
			return;
		}
		// The MediaStore title is fixed here, independent of the title argument, which is used
		// only for the share intent.
		Uri imageUri = addToAlbum("Christmas Ball", albumName, imageFileName);
		share(imageUri, title, subject, text);
	}
	
	/*
	 * #2 Delete image from album
	 */
	public static void deleteImage(String imageFileName, String albumName)
	{
		// Removes only the matching MediaStore rows; the found/not-found result is ignored.
		findImageInAlbum(albumName, imageFileName, true);
	}
	
	/*
	 * #3 Schedule local notification
	 */
	public static void scheduleNotification(String title, String text, int seconds)
	{
		// The time-based id doubles as the PendingIntent request code. Each call therefore yields
		// a distinct alarm, and the receiver can compare the id against the stored one.
		int notificationId = (int) System.currentTimeMillis();
		Intent intent = new Intent(myActivity, TimedNotification.class);
		intent.putExtra("IDToolkitNotification", notificationId);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(myActivity.getApplicationContext(), notificationId, intent, 0);
		AlarmManager alarmManager = (AlarmManager)myActivity.getSystemService(Context.ALARM_SERVICE);
		// The long multiplication keeps large delays from overflowing int: 3,000,000 seconds gives
		// 3,000,000,000 ms.
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + seconds*1000L, pendingIntent);
		
		Context context = myActivity.getApplicationContext();
        SharedPreferences PlayerPrefsEdit = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor PlayerPrefs = PlayerPrefsEdit.edit();
		// Overwrites the previous id, title and text. Only the latest alarm can later be
		// cancelled, and any alarm that fires displays the latest title and text.
		PlayerPrefs.putInt("IDToolkitNotification", notificationId);
		PlayerPrefs.putString("IDToolkitNotificationTitle", title);
		PlayerPrefs.putString("IDToolkitNotificationText", text);
		PlayerPrefs.commit();
	}
	
	/*
	 * #4 Cancel local notification
	 */
	public static void cancelAllLocalNotifications()
	{
		Context context = myActivity.getApplicationContext();
        SharedPreferences PlayerPrefsRead = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		int id = PlayerPrefsRead.getInt("IDToolkitNotification", 0);
		
		// Zero means nothing is pending; it is set here and by TimedNotification.
		if (id != 0)
		{
			Intent intent = new Intent(myActivity, TimedNotification.class);
			// PendingIntent matching compares the request code and intent but not extras, so this
			// intent without the id extra still finds the scheduled alarm.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(myActivity.getApplicationContext(), id, intent, 0);
			AlarmManager alarmManager = (AlarmManager)myActivity.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);
			
			SharedPreferences PlayerPrefsEdit = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
			SharedPreferences.Editor PlayerPrefs = PlayerPrefsEdit.edit();
			PlayerPrefs.putInt("IDToolkitNotification", 0);
			PlayerPrefs.commit();
		}
	}
}
