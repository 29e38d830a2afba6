/*
 * Runs the launch sequence for the game: it makes the window immersive full screen, obtains
 * READ_PHONE_STATE on Android 6.0 and later, unpacks a raw zip resource into internal storage,
 * then starts GameActivity and closes itself. Work passes through the main-thread handler as two
 * messages. A Timer posts MSG_ASSETINIT, which unpacks the archive and then posts
 * MSG_GAMEACTIVITY, which launches the game. The permission path either starts that timer from
 * onRequestPermissionsResult or ends the activity. onResume stores the launch URI's query so the
 * launch message can forward it.
 */
package com.obrerio.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.obrerio.nurislots.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class EntryActivity extends Activity {
	public static final String TAG = "EntryActivity";
	/**
	 * Static and public, so other classes see it; onCreate replaces this initial value with the
	 * build's debuggable flag before any message is posted.
	 */
	public static boolean m_bDebug = true;
	
	private static final int MSG_GAMEACTIVITY	= 1000; 
	/**
	 * Evaluates to 2000, so the two message codes are distinct.
	 */
	private static final int MSG_ASSETINIT	 	= MSG_GAMEACTIVITY + 1000;
	
	/**
	 * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
	 */
	private static final int MY_PERMISSION_READPHONE_STATE  = 0;
	
	long diff = 0;
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, the main
	 * thread, so both cases below run on the UI thread even when posted from a Timer thread.
	 */
	Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what) 
			{
				case MSG_GAMEACTIVITY:
				{
					Intent i = new Intent(getApplicationContext(), GameActivity.class);
					i.putExtra("Debug", 		m_bDebug);
					i.putExtra("SchemeParam",	m_strScheme);
					// CLEAR_TOP with SINGLE_TOP reuses an existing GameActivity at the top of the
					// task rather than stacking a second one.
					i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					// Finishing here keeps the back button from returning to this launch screen.
					finish();
					break;
				}
				case MSG_ASSETINIT:
				{
					diff = System.currentTimeMillis();
					// Runs synchronously on the UI thread. It returns normally even after
					// reporting an extraction error, so the game is still launched below.
					unpackAsset(getResources(), getPath(), R.raw.archive_zip);
					
					diff =  (System.currentTimeMillis() - diff);
					diff = 1;
					
					// Posts the launch with the delay held in diff, so launching always follows
					// unpacking.
					handler.sendEmptyMessageDelayed(MSG_GAMEACTIVITY, diff);
					break;
				}
			}
		}
	};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        decorView = getWindow().getDecorView();
 		// Starts from the current visibility flags so the bits added below are combined with them.
 		uiOption = getWindow().getDecorView().getSystemUiVisibility();
 		
 		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
 		    uiOption |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
 		    uiOption |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
 		}
 		
 		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
 		    uiOption |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
 		    uiOption |= View.SYSTEM_UI_FLAG_FULLSCREEN;
 		}
 		
 		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
 		    uiOption |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
 		}
 		
 		decorView.setSystemUiVisibility(uiOption);
 		
 		decorView.setOnSystemUiVisibilityChangeListener (  
      			  new View.OnSystemUiVisibilityChangeListener() {
      				  public void onSystemUiVisibilityChange(int visibility) {
      					  // Note that system bars will only be "visible" if none of the
      					  // LOW_PROFILE, HIDE_NAVIGATION, or FULLSCREEN flags are set.
      					  if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {        
      						  // Reapplies a fixed flag set, which also includes
      						  // LAYOUT_HIDE_NAVIGATION, whenever the status bar is shown again,
      						  // for example after a swipe.
      						  decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
      								  | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
      								  | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
      								  | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
      								  | View.SYSTEM_UI_FLAG_FULLSCREEN
      								  | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
      					  }
      				  }
   				});
        
        setContentView(R.layout.main);
        
        try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			
			// A debuggable build sets the bit, giving true; a release build gives false.
			m_bDebug = ((pi.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) > 0);
		} catch (PackageManager.NameNotFoundException e1) {
			m_bDebug = false;
		}
        
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
        {
        	if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED )
        	{
        		if ( ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_PHONE_STATE) ) 
		        {
		        	new AlertDialog.Builder(this)
		        		.setTitle(R.string.app_permission_title)
		        		.setMessage( getResources().getString(R.string.app_permission_message) )
		        		.setPositiveButton(R.string.app_permission_ok, new DialogInterface.OnClickListener() {
		        			public void onClick(DialogInterface dialog, int which) {
		        				ActivityCompat.requestPermissions(EntryActivity.this, new String[]{android.Manifest.permission.READ_PHONE_STATE}, MY_PERMISSION_READPHONE_STATE);
		        			}
		        			})
		        		.setNegativeButton(R.string.app_permission_cancle, new DialogInterface.OnClickListener() {
		        			public void onClick(DialogInterface dialog, int which) {
		        				finish();
		        			}
		        			})
		        			.create()
		        			.show();
		        }
		        else
		        {
		        	ActivityCompat.requestPermissions(EntryActivity.this, new String[]{android.Manifest.permission.READ_PHONE_STATE}, MY_PERMISSION_READPHONE_STATE);
		        }
		        
        		// Stops the launch here; the flow resumes only from onRequestPermissionsResult on
        		// grant, or ends through the dialog's cancel button.
        		return;
        	}
        }
        
        Timer timer = new Timer();
		TimerTask tt = new TimerTask() {
			@Override
			public void run() 
			{
				// The timer thread only posts the message; the unpacking itself runs on the
				// handler's thread. The launch starts about 510 ms after onCreate, which is 500
				// plus 10.
				handler.sendEmptyMessageDelayed(MSG_ASSETINIT, 10);
				// Cancelling ends the timer's background thread once the single task has run.
				timer.cancel();
			}
		};
		timer.schedule(tt, 500);
    }
    
	@Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
    	switch (requestCode) 
        {
	        case MY_PERMISSION_READPHONE_STATE: 
	        {
	        	// An empty result array, as on an interrupted request, counts as a denial.
	        	if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	        	{
	        		Timer timer = new Timer();
	        		TimerTask tt = new TimerTask() {
	        			@Override
	        			public void run() 
	        			{
	        				handler.sendEmptyMessageDelayed(MSG_ASSETINIT, 10);
	        				timer.cancel();
	        			}
	        		};
	        		timer.schedule(tt, 500);
	        	}
	        	else
	        	{
	    		 	finish();
	        	}
	        	break;
	        }
	    }
    }
    
    @Override
    protected void onDestroy() {
          super.onDestroy();
    }
    @Override
    protected void onPause() {
          super.onPause();
    }
    @Override
    protected void onResume() {
    	
    	// Reset on every resume and filled from the launching URI's query, which may be null. The
    	// launch message reads it later.
    	m_strScheme = "";
		Uri d = getIntent().getData();
		if(d != null)
		{
			m_strScheme = d.getQuery();			
		}
		
    	super.onResume();
    }
    
    public void unpackAsset(Resources res, String strExtractPath, int nZipRawId)
	{
		final int BUF_SIZE = 8192; 
		byte[] buffer = new byte[BUF_SIZE];
		PackageInfo pi = null;
		try {
			pi = getPackageManager().getPackageInfo(getPackageName(), 0);		
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Holds the versionName of the last completed extraction, so the archive is unpacked again
		// only when the installed version differs.
		File fVersion = new File(strExtractPath, "Version.Nuri");
		if(!fVersion.exists())
		{
			try {
				fVersion.getParentFile().mkdirs();
				fVersion.createNewFile();
			} catch (IOException e) {
				System.out.println(e);
				e.printStackTrace();
			}
		}
		
		try {
			FileInputStream fin = new FileInputStream(fVersion);
			// Sized to the whole file. On first launch the file was just created empty, so it
			// differs from any non-empty version name and extraction runs.
			byte fileContent[] = new byte[(int)fVersion.length()];
			
            // 파일 내용 읽기
			fin.read( fileContent );
            String s = new String( fileContent );
            
            fin.close();
		
            if(!pi.versionName.equalsIgnoreCase(s))
            {
            
            
            
	            try 
	            {
	    			InputStream is = res.openRawResource(nZipRawId);
	    			if (is == null)
	    			{
	    				// Returning here leaves the version file unchanged, so extraction is
	    				// attempted again on the next launch.
	    				return;
	    			}
	    			ZipInputStream zip=new ZipInputStream(new BufferedInputStream(is, BUF_SIZE));
	    			ZipEntry ze = null;      
	    			
	    			while ((ze = zip.getNextEntry()) != null)
	    			{            
	    				// Entry names are resolved relative to the extraction directory, and
	    				// nested paths create their folders just below.
	    				File unzipFile = new File(strExtractPath, ze.getName());
	    				if (ze.isDirectory())
	    				{
	    					unzipFile.mkdirs();
	    					continue;
	    				}
	    				unzipFile.getParentFile().mkdirs();
	    				long lExistSize = unzipFile.length();
	                
	                	// May be -1 when the archive does not record the size; it is only logged.
	                	long lOrigLen = ze.getSize();
	                
	    				Log.d(TAG, "@file info : " + lOrigLen + "/" + lExistSize  + ":" + ze.getName());
	    				
	    				// Overwrites any file left from an older version.
	    				FileOutputStream fout = new FileOutputStream(unzipFile);             
	    				BufferedOutputStream bufferout= new BufferedOutputStream(fout, BUF_SIZE);          
	    				int c = 0;                
	    				// read returns -1 at the end of the current entry rather than the whole
	    				// archive, so this copies exactly one file.
	    				while ((c = zip.read(buffer, 0, BUF_SIZE)) != -1)
	    				{                    
	    					bufferout.write(buffer,0,c);               
	    				}  
	    				bufferout.flush();
	    				bufferout.close();           
	    			}     
	    			zip.close();
	    			FileOutputStream out;
	    			try {
	    				// The new version name is written only once extraction has gone through, so
	    				// a failed extraction is tried again at the next launch.
	    				out = new FileOutputStream(fVersion);
	    				try {
	    					out.write(pi.versionName.getBytes());
	    					out.flush();
	    					out.close();
	    				} catch (IOException e) {
	    					e.printStackTrace();
	    				}
	    			} catch (FileNotFoundException e) {
	    				e.printStackTrace();
	    			}
	        	} 
	            catch (FileNotFoundException e) 
	        	{
	             	dispError("File I/O ERROR(#1101)");
	        	} 
	            catch (IOException e) 
	        	{
	             	dispError("File I/O ERROR(#1102)");
	            }
            
            }
		} catch ( Exception e ) {
            e.printStackTrace();
		}
	}

	private void dispError(String msg)
	{
		// Uses the application context so the toast can outlive this activity, which finishes
		// right after unpacking.
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
	}

	private String getPath()
	{
		// The app's private files directory serves both as the extraction root and as the home of
		// the version file.
		return getApplicationContext().getFilesDir().getAbsolutePath();
	}

	private View decorView;
 	/**
 	 * The visibility flags built in onCreate, kept alongside the decor view they are applied to.
 	 */
 	private int uiOption;
 	
 	private String m_strScheme;
}
