/*
 * Opens the system image picker and sends the chosen image's file path, a cancel text, or an
 * exception text to the Unity object and method named in its extras, then finishes. The static
 * copyToAlbum moves a file into a folder and asks the media scanner to index it, so saveImage can
 * use it without an instance.
 */
package dorrilor.photopicker;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class PhotoControlActivity extends Activity
{
	/**
	 * Request code that onActivityResult matches against the picker result.
	 */
	private static int RESULT_BROWSE_IMAGE = 1;
    private String remoteObjectName;
    private String remoteMethodName;

    @Override
	protected void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		
		Intent calledIntent = getIntent();
		Bundle b = calledIntent.getExtras();
		
 		// Only type "image" does anything; any other type leaves this screen open with no picker.
 		String type = b.getString("type");
 		this.remoteObjectName = b.getString("remoteObjectName");
 		this.remoteMethodName = b.getString("remoteMethodName");
 		
 		if (type.equals("image"))
 			browseImage();
	}
	
    /**
     * destinationPath must end with a separator, because the file name is appended directly. The
     * file is moved (across filesystems copied, then deleted) and then handed to the media scanner.
     */
    public static void copyToAlbum(String sourceFullPath, String destinationPath, String destinationFilename)
    {
        String destinationFullPath = destinationPath + destinationFilename;

        try
        {
            File d = new File(destinationPath);
            // mkdirs also creates any missing parent folders.
            if (!d.exists()) d.mkdirs();
            File src = new File(sourceFullPath);
            File dst = new File(destinationFullPath);
            // move; a rename can't cross filesystems, so there copy and delete the source
            if (!src.renameTo(dst))
            {
                FileInputStream in = new FileInputStream(src);
                FileOutputStream out = new FileOutputStream(dst);
                try
                {
                    byte[] buffer = new byte[8192];
                    // read returns -1 at end of stream, which ends the loop.
                    for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                }
                finally
                {
                    // Both streams are closed even if the copy throws; that exception then reaches
                    // the catch below.
                    in.close();
                    out.close();
                }
                // The source is deleted only after the copy completed without an exception.
                src.delete();
            }

            // Tell the media scanner about the new file so that it is
            // immediately available to the user.
            Activity act = UnityPlayer.currentActivity;
            MediaScannerConnection.scanFile(act.getApplicationContext(),
                    new String[]{destinationFullPath}, null, null);
        }
        catch (Exception e)
        {
            // Failures are only logged; the caller gets no result.
            Log.e("PhotoControlActivity", e.getMessage());
        }
    }
	
	public void browseImage()
	{
		// Picks from the images on external storage through the media content provider.
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		startActivityForResult(intent, RESULT_BROWSE_IMAGE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// The branch below needs RESULT_OK, so a cancel sends only one message.
		if (resultCode == RESULT_CANCELED)
		{
			UnityPlayer.UnitySendMessage(remoteObjectName, remoteMethodName, "Cancelled by user");
			finish();
			System.gc();
		}

		// Results with another request code or resultCode are ignored here.
		if (requestCode == RESULT_BROWSE_IMAGE && resultCode == RESULT_OK && null != data) 
		{
			try
			{
				Uri selectedImage = data.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
		
				// The DATA column of the first row is sent to Unity as the path. Any failure, such
				// as a null cursor, sends the exception text instead.
				Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
				String filePath;
				try
				{
					cursor.moveToFirst();

					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					filePath = cursor.getString(columnIndex);
				}
				finally
				{
					cursor.close();
				}
				
				UnityPlayer.UnitySendMessage(remoteObjectName, remoteMethodName, filePath);
			}
			catch (Exception ex)
			{
				UnityPlayer.UnitySendMessage(remoteObjectName, remoteMethodName, ex.toString());
			}
			// Finishes after either the path or the exception text has been sent.
			finish();
			System.gc();
		}		
	}
}
