/*
 * Checks that the app's expansion zip files are present, fetches them through the downloader
 * service when they are not, checks every entry's CRC and extracts the contents into the resource
 * directory. download() either starts the service and connects a client stub, or goes straight to
 * verifyObb(). The stub's callbacks report state and progress, and call verifyObb() once the
 * download completes. Verification and unpacking each run on an AsyncTask. Each stage records
 * success per obb as an empty marker file named after the obb and its modification time, so later
 * runs skip finished work. On success both stages call startOrigin() on the activity; on failure
 * they show a try-again message.
 */
package com.obritra;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Messenger;
import android.os.SystemClock;
import android.util.Log;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.jalsanex.FMDownloaderService;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

// Download and process .obb zip files from Google Play
public class ObbDownloader implements IDownloaderClient
{
	  /**
	   * Created and connected in download() only when the service reports that a download is
	   * required; onServiceConnected reads its messenger, so it must be set before the connection
	   * completes.
	   */
	  public IStub mDownloaderClientStub;

	  private static final float SMOOTHING_FACTOR = 0.005f;
	  
	  /**
	   * Proxy to the download service, built in onServiceConnected from the messenger the service
	   * hands back.
	   */
	  public IDownloaderService mRemoteService;
	   
	  // main and patch versions and sizes; the last entry is the one in use
	  private final static OBBFile[] obbFiles = {
		  new OBBFile(100104, 195615851, 100104, 13723),
		  new OBBFile(100103, 245706777, 100103, 13723),
		  new OBBFile(100102, 241397112, 100102, 13723),
		  new OBBFile(100101, 267233241, 100101, 13723),
		  new OBBFile(100100, 233113949, 100100, 13723),
	  };
	  
	  /**
	   * These four constants fix which versions and byte sizes are expected; the same main and
	   * patch versions are passed to FMHelpers.getAPKExpansionFiles when the marker checks look up
	   * the obb paths.
	   */
	  private final static int obbMainVersion = obbFiles[obbFiles.length-1].mainVersion;
	  private final static long obbMainSize = obbFiles[obbFiles.length-1].mainSize;
	  private final static int obbPatchVersion = obbFiles[obbFiles.length-1].patchVersion;
	  private final static long obbPatchSize = obbFiles[obbFiles.length-1].patchSize;
	  
      /**
       * Index 0 is the main file and index 1 the patch file; getMainObb and getPatchObb depend on
       * this order.
       */
      private final static XAPKFile[] xAPKS = {
          new XAPKFile(true, obbMainVersion, obbMainSize),
          new XAPKFile(false, obbPatchVersion, obbPatchSize)
      };
	    
      /**
       * Builds the expansion file name from the main flag and version, then turns it into the full
       * path where that file is saved on the device.
       */
      public String getMainObb()
      {
  		  XAPKFile xf = xAPKS[0];
  	      String fileName = Helpers.getExpansionAPKFileName(OriginNativeActivity.nativeActivity, xf.mIsMain, xf.mFileVersion);
  	      return Helpers.generateSaveFileName(OriginNativeActivity.nativeActivity, fileName);
      }
      	  
	  /**
	   * Same as getMainObb but for the patch entry at index 1.
	   */
	  public String getPatchObb()
	  {
		  XAPKFile xf = xAPKS[1];
	      String fileName = Helpers.getExpansionAPKFileName(OriginNativeActivity.nativeActivity, xf.mIsMain, xf.mFileVersion);
	      return Helpers.generateSaveFileName(OriginNativeActivity.nativeActivity, fileName);
	  }

	  
	  public static final String TAG = "obb";

	  private boolean mCancelValidation = false;
	    

	/**
	 * One expected expansion file: whether it is the main or the patch file, its version, and its
	 * exact size in bytes, which the existence checks compare against.
	 */
	private static class XAPKFile
    {
        public final boolean mIsMain;
        public final int mFileVersion;
        public final long mFileSize;
        
        XAPKFile(boolean isMain, int fileVersion, long fileSize)
        {
            mIsMain = isMain;
            mFileVersion = fileVersion;
            mFileSize = fileSize;
        }
    }
	
	/**
	 * One row of the version table: main and patch versions with their sizes in bytes.
	 */
	private static class OBBFile
	{
		public final int mainVersion;
		public final long mainSize;
		public final int patchVersion;
		public final long patchSize;
		
		OBBFile(int _mainVersion, long _mainSize, int _patchVersion, long _patchSize) {
			mainVersion = _mainVersion;
			mainSize = _mainSize;
			patchVersion = _patchVersion;
			patchSize = _patchSize;
		}
	}

/**
 * Entry point: with both files present at their expected sizes it verifies at once; otherwise it
 * asks the downloader service to fetch them and waits for state callbacks.
 */
public void download()
{
	if (!expansionFilesDelivered())	
	{
	    Log.e(TAG, "expansion files do not exist");   
	    
	    // Build an Intent to start this activity from the Notification
    	try
    	{
    		
    		// Shown before the service is started, so the user sees a status while the service
    		// decides whether a download is needed.
    		OriginNativeActivity.showObbMessage("Initializing...");
    		
	    	Intent launchIntent = OriginNativeActivity.nativeActivity.getIntent();
	        // This intent is what the download notification fires; copying the launch intent's
	        // action and categories below makes it start the activity the same way the launcher
	        // did.
	        Intent intentToLaunchThisActivityFromNotification =
	            new Intent(OriginNativeActivity.nativeActivity, OriginNativeActivity.nativeActivity.getClass());
	        
	        // NEW_TASK lets the intent start from outside an activity, and CLEAR_TOP reuses the
	        // existing instance instead of stacking a second one on top of it.
	        intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
	            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        	        
	        intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());
	        
	        // getCategories() returns null when the launch intent has no categories, hence the
	        // check before iterating.
	        if (launchIntent.getCategories() != null)
	        	for (String category : launchIntent.getCategories())
	        		intentToLaunchThisActivityFromNotification.addCategory(category);
	        
	        // Newer Android versions reject a PendingIntent created without an explicit mutability
	        // flag, so FLAG_IMMUTABLE is set together with FLAG_UPDATE_CURRENT.
	        PendingIntent pendingIntent =
	            PendingIntent.getActivity(OriginNativeActivity.nativeActivity, 0,intentToLaunchThisActivityFromNotification,
	                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	        
	        // The service decides whether files must be fetched; this branch only runs because
	        // files were found missing, so NO_DOWNLOAD_REQUIRED here means the service cannot
	        // supply them.
	        int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(OriginNativeActivity.nativeActivity,
	                pendingIntent, FMDownloaderService.class);
	        
	        if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED)
	        {
	            Log.v(TAG, "starting download service");
	        	// Closes any try-again dialog left from an earlier failed attempt before progress
	        	// starts showing.
	        	OriginNativeActivity.obbTryAgainDialog.dismiss();
		        // The stub routes service callbacks to this object's IDownloaderClient methods;
		        // connect binds it to the service, which later leads to onServiceConnected.
		        mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, FMDownloaderService.class);
		        mDownloaderClientStub.connect(OriginNativeActivity.nativeActivity);
	        }
	        else 
			{	
				OriginNativeActivity.showObbTryAgainMessage("New expansion files are needed, but are currently unavailable for download. Please try again later.");
			}		
	        
    	} catch (PackageManager.NameNotFoundException e)
    	{
            // startDownloadServiceIfRequired throws this when the app cannot look up its own
            // package information; the failure is only logged and no message is shown to the user.
            Log.e(TAG, "Cannot find own package! MAYDAY!");
            e.printStackTrace();
        }
    } 
    else
    {
          verifyObb();
    }
}
  
	/**
	 * Set on the first STATE_COMPLETED callback, so verification starts only once per instance
	 * even if the service reports completion again.
	 */
	private boolean downloadFinished = false;
	  
	/**
	 * Runs the CRC check on a background task and starts the app when every obb checks out; an obb
	 * whose .verified marker already exists is skipped.
	 */
	public void verifyObb()
	{
		if (!expansionFilesDelivered()) 
		{
			OriginNativeActivity.showObbTryAgainMessage("Not all obb files were downloaded correctly. Please try again later.");
		}
		else
		{
			// Starts the display at download 100% and verify 0%, since the files are already on
			// disk by this point.
			OriginNativeActivity.showObbMessage(getProgressString(100, 0, 0));
		
		    AsyncTask<Object, DownloadProgressInfo, Boolean> validationTask = new AsyncTask<Object, DownloadProgressInfo, Boolean>()
		    {
		
		        @Override
		        protected Boolean doInBackground(Object... params)
		        {
		            // Returns at once when every obb listed by FMHelpers already has its .verified
		            // marker.
		            if (!checkIfVerifyNeeded())
		            	return true;
		        	
		        	// Go through once to count zip file entries
		            int totalNumEntries = 0;
		            // Shared across both obbs, so the verify percentage covers the combined entry
		            // count of all obbs still unverified.
		            int numEntriesProcessed = 0;
		            
		            for (XAPKFile xf : xAPKS)
		            {
		                String fileName = Helpers.getExpansionAPKFileName(OriginNativeActivity.nativeActivity, xf.mIsMain, xf.mFileVersion);
		                // Sizes are checked again on the background thread, so a file that went
		                // missing or changed size since download() fails validation instead of
		                // being opened.
		                if (!Helpers.doesFileExist(OriginNativeActivity.nativeActivity, fileName, xf.mFileSize, false)) 
		                {
		                	return false;
		                }
		                
		                fileName = Helpers.generateSaveFileName(OriginNativeActivity.nativeActivity, fileName);
		        	    
		        	    // An obb with a marker contributes nothing to the total, matching the
		        	    // second pass, which also skips its entries.
		        	    boolean alreadyVerifiedThisObb = new File(getVerifyLogFilename(fileName)).exists();
		        	
		        	    if (!alreadyVerifiedThisObb) 
		        	    {
		
			                try {
			                    // Opened only to read the number of entries from the central
			                    // directory; an unreadable zip fails the whole validation.
			                    ZipFile zf = new ZipFile(fileName);
			
			                    totalNumEntries += zf.size();
			                    
			                    zf.close();
			                    
			                } catch (IOException e1) {
			                    e1.printStackTrace();
			                	return false;
			                }
		        	    } 
		            }
		            
		            // Now go through and verify the zip entries
		            
		            for (XAPKFile xf : xAPKS)
		            {
		                // Checked again for each obb, so once both markers exist, the remaining
		                // work is skipped and the result is true.
		                if (!checkIfVerifyNeeded())
		                	return true;
		            	
		            	String fileName = Helpers.getExpansionAPKFileName(OriginNativeActivity.nativeActivity, xf.mIsMain, xf.mFileVersion);
		                if (!Helpers.doesFileExist(OriginNativeActivity.nativeActivity, fileName, xf.mFileSize, false)) 
		                {
		                	return false;
		                }
		                
		                fileName = Helpers.generateSaveFileName(OriginNativeActivity.nativeActivity, fileName);
		        	    
		        	    boolean alreadyVerifiedThisObb = new File(getVerifyLogFilename(fileName)).exists();
		                        	
		                if (!alreadyVerifiedThisObb)
		                {	
			                // One 256 KiB buffer is reused for every entry; each read fills at
			                // most this much, which bounds the cast below.
			                byte data[] = new byte[262144];
			                try {
			                	if (!checkIfUnpackNeeded()) {
			                		return true;
			                	}
			                	
			                    // Reads the zip's entry table so each entry's stored CRC, lengths
			                    // and name are available without scanning the data first.
			                    ZipResourceFile zrf = new ZipResourceFile(fileName);
			                    
			                    ZipResourceFile.ZipEntryRO[] entries = zrf.getAllEntries();
			                    /**
			                     * First calculate the total compressed length
			                     */
			                    long totalCompressedLength = 0;
			                    // The sum of compressed lengths seeds the remaining-bytes figure
			                    // used for the time estimate.
			                    for (ZipResourceFile.ZipEntryRO entry : entries)
			                    {
			                        totalCompressedLength += entry.mCompressedLength;
			                    }
			                   
			                    float averageVerifySpeed = 0;
			                    long totalBytesRemaining = totalCompressedLength;
			                    /**
			                     * Then calculate a CRC for every file in the
			                     * Zip file, comparing it to what is stored in
			                     * the Zip directory. Note that for compressed
			                     * Zip files we must extract the contents to
			                     * do this comparison.
			                     */
			                    for (ZipResourceFile.ZipEntryRO entry : entries)
			                    {
			                    	// Counted before the CRC test, so entries with no stored CRC
			                    	// still advance the progress figure.
			                    	numEntriesProcessed++;
			                    	
			                        // Entries whose stored CRC is -1 are skipped; every other
			                        // entry is streamed in full and hashed.
			                        if (-1 != entry.mCRC32) 
			                        {
			                            long length = entry.mUncompressedLength;
			                            CRC32 crc = new CRC32();
			                            DataInputStream dis = null;
			                            try
			                            {
			                                // getInputStream yields the entry's uncompressed
			                                // bytes, so the CRC is taken over the same data the
			                                // stored CRC describes.
			                                dis = new DataInputStream(zrf.getInputStream(entry.mFileName));
			                            
			                                long startTime = SystemClock.uptimeMillis();
			                                while (length > 0) 
			                                {
			                                    // seek never exceeds data.length, so the int cast
			                                    // cannot overflow.
			                                    int seek = (int) (length > data.length ? data.length : length);
			                                    // readFully throws EOFException if the entry ends
			                                    // before its recorded uncompressed length; that
			                                    // IOException makes the task return false.
			                                    dis.readFully(data, 0, seek);
			                                    crc.update(data, 0, seek);
			                                    length -= seek;
			                                    
			                                    long currentTime = SystemClock.uptimeMillis();
			                                    long timePassed = currentTime -
			                                            startTime;
			                                    if (timePassed > 0) 
			                                    {
			                                        // Bytes per millisecond for this chunk, e.g. 262144
			                                        // bytes read in 8 ms gives 32768.
			                                        float currentSpeedSample = (float) seek
			                                                / timePassed;
			                                        if (0 != averageVerifySpeed) 
			                                        {
			                                            // This is an exponential moving average in bytes per
			                                            // millisecond, with weight 0.005 on the new sample.
			                                            averageVerifySpeed =
			                                                    SMOOTHING_FACTOR * currentSpeedSample +
			                                                    (1 - SMOOTHING_FACTOR) * averageVerifySpeed;
			                                        } 
			                                        else 
			                                        {
			                                            averageVerifySpeed = currentSpeedSample;
			                                        }

			                                        totalBytesRemaining -= seek;
			                                        
			                                        // Bytes divided by bytes per millisecond gives
			                                        // milliseconds.
			                                        long timeRemaining = (long) (totalBytesRemaining / averageVerifySpeed);
			                                        publishProgress(new DownloadProgressInfo(totalNumEntries, numEntriesProcessed, timeRemaining, averageVerifySpeed));
			                                    }
			                                    // Resetting the start time makes each speed sample
			                                    // measure one chunk, not the time since the entry
			                                    // began.
			                                    startTime = currentTime;
			                                    if (mCancelValidation)
			                                        return true;
			                                }
			                                // One mismatch fails the whole task: later entries are
			                                // not checked and no marker is written for this obb.
			                                if (crc.getValue() != entry.mCRC32) 
			                                {
			                                    Log.e(TAG,
			                                            "CRC does not match for entry: " +
			                                            entry.mFileName);
			                                    Log.e(TAG,
			                                            "In file: " + entry.getZipFileName());
			                                    return false;
			                                }
			                            } finally 
			                            {
			                                // Runs on every exit from the loop, including the
			                                // early returns, so the entry stream is always closed.
			                                if (null != dis) 
			                                {
			                                    dis.close();
			                                }
			                            }
			                        }
			                    }
			                    
			                } catch (IOException e1) {
			                	e1.printStackTrace();
			                    return false;
			                }
			                
		                }
		                
		                // Runs for already-verified obbs too, where createNewFile just finds the
		                // file present; if creation fails it is only logged, the task still
		                // succeeds, and the next run verifies this obb again.
		                File f = new File(getVerifyLogFilename(fileName));
			            Log.d(TAG, "creating verify log file: " + getVerifyLogFilename(fileName));
			           
			            try{f.createNewFile();} 
				        catch(IOException e)
				        	{Log.e(TAG, "error creating verify log file: " + getVerifyLogFilename(fileName)); }
		                
		            }
		            return true;
		        }
		
		        @Override
		        protected void onProgressUpdate(DownloadProgressInfo... values)
		        {
			    		// AsyncTask delivers this on the main thread, so updating the status text
			    		// from here is allowed.
			    		onVerifyProgress(values[0]);
		                super.onProgressUpdate(values);
		        }
		
		        @Override
		        protected void onPostExecute(Boolean result)
		        {
		            // A true result is also returned when the markers show nothing is left to
		            // verify, so the app starts in that case too.
		            if (result)
		            {
		            	Log.e(TAG, "obbs are valid");
		            	OriginNativeActivity.nativeActivity.startOrigin(); 
		            } 
		            else
		            {
		            	Log.e(TAG, "obb is invalid");
		            	OriginNativeActivity.showObbTryAgainMessage("Downloaded expansion files are invalid. Please try again.");
		            }
		            super.onPostExecute(result);
		        }
		    };
		    // The argument is ignored by doInBackground; execute() just starts the task off the
		    // main thread.
		    validationTask.execute(new Object());
		}
	}

	/**
	 * True as soon as one obb path from FMHelpers lacks its .verified marker; false when all have
	 * one, including when the list is empty. The local array shadows the static version table.
	 */
	public boolean checkIfVerifyNeeded()
	{
		String obbFiles[] = FMHelpers.getAPKExpansionFiles(OriginNativeActivity.nativeActivity.getApplicationContext(), obbMainVersion, obbPatchVersion);
		for (int i = 0; i < obbFiles.length; i++) {
	    	File testfile = new File(getVerifyLogFilename(obbFiles[i]));
	    	Log.v(TAG, "testing if file is verified: " + testfile + " " + (testfile.exists() ? "yes" : "no" ));
	    	if (!testfile.exists())
	    		return true;
		}
		return false;
	}
	
	/**
	 * Same test as checkIfVerifyNeeded but for the .log unpack markers.
	 */
	public boolean checkIfUnpackNeeded()
	{
		String obbFiles[] = FMHelpers.getAPKExpansionFiles(OriginNativeActivity.nativeActivity.getApplicationContext(), obbMainVersion, obbPatchVersion);
		for (int i = 0; i < obbFiles.length; i++) {
	    	File testfile = new File(getUnpackLogFilename(obbFiles[i]));
	    	Log.v(TAG, "testing if file is unpacked: " + testfile + " " + (testfile.exists() ? "yes" : "no" ));
	    	if (!testfile.exists())
	    		return true;
		}
		return false;
	}
	
	final private String getVerifyLogFilename(String obb) {
    	File zipfile = new File(obb);
    	String path = OriginNativeActivity.getResourceDir();
    	// The marker name embeds the obb's lastModified() time, so replacing or touching an obb
    	// changes the name and forces a new verification; markers for older timestamps are left in
    	// place. The obb name is appended straight to getResourceDir(), so that path must end with
    	// a separator.
    	return path + zipfile.getName() + zipfile.lastModified() + ".verified";
	}
    
    /**
     * Same naming as the verify marker but ending in .log, e.g. a.obb modified at time 12345 gives
     * resourceDir + "a.obb12345.log"; the cleanup in unpack() never deletes .log files, so these
     * markers survive it.
     */
    final private String getUnpackLogFilename(String obb) {
    	File zipfile = new File(obb);
    	String path = OriginNativeActivity.getResourceDir();
    	return path + zipfile.getName() + zipfile.lastModified() + ".log";
	}
	
	/**
	 * Extracts every obb that still lacks an unpack marker into the resource directory. It then
	 * deletes loose files there that filelist.txt does not name, and starts the app when done.
	 */
	public void unpack()
	{
		OriginNativeActivity.showObbMessage(getProgressString(100, 100, 0));
	    
		AsyncTask<Object, DownloadProgressInfo, Boolean> unpackTask = new AsyncTask<Object, DownloadProgressInfo, Boolean>()
	    {
	
	        @Override
	        protected Boolean doInBackground(Object... params)
	        {
	        	// Taken before any work so the minimum-duration wait at the end covers the whole
	        	// task.
	        	long timeStart = System.currentTimeMillis();
	    		
	        	String obbFiles[] = FMHelpers.getAPKExpansionFiles(OriginNativeActivity.nativeActivity.getApplicationContext(), obbMainVersion, obbPatchVersion);
	        	
	        	String path = OriginNativeActivity.getResourceDir();
	        	
	        	// count total number of files, so that we can show current progress
	        	int totalNumFiles = 0;
	        	// Only obbs without an unpack marker are counted, matching the extraction loop
	        	// below; a zip that cannot be opened fails the task.
	        	for (int i = 0; i < obbFiles.length; i++) {
	    	    	File testfile = new File(getUnpackLogFilename(obbFiles[i]));
	    	    	if (testfile.exists())
	    	    		continue;
	    	    	
	    	    	String zipname = obbFiles[i];
	    	    	
	    	    	try {
						ZipFile zf = new ZipFile(zipname);
						totalNumFiles += zf.size();
						zf.close();
					} catch (IOException e) {
						e.printStackTrace();
						return false;
					}
	        	}
	        	
	        	// unpack obb files
	        	int filesRead = 0;
	    		// filesRead keeps counting across obbs, so the percentage runs once over the
	    		// combined total.
	    		for (int i = 0; i < obbFiles.length; i++) {
	    			if (!checkIfUnpackNeeded())
	    				return true;
	    			
	    	    	boolean alreadyUnpackedThisObb = new File(getUnpackLogFilename(obbFiles[i])).exists();
	    	    	
	    	    	String zipname = obbFiles[i];
	    	    	Log.v(TAG, "looking at obb file: " + zipname + ", already unpacked: " + (alreadyUnpackedThisObb ? "yes" : "no"));
	    	    	
	    	    	if (!alreadyUnpackedThisObb)
	    	    	{
	    	    		// try-with-resources closes the zip stream and the file under it even when
	    	    		// an entry fails.
	    	    		try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipname)))) {
		    	    	   	ZipEntry ze;
		    	    	   	byte[] buffer = new byte[1024];
		    	    	    int count;

							while ((ze = zis.getNextEntry()) != null) 
		    	    	    {
								filesRead += 1;
								
								// Published for every entry, including directories and skipped
								// ones, so progress reaches the full count; e.g. entry 150 of 600
								// shows 25%.
								publishProgress(new DownloadProgressInfo(totalNumFiles, filesRead, 0, 0));
								
		    	    	        String filename = ze.getName();

		    	    	        // skip entries that would end up outside the resource directory
		    	    	        File target = new File(path + filename);
		    	    	        // Canonical paths resolve ".." segments and symbolic links;
		    	    	        // appending the separator means a path that only shares a prefix
		    	    	        // with the directory name does not pass.
		    	    	        if (!target.getCanonicalPath().startsWith(new File(path).getCanonicalPath() + File.separator))
		    	    	        {
		    	    	           Log.e(TAG, "skipping zip entry outside of resource dir: " + filename);
		    	    	           continue;
		    	    	        }

		    	    	        if (ze.isDirectory()) 
		    	    	        {
		    	    	           Log.v(TAG, "unpack - make dir: " + filename);
		    	    	           // Directory entries create their whole path; a file entry whose
		    	    	           // parent folder does not exist makes FileOutputStream throw,
		    	    	           // which fails the task.
		    	    	           File targetDir = new File(path + filename);
		        	        	   targetDir.mkdirs();
		    	    	           continue;
		    	    	        }

		    	    	        Log.v(TAG, "unpack: " + filename);
		    	    	        FileOutputStream fout = new FileOutputStream(path + filename);

		    	    	        try {
		    	    	        // read returns -1 at the end of the current entry, not the end of
		    	    	        // the zip, so this copies exactly one entry.
		    	    	        while ( (count = zis.read(buffer)) > 0 ) 
		    	    	        {
		    	    	          fout.write(buffer, 0, count);
		    	    	        }
		    	    	        } finally {
		    	    	        fout.close();
		    	    	        }
		    	    	        }

		    	    	    zis.closeEntry();
						} catch (IOException e) {
							e.printStackTrace();
							return false;
						}
	    	    		
	    	    		
			            // The marker is written only after the whole obb has been extracted, so an
			            // interrupted run extracts that obb again next time.
			            try{
			            	File f = new File(getUnpackLogFilename(obbFiles[i]));
				            Log.d(TAG, "creating unpack log file: " + getUnpackLogFilename(obbFiles[i]));
			            	f.createNewFile();
			            }
					      catch(IOException e)
					      { 
					    	Log.e(TAG, "unpacked successfully, but there was an error creating the log file");
					    	OriginNativeActivity.showObbTryAgainMessage("Successfully unpacked the expansion files, but there was an error creating the unpack log.");
					      	return false;
					      }
	    	    	}
	    	    	
	    		}
	    		
	    		// If filelist.txt is missing or unreadable, the set is dropped and the loop below
	    		// deletes nothing.
	    		Set<String> allFiles = new HashSet<String>();

	            BufferedReader fr = null; 
	    	    try
	    	    {
	    	    	// Each line of filelist.txt in the resource directory names one asset to keep;
	    	    	// surrounding whitespace is trimmed before it is added to the set.
	    	    	fr = new BufferedReader(new FileReader(new File(path + "filelist.txt")));

	    	        String l;
	    	    	while ((l = fr.readLine()) != null) 
	    	    	{
	    	    		allFiles.add(l.trim());
	    	        }
	    	    }
	    	    catch (IOException ex)
	    	    { ex.printStackTrace(); allFiles = null; }
	    	    finally
	    	    {
	    	        try
	    	        {
	    	            if (fr != null) 
	    	            {
	    	                fr.close();
	    	            }
	    	        }
	    	        catch (IOException e) 
	    	        {
	    	        	e.printStackTrace();
	    	        }
	    	    }
	    		
	    		// delete asset files that are not listed in filelist.txt
	    		File resources[] = (new File(path)).listFiles();
	    		// With allFiles null nothing is deleted; only regular files directly in the
	    		// resource directory are looked at, not subfolders.
	    		for (int i = 0; i < resources.length; i++) {
	    			if (allFiles != null && resources[i].isFile()) {
	    				String name = resources[i].getName();
	    		    	// A name without a dot yields the whole name here, which is then compared
	    		    	// to "log" like any other.
	    		    	String ext = name.substring(name.lastIndexOf('.')+1);
	    		    	if (name.equals("filelist.txt") || ext.equals("log"))
	    		    		continue;
	    		    	
	    		    	// Files with text after ".pvr" are matched by their name up to ".pvr";
	    		    	// e.g. "tex.pvr.gz" has pvrpos 3 and 7 < 10, so it is kept if "tex.pvr" is
	    		    	// listed.
	    		    	int pvrpos = name.lastIndexOf(".pvr");
	    		    	if (pvrpos != -1 && pvrpos + 4 < name.length())
	    		    		name = name.substring(0, pvrpos + 4);
	    		    
			    		if (!allFiles.contains(name)) {
	    					Log.v(TAG, "deleting unused asset file: " + resources[i].getName());
			    			resources[i].delete();
			    		}
	    			}
	    		}
	            
	            long timeEnd = System.currentTimeMillis();
	            
	            // make the unpack step take at least 2 seconds
	            if (timeEnd - timeStart < 2000) {
	            	try {
						// For example, a run that took 500 ms sleeps another 1500 ms; an interrupt
						// only logs and the task still returns true.
						Thread.sleep(2000 - (timeEnd - timeStart));
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
	            }
	            
	            return true;
	        }
	
	        @Override
	        protected void onProgressUpdate(DownloadProgressInfo... values)
	        {
	        	onUnpackProgress(values[0]);
	            super.onProgressUpdate(values);
	        }
	
	        @Override
	        protected void onPostExecute(Boolean result)
	        {   
	            // Also reached when the markers showed nothing was left to unpack.
	            if (result)
	            {
	            	Log.v(TAG, "done unpacking");
	            	OriginNativeActivity.nativeActivity.startOrigin();
	            } 
	            else
	            {
	            	Log.e(TAG, "error unpacking");
	            	OriginNativeActivity.showObbTryAgainMessage("Error unpacking expansion files.");
	            }
	            super.onPostExecute(result);
	        }
	    };
	    unpackTask.execute(new Object());
	}
	
	/**
	 * True only when each expected file exists with exactly the recorded byte size; the first miss
	 * stops the loop.
	 */
	public boolean expansionFilesDelivered() 
	{
	    for (XAPKFile xf : xAPKS)
	    {
	        String fileName = Helpers.getExpansionAPKFileName(OriginNativeActivity.nativeActivity, xf.mIsMain, xf.mFileVersion);
	        boolean exists = Helpers.doesFileExist(OriginNativeActivity.nativeActivity, fileName, xf.mFileSize, false);
	        
	        Log.v(TAG, "testing if obb file exists: " + fileName + ", size: " + xf.mFileSize + ", exists: " + exists);
	        
	        if (!exists) 
	        {
	        	return false;
	        }
	    }
	    return true;
	}
	
	/**
	 * Called once the stub has bound to the service; registering the stub's messenger is what
	 * makes the service send state and progress callbacks here.
	 */
	public void onServiceConnected(Messenger m)
	{
	    mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
	    mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
	}
	
       public void onDownloadStateChanged(int newState) 
       {
		    // See IDownloaderClient for the states.
    	      
    	      String stateText = OriginNativeActivity.nativeActivity.getApplicationContext().getResources().getString(Helpers.getDownloaderStringResourceIDFromState(newState));
    	      // The state text is looked up from the downloader's string resources and appears in
    	      // the failure messages below.
    	      Log.i(TAG, "set state: " + newState + " " + stateText);
    	      
       
	    switch (newState) 
	    {
	    
		    case IDownloaderClient.STATE_IDLE:
			    Log.i(TAG, "set download state: idle");
			    break;
		
		    case IDownloaderClient.STATE_FETCHING_URL:
			    Log.i(TAG, "set download state: fetching url");
			    break;
			    
		    case IDownloaderClient.STATE_CONNECTING:
		    	OriginNativeActivity.showObbMessage("Connecting...");
		    	Log.i(TAG, "set download state: connecting");
		    	break;

	        case IDownloaderClient.STATE_DOWNLOADING:
	        	Log.i(TAG, "set download state: downloading");
		        break;

		    case IDownloaderClient.STATE_COMPLETED:
		    	Log.i(TAG, "set download state: done downloading");
		    	// STATE_COMPLETED can be delivered more than once, and the flag keeps verification
		    	// from being started twice.
		    	if (!downloadFinished)
		    	{
		    		downloadFinished = true;
		    		verifyObb();
		    	}
		    	break;

		    case IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE:
		    	Log.i(TAG, "set download state: network unavailable");
		    	// Each paused and failed state shows the try-again message with its own text;
		    	// states that are not listed only log.
		    	OriginNativeActivity.showObbTryAgainMessage("Wifi must be enabled to download needed files. Please enable wifi and try again.");
		    	break;
		    
		    case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
		    	Log.i(TAG, "set download state: paused");
		    	OriginNativeActivity.showObbTryAgainMessage("Paused");
		    	break;

		    case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
		    case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
		    	Log.i(TAG, "set download state: need permission");
		    	OriginNativeActivity.showObbTryAgainMessage("Need permission");
		    	break;

		    case IDownloaderClient.STATE_PAUSED_ROAMING:
			    Log.i(TAG, "set download state: paused roaming");
			    OriginNativeActivity.showObbTryAgainMessage("Paused-roaming");
			    break;
		    case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
			    Log.i(TAG, "set download state: sdcard unavailable");
			    OriginNativeActivity.showObbTryAgainMessage("Sdcard unavailable");
			    break;

		    case IDownloaderClient.STATE_FAILED_UNLICENSED:
		    	Log.i(TAG, "set download state: STATE_FAILED_UNLICENSED");
		    	OriginNativeActivity.showObbTryAgainMessage("Error downloading files: " + newState + " : " + stateText);
			    break;

		    case IDownloaderClient.STATE_FAILED_FETCHING_URL:
		    	Log.i(TAG, "set download state: STATE_FAILED_FETCHING_URL");
		    	OriginNativeActivity.showObbTryAgainMessage("Error downloading files: " + newState + " : " + stateText);
			    break;

		    case IDownloaderClient.STATE_FAILED_CANCELED:
		    	Log.i(TAG, "set download state: STATE_FAILED_CANCELED");
		    	OriginNativeActivity.showObbTryAgainMessage("Error downloading files: " + newState + " : " + stateText);
			    break;

		    case IDownloaderClient.STATE_FAILED:
		    	Log.i(TAG, "set download state: STATE_FAILED");
		    	OriginNativeActivity.showObbTryAgainMessage("Error downloading files: " + newState + " : " + stateText);
			    break;
		}
	}

    /**
     * For example, 52428800 of 209715200 bytes gives 5242880000 / 209715200 = 25%, logged as "of
     * 200 MB".
     */
    public void onDownloadProgress(DownloadProgressInfo progress) 
    {
    	// The percentage uses integer division after multiplying by 100.
    	OriginNativeActivity.showObbMessage(getProgressString(progress.mOverallProgress * 100 / progress.mOverallTotal, 0, 0));
    	
    	Log.v(TAG, "download: " + (progress.mOverallProgress * 100 / progress.mOverallTotal) + "% of " + progress.mOverallTotal/(1024*1024) + " MB");
    }
	

	private void onVerifyProgress(DownloadProgressInfo progress)
    {
        // A null update falls back to verify 0%, the same text verifyObb shows first.
        if (progress == null)
        	OriginNativeActivity.showObbMessage(getProgressString(100, 0, 0));
        else
        {
        	// Verify percent is entries processed times 100, divided by total entries. The
        	// download figure is fixed at 100.
        	OriginNativeActivity.showObbMessage(getProgressString(100, progress.mOverallProgress * 100 / progress.mOverallTotal , 0));
        }
    }
	
	/**
	 * Unpack progress is shown with download and verify both fixed at 100%; e.g. 300 of 1200 files
	 * gives 25%.
	 */
	private void onUnpackProgress(DownloadProgressInfo progress)
    {
        if (progress == null) 
        {
        	OriginNativeActivity.showObbMessage(getProgressString(100, 100, 0));
        }
        else
        {
        	OriginNativeActivity.showObbMessage(getProgressString(100, 100, progress.mOverallProgress * 100 / progress.mOverallTotal));
        }
    }
	
	/**
	 * Builds the three-line status text, e.g. (100, 30, 0) gives "Downloading files: 100%",
	 * "Verifying files: 30%" and "Unpacking files: 0%", each line ending in a newline.
	 */
	private String getProgressString(long downloadProgress, long verifyProgress, long unpackProgress) {
		String result = "Downloading files: " + downloadProgress + "%\n";
		result = result + "Verifying files: " + verifyProgress + "%\n";
		result = result + "Unpacking files: " + unpackProgress + "%\n";
		return result;
	}
	
}
