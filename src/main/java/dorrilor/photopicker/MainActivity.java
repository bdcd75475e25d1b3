/*
 * Static helpers that Unity calls. browseImage starts PhotoControlActivity with the Unity object
 * and method to call back, and saveImage moves an image into a folder on external storage under a
 * time-based name. The remaining helpers report the app's files directory, whether external
 * storage is mounted, and free space in mebibytes.
 */
package dorrilor.photopicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;

import com.unity3d.player.UnityPlayer;

import java.io.File;

public class MainActivity extends Activity
{	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
    
	public static void browseImage(String remoteObjectName, String remoteMethodName)
	{	
		
		Activity act = UnityPlayer.currentActivity;
		Intent i = new Intent(act, PhotoControlActivity.class);
		// Type "image" makes PhotoControlActivity open the picker; the two names are later passed
		// to UnitySendMessage.
		i.putExtra("type", "image");
		i.putExtra("remoteObjectName", remoteObjectName);
		i.putExtra("remoteMethodName", remoteMethodName);
		
		act.startActivity(i);
	}
	
	public static void saveImage(String imgPath)
	{	
		// Whole seconds since the epoch name the file; a later save in the same second gets a
		// numbered name, so no earlier picture is replaced.
		long unixTime = System.currentTimeMillis() / 1000L;
        // Ends with "/", as copyToAlbum requires.
        String destinationPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/MysticMessenger/";
        String destinationFile = unixTime+".png";
        // With unixTime 100: if "100.png" exists, try "100_1.png", then "100_2.png", and so on.
        for (int n = 1; new File(destinationPath + destinationFile).exists(); n++)
            destinationFile = unixTime + "_" + n + ".png";
        
        PhotoControlActivity.copyToAlbum(imgPath, destinationPath, destinationFile);
		
	}
	
	public static String getInternalFilesDir()
	{
		Activity act = UnityPlayer.currentActivity;
		Context con = act.getApplicationContext();
		
	    return con.getFilesDir().getAbsolutePath();
	}
	
	public static boolean isExternalStorageWritable()
	{
	    String state = Environment.getExternalStorageState();
	    // Only MEDIA_MOUNTED counts, so a read-only mount returns false.
	    if (Environment.MEDIA_MOUNTED.equals(state)) 
	    {
	        return true;
	    }
	    
	    return false;
	}
	
	public static double getFreeDiskSpaceSize(boolean internal)
	{
        File path;

      if (internal)
    	{
    		path = Environment.getDataDirectory();
    	} 
      else 
      {
    		path = Environment.getExternalStorageDirectory();
    	}

      StatFs stat = new StatFs(path.getPath());
      long blockSize, availableBlocks;
      // The long-returning StatFs methods exist from API 18 on; older systems use the int
      // versions.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
      {
    	  blockSize = stat.getBlockSizeLong();
    	  availableBlocks = stat.getAvailableBlocksLong();
      }
      else
      {
    	  blockSize = stat.getBlockSize();
    	  availableBlocks = stat.getAvailableBlocks();
      }
      
      // Bytes divided by 1024², so 2048 free blocks of 4096 bytes give 8.0.
      return (double) availableBlocks * (double) blockSize / Math.pow(1024, 2);
	}
}
