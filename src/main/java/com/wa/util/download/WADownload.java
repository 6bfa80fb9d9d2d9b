/*
 * Downloads a list of files one at a time on a background thread through Android's system
 * DownloadManager, and moves each finished file into place under a working directory.
 * StartDownload copies the list and starts DownLoadThread, which calls DownLoadOneFile for each
 * entry. DownLoadOneFile enqueues the request through AddDownLoad, polls QueryDownloadStatus about
 * once a second, and on success copies the temporary ".watemp" file into WORK_DISK_DIR when needed
 * and renames it with PrepareResource. Entries that reach five retries are collected in
 * mFailInfoList and, if requested, retried in passes with about a minute's pause between passes.
 * The flag mDownThreadLoop is shared by the caller and the worker: StartDownload returns early
 * while it is set, and StopDownload clears it to end the polling loops.
 */
package com.wa.util.download;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.webkit.MimeTypeMap;

import com.wa.util.R;
import com.wa.util.WALog;
import com.wa.util.WAUtils;
import com.wa.util.http.WAHeader;

import java.io.File;
import java.util.ArrayList;

public class WADownload 
{
	/**
	 * Key in the default shared preferences that holds the id of the most recently enqueued
	 * download. AddDownLoad writes it, and it is removed whenever a download is dropped for a
	 * retry.
	 */
	private final String 	DL_ID 					= "downloadId";
	private final String 	TAG						= "WarfLib:WADownload";
	/**
	 * Set by StartDownload and cleared by StopDownload, Finalize and the worker on exit. Every
	 * polling loop checks it before its next round.
	 */
	private boolean			mDownThreadLoop 		;
	private boolean			mDownFailRepeat 		= false;
	private DownLoadThread	mDownLoadThread			;
	/**
	 * Copies of entries that reached five retries. The worker's first pass fills it, the repeat
	 * loop works through it, and both start and stop clear it.
	 */
	private ArrayList<WADLInfo>	mFailInfoList;
	private ArrayList<WADLInfo>	mDownLoadInfoList;
	Context					mContext 				;
	private DownloadManager downloadManager ;
	/**
	 * Root that entry paths are appended to directly, with no separator added between them.
	 */
	private String WORK_DISK_DIR = Environment.getExternalStorageDirectory().getPath();
	/**
	 * Root that DownloadManager writes under. When it equals WORK_DISK_DIR, the finished file is
	 * not copied.
	 */
	private String SDCARD_DIR = Environment.getExternalStorageDirectory().getPath();
	private String WATEMP_SUFFIX = ".watemp";
	private SharedPreferences sharedpref ;
	
	/**
	 * Result codes of DownLoadOneFile. The high bits give the outcome, and the DownloadManager
	 * reason or DOWNLOAD_REASON_EXCEPTION is ORed into the low bits, e.g. DOWNLOAD_NEED_REPEAT |
	 * DOWNLOAD_REASON_EXCEPTION is 0x1000C000.
	 */
	private final int DOWNLOAD_SUCCESSFUL = 0x0;
	private final int DOWNLOAD_NEED_REPEAT = 0x10000000;
	private final int DOWNLOAD_FAILED = 0x20000000;
	private final int DOWNLOAD_ENQUEUE_EXCEPTION = 0x40000000;
	private final int DOWNLOAD_REASON_EXCEPTION = 0xC000;
	
	/**
	 * Any failure here is only logged, so the fields after the failing step stay unset.
	 */
	public WADownload(Context context)
	{
		try 
		{
			mContext = context;
			mFailInfoList = new ArrayList<WADLInfo>();
			downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
			sharedpref =  PreferenceManager.getDefaultSharedPreferences(context);
		} 
		catch (Throwable e) 
   	 	{
			WALog.e( TAG, "DownloadInfo() Throwable:"+WAUtils.CaughtException(e));
		}
	}
	/**
	 * The worker reads this on every entry, so a change made during a run affects the entries that
	 * come after it.
	 */
	public void setWORK_DISK_DIR(String WORK_DISK_DIR){
		this.WORK_DISK_DIR = WORK_DISK_DIR;
	}
	
	/**
	 * Starts downloading the given files on a background thread.
	 */
	public void StartDownload(ArrayList<WADLInfo> downInfoList ,boolean downFailRepeat)
	{
		WALog.v( TAG, "StartDownload");
		try 
		{
			// A null list is ignored, and so is a second start while a run is active.
			if (downInfoList == null) 
			{
				WALog.w( TAG, "StartDownload downInfoList is null");
				return;
			}
			if(mDownThreadLoop)
			{
				WALog.w( TAG, "StartDownload mDownThreadLoop is true");
				return;
			}
			this.mDownFailRepeat = downFailRepeat;
			// The ArrayList clone is shallow. Later changes to the caller's list do not affect the
			// run, but the WADLInfo objects are shared, so their ids, rates and retry counts
			// change in the caller's objects too.
			mDownLoadInfoList = (ArrayList<WADLInfo>) downInfoList.clone();
			mFailInfoList.clear();
			mDownLoadThread = new DownLoadThread();
			// Set before start() so that the thread's loops see it as true from their first check.
			mDownThreadLoop = true;
			mDownLoadThread.start();
		} 
		catch (Throwable e) 
		{
			WALog.e( TAG, "StartDownload Throwable:"+WAUtils.CaughtException(e));
		}
	}
	
	/**
	 * Stops downloading and removes the enqueued downloads.
	 */
	public void StopDownload()
	{			
		WALog.v( TAG, "StopDownload");
		try 
		{
			mFailInfoList.clear();
			
			// Cleared first so that the worker's polling loops stop at their next check.
			mDownThreadLoop = false;
			
			if(mDownLoadInfoList!=null && mDownLoadInfoList.size()>0){
				for(int i=0;i<mDownLoadInfoList.size();i++){
					WADLInfo info = mDownLoadInfoList.get(i);
					// download_id stays 0 for entries that were never enqueued, because
					// AddDownLoad returns 0 on failure. Only enqueued entries are removed,
					// together with any other download under the same title.
					if(info.download_id >0){
						downloadManager.remove(info.download_id);
						deleteHistory(info.name);
					}
				}
			}
			if(mDownLoadThread == null)
			{		
				return;
			}
			if(mDownLoadThread!=null){
				// Waits up to one second for the worker to finish, then interrupts it. The
				// interrupt wakes a sleeping poll with InterruptedException.
				mDownLoadThread.join(1000);
				mDownLoadThread.interrupt();
				mDownLoadThread = null;
			}
		} 
		catch (Throwable e) 
		{
			WALog.e( TAG, "StopDownload Throwable:"+WAUtils.CaughtException(e));
		}
	}	

	/**
	 * Stops the worker the same way as StopDownload, but leaves the enqueued downloads in
	 * DownloadManager.
	 */
	protected void Finalize()
	{
		mDownThreadLoop = false;
		try 
		{
			if(mDownLoadThread!=null)
			{
				mDownLoadThread.join(1000);
				mDownLoadThread.interrupt();
				mDownLoadThread = null;
			}
		} 
		catch (Throwable e) 
   	 	{
			WALog.e( TAG, "Finalize Throwable:"+WAUtils.CaughtException(e));
		}
	}
	/**
	 * Runs one pass over the entry list and then, if mDownFailRepeat is set, repeated passes over
	 * the failure list. It reports onDownLoadExit when it leaves normally.
	 */
	public class DownLoadThread extends Thread
	{
		public void run() 
		{
			
			WALog.v( TAG, "mDownLoadThread run");
			String filepath = null;
			String url = null;
			try 
			{
				for(int i = 0;i<mDownLoadInfoList.size()&&mDownThreadLoop;i++)
				{
					WADLInfo info = mDownLoadInfoList.get(i);
					filepath = WORK_DISK_DIR+info.path;
					url = info.url;
					// An entry with five or more retries is not tried again in this pass; a copy
					// of it goes to the failure list instead.
					if(info.downRetry>=5)
					{
						WADLInfo fail = new WADLInfo(info);
						mFailInfoList.add(fail);
					}
					else
					{
						int ret = DownLoadOneFile(info);
							if ((ret & DOWNLOAD_NEED_REPEAT) == DOWNLOAD_NEED_REPEAT) 
							{
								// retry the same entry
								if(mOnDownLoadStatusListener != null)
									mOnDownLoadStatusListener.onResult(info.url,mContext.getResources().getString(R.string.wa_download_error) + "(" + ret + ")");
								// Makes the loop visit the same entry again. DownLoadOneFile
								// raises downRetry on each repeat result, so after five repeats
								// the check above moves the entry to the failure list. onResult is
								// reported once for every repeat.
								i--;
							}
							else if(mOnDownLoadStatusListener != null)
							{
								// Every other result ends the entry. Success reports "100%", and
								// DOWNLOAD_FAILED or DOWNLOAD_ENQUEUE_EXCEPTION reports the error
								// text with the code.
								if(ret == DOWNLOAD_SUCCESSFUL)
								{
									mOnDownLoadStatusListener.onResult(info.url,"100%");
								}
								else
								{
									mOnDownLoadStatusListener.onResult(info.url,mContext.getResources().getString(R.string.wa_download_error) + "(" + ret + ")");
								}
							}
					}
					
				}
				// A stop ends the run here, which skips onComplete, the repeat loop and
				// onDownLoadExit.
				if(mDownThreadLoop == false)
				{
					return;
				}
			
				if(mOnDownLoadStatusListener != null)
				{
					// filepath and url belong to the last entry visited, and both are null when
					// the list is empty.
					mOnDownLoadStatusListener.onComplete(filepath,url);
				}
			}
			catch (Throwable e) 
			{
				WALog.e( TAG, "DownLoadThread Throwable:"+WAUtils.CaughtException(e));
			}
			
			// Index into mFailInfoList. The modulo step below keeps it under the list size.
			int curr = 0;
			// Keep retrying failed files, pausing a minute after each pass

			while(mDownThreadLoop&&mDownFailRepeat ) 
			{
				try 
				{
					if (mFailInfoList != null && mFailInfoList.size() > 0)
					{					

						
						WADLInfo info = mFailInfoList.get(curr);
						int ret = DownLoadOneFile(info);
						
						if (ret == DOWNLOAD_SUCCESSFUL) 
						{
							// Removing an item shifts the later ones down, so curr already points
							// at the next entry without being incremented.
							mFailInfoList.remove(curr);
							if(mFailInfoList.size() == 0)
							{
								break;
							}
						}
						else
							curr++;


						// End of a pass: the thread sleeps up to 60 one-second steps. This loop
						// checks mDownFailRepeat rather than mDownThreadLoop, so only the
						// interrupt from StopDownload cuts the sleep short.
						if(curr >= mFailInfoList.size())
						{
							try 
							{
								
								for(int i=0;i<60&&mDownFailRepeat;i++)								
									Thread.sleep(1000);
								
							} 
							catch (InterruptedException e) 
							{
								WALog.e( TAG, "DownLoadThread DownLoad Failed File InterruptedException:"+WAUtils.CaughtException(e));
							}
						}
						
						if (mFailInfoList.size() != 0) 
						{
							// Wraps back to the start for the next pass, e.g. a size of 2 with
							// curr at 2 gives 0.
							curr = curr%mFailInfoList.size();
						}
						else
						{
							break;
						}
					}
					else
					{
						break;
					}
				} 
				catch (Throwable e) 
				{
					WALog.e( TAG, "DownFailRepeat Throwable:"+WAUtils.CaughtException(e));
					
				}
			}
			// Cleared before onDownLoadExit so that a later StartDownload, even one made from it, runs.
			mDownThreadLoop = false;
			if(mOnDownLoadStatusListener != null)
			{
				mOnDownLoadStatusListener.onDownLoadExit();
			}
			WALog.i( TAG, "mDownLoadThread end");
		}
	}
	
	/**
	 * Receives download progress and results.
	 */
	public interface OnDownLoadStatusListener
	{
		/**
		 * Called once per poll while the download is running, with the percentage in the range
		 * 0..100.
		 */
		void onDownLoadInfo(String filename,String fileurl,int percentage ,long fileSize ,long downSize);
		void onDownLoadExit();
		void onResult(String name, String information);
		void onComplete(String filepath, String url);
		void onInsufficientSpace();
	}
	private OnDownLoadStatusListener mOnDownLoadStatusListener;

	/**
	 * Example: path "\\res\\a.bin" becomes "/res/a.bin", giving filename "a.bin", temporary name
	 * "a.bin.watemp" and dirpath "/res/". The method returns only after a final status, a give-up
	 * rule, a stop or an exception.
	 */
	private int DownLoadOneFile(WADLInfo info) {
		String path = info.path.replace("\\", "/");
		String filename = path.split("/")[path.split("/").length - 1];
		String dstempname = filename + WATEMP_SUFFIX;
		String dirpath = path.substring(0, path.length() - filename.length());
		// If overwrite is off and the target already exists, the entry counts as a success without
		// enqueuing anything.
		if (info.overwrite == false
				&& new File(WORK_DISK_DIR + path).exists()) 
		{
			info.rate = 100;
			return DOWNLOAD_SUCCESSFUL;
		} 
		else 
		{
			if (!new File(WORK_DISK_DIR + dirpath).exists()) {
				new File(WORK_DISK_DIR + dirpath).mkdirs();
			}
			// The id is stored in info so that StopDownload can remove the download.
			info.download_id = AddDownLoad(info.url,dirpath, dstempname,info.name,info.Headers,info.overwrite);
			if(info.download_id==0){
				return DOWNLOAD_ENQUEUE_EXCEPTION;
			}
			try
			{
				long presize = 0;
				// Each poll takes about 1 s, so nochange_count 10 means roughly 10 s of RUNNING
				// without new bytes, and pause_count 60 means about a minute of consecutive pauses.
				int nochange_count = 0; 
				int pause_count = 0;
				while (mDownThreadLoop) 
				{
					
					// The sleep comes before the first query. An interrupt during it jumps to the
					// catch below.
					Thread.sleep(1000);
						
					//status define ref DownloadProvider
					int status = QueryDownloadStatus(info);
					if(status==DownloadManager.STATUS_PAUSED){
						pause_count++;
					} else {
						pause_count = 0;
					}
					// 60 consecutive paused polls; any other status in between resets the count.
					if(pause_count>=60 && status == DownloadManager.STATUS_PAUSED)
					{		
							// paused too long: drop the download and retry
							downloadManager.remove(info.download_id);		
							sharedpref.edit().remove(DL_ID).commit();
							info.downRetry++;
							return DOWNLOAD_NEED_REPEAT | info.downReason;
					}
					if(status==DownloadManager.STATUS_SUCCESSFUL){
						// DownloadManager writes relative to public external storage. When
						// WORK_DISK_DIR differs, the file is copied over and the original is
						// deleted on success, and -2 from CopyFile is reported as insufficient
						// space. A file missing from WORK_DISK_DIR afterwards is a failure.
						String downloadPath = SDCARD_DIR + path + WATEMP_SUFFIX;
						String targetpath = WORK_DISK_DIR + path + WATEMP_SUFFIX;
						if(new File(downloadPath).exists() == false){
							WALog.e( TAG, "File:"+downloadPath+" not exist!");
						} else {
							if (!downloadPath.equalsIgnoreCase(targetpath)){
								int ret = WAUtils.CopyFile(downloadPath, targetpath);
								if(ret==0){
									new File(downloadPath).delete();
								} else if(ret==-2){
									if(mOnDownLoadStatusListener != null)
									{
										mOnDownLoadStatusListener.onInsufficientSpace();
									}
								} else {
									WALog.e( TAG, "Copy File failed, copy"+downloadPath+" to "+targetpath);
								}
							}
						}
						if(new File(WORK_DISK_DIR + path + WATEMP_SUFFIX).exists() == false){
							WALog.e( TAG, "File:"+WORK_DISK_DIR+ path + WATEMP_SUFFIX+" not exist!");
							return DOWNLOAD_FAILED;
						}
						
						// Replaces the final file with the finished temporary one.
						PrepareResource(WORK_DISK_DIR + path + WATEMP_SUFFIX);
						return DOWNLOAD_SUCCESSFUL;
					} else if(status==DownloadManager.STATUS_RUNNING) {
						if(mOnDownLoadStatusListener != null)
						{
							mOnDownLoadStatusListener.onDownLoadInfo(info.name,info.url, info.rate ,info.file_size,info.down_size);
						}
						// presize holds the size from the previous poll. Any growth resets the
						// counter, while equal or smaller sizes add to it.
						if(info.down_size>presize)
						{
							presize = info.down_size;
							nochange_count=0;
						}
						else
						{	
							presize = info.down_size;
							nochange_count++;
						}
						if(nochange_count>=10)
						{
							// no progress for too long: drop the download and retry
							downloadManager.remove(info.download_id);		
							sharedpref.edit().remove(DL_ID).commit();
							info.downRetry++;
							return DOWNLOAD_NEED_REPEAT | info.downReason;
						}
					} else if(status==DownloadManager.STATUS_FAILED || status==-1){
						// -1: the download is gone, e.g. removed in the Downloads app.
						// This reason ends the entry as a success without a file.
						if(info.downReason==DownloadManager.ERROR_UNHANDLED_HTTP_CODE) {
							WALog.e( TAG, "DownLoadOneFile Not need download");
							return DOWNLOAD_SUCCESSFUL;
						} else if (info.downReason==DownloadManager.ERROR_INSUFFICIENT_SPACE) {
							WALog.e( TAG, "DownLoadOneFile SD card is full. ");
							return DOWNLOAD_FAILED | info.downReason;
						}
						// Failure reasons other than the two above, and a missing record, drop the
						// download and ask for a repeat. A missing record gives reason 0, since
						// QueryDownloadStatus resets it before looking.
						downloadManager.remove(info.download_id);		
						sharedpref.edit().remove(DL_ID).commit();
						info.downRetry++;
						return DOWNLOAD_NEED_REPEAT | info.downReason;
					}
				}
			}
			catch (Throwable e) 
			{
				// A failure or interrupt while polling ends up here.
				WALog.e( TAG, "DownLoadThread Throwable:"+WAUtils.CaughtException(e));
				// This includes the interrupt from StopDownload. As on a failure, the download is
				// dropped and downRetry raised.
				downloadManager.remove(info.download_id);
				info.downRetry++;
				return DOWNLOAD_NEED_REPEAT | DOWNLOAD_REASON_EXCEPTION;
			}	
		}
		// Reached when a stop ends polling before a final status, which is no success.
		return DOWNLOAD_FAILED;
	}

	/**
	 * Replaces the target file with the downloaded temporary file.
	 * @param temppath
	 */
	public void PrepareResource(String temppath)
	{
		try 
		{	
			// Only paths ending in the temporary suffix are accepted.
			if(temppath.endsWith(WATEMP_SUFFIX)==false)
			{
				WALog.w( TAG, "PrepareResource temppath:"+temppath+" Incorrect");
				return;
			}
			File tempfile = new File(temppath);
			if(tempfile.exists() == false)
			{
				WALog.w( TAG, "PrepareResource temppath:"+temppath+" not exist");
				return;
			}
			// Cuts the path at its last dot, e.g. "/res/a.bin.watemp" becomes "/res/a.bin".
			int dot = temppath.lastIndexOf('.');		
			String filepath = temppath.substring(0, dot);
			File file = new File(filepath);
			// The existing target is deleted first so that the rename does not run into an
			// existing file.
			if(file.exists())
			{
				WALog.d( TAG, "file.delete "+filepath);
				boolean ret = file.delete();
				if(ret == false)
					WALog.e( TAG, "file("+filepath+") delete failed");
			}
			else
			{
				WALog.d( TAG, "file not exist "+filepath);
			}
			WALog.d( TAG, "file.renameTo "+filepath);
			boolean ret = tempfile.renameTo(new File(filepath));
			if(ret == false)
			{
				WALog.e( TAG, "file("+temppath+") renameTo failed");
			}		
		} 
		catch (Throwable e) 
		{
			WALog.e( TAG, "PrepareResource Throwable:"+WAUtils.CaughtException(e));
		}	
	}
	
	/**
	 * Enqueues a download with the system DownloadManager.
	 * @param url
	 * @param filename
	 * @param title
	 * @return the download id, or 0 on failure
	 */
	private long AddDownLoad(String url,String dirPath, String filename, String title,WAHeader headers[],boolean overwrite) 
	{
		try 
		{
			WALog.v( TAG, "AddDownLoad url:"+url+", dirPath:"+dirPath+", filename:"+filename+", title:"+title);
			
			// Creates the folder where DownloadManager writes. When the roots differ, this is a
			// separate folder from the one under WORK_DISK_DIR. A failure to create it is only
			// logged.
			File file = new File(SDCARD_DIR+dirPath);
			if (!file.exists()) 
			{
				boolean ret = file.mkdirs();
				if (ret == false) 
				{
					WALog.e(TAG, "Unable to create " + file.getPath());
				}
			}
			// Only the enqueued URI is escaped; the MIME type below is looked up from the
			// unescaped URL.
			String encodedURL = UrlEncode(url);
			Uri resource = Uri.parse(encodedURL);
			DownloadManager.Request request = new DownloadManager.Request(resource);
			request.setAllowedOverRoaming(false);

			MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
			String mimeString = mimeTypeMap.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
			request.setMimeType(mimeString);
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
			request.setVisibleInDownloadsUi(true);

			
			// The destination is in the folder created above under SDCARD_DIR. It is given as a
			// file uri, since setDestinationInExternalPublicDir takes only the standard folders
			// from API level 29 on.
			request.setDestinationUri(Uri.fromFile(new File(SDCARD_DIR + dirPath, filename)));
			if(headers !=null)
			{
				for(int i = 0; i<headers.length;i++)
				{
					request.addRequestHeader(headers[i].name, headers[i].value);
				}
			}
			request.setTitle(title);
			// The id returned here is what QueryDownloadStatus filters by and what remove() takes.
			final long id = downloadManager.enqueue(request);
			WALog.v( TAG, "AddDownLoad "+title+" id="+id);
			sharedpref.edit().putLong(DL_ID, id).commit();

			return id;
		} catch (Throwable e) {
			WALog.e(TAG, "AddDownLoad Throwable:" + WAUtils.CaughtException(e));
			return 0;
		}
	}

	/**
	 * Queries the DownloadManager status of a download and updates its info.
	 * @return the download status, or -1 if not found
	 */
	@SuppressWarnings("resource")
	private int QueryDownloadStatus(WADLInfo info) {
		// Both are reset on every query, so a missing record returns rate 0 and reason 0.
		info.rate = 0;
		info.downReason = 0;		

		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(info.download_id);
		Cursor c = downloadManager.query(query);
		// A null cursor or an empty result both give -1, which DownLoadOneFile treats as a failed
		// download.
		if(c==null){
			return -1;
		}
		if (c.moveToFirst()) {
			int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
			info.downStatus = status;
			info.downReason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
			
			
			switch (status) {
		    case DownloadManager.STATUS_PAUSED:
		    	WALog.v(TAG, "File:" + info.url + ", \u7743\u8117\u812d\u8134\u812d\u813b\u8125\u62e2, Reason:" + info.downReason);
		        break;
		    case DownloadManager.STATUS_PENDING:
		    	WALog.v(TAG, "ID="+info.download_id+", STATUS_PENDING");
		        break;
		    case DownloadManager.STATUS_RUNNING:
		    	// Sizes are refreshed only while the download is running; other states keep the
		    	// last values seen.
		    	info.down_size = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
		    	info.file_size = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
		    	// Percentage of bytes so far, e.g. 512 of 2048 gives 25. An unknown or zero total and
		    	// values outside 0..100 are reported as 0.
		    	info.rate = info.file_size > 0 ? (int) ((info.down_size * 100L)/info.file_size) : 0;
		    	if(info.rate < 0 || info.rate > 100){
					info.rate = 0;
				}
		        break;
		    case DownloadManager.STATUS_SUCCESSFUL:
				WALog.v(TAG, "File:" + info.url+ ", \u7743\u8117\u812d\u8134\u8125\u951a\u9c81\u8121");
				info.rate = 100;
		        break;
		    case DownloadManager.STATUS_FAILED:
		    	WALog.v(TAG, "File:" + info.url + ", \u7743\u8117\u812d\u8134\u8122\u6402\u63b3\u813a, Reason:" + info.downReason);
		        break;
		    default:
		    	WALog.v(TAG, "File:" + info.url + ", status=" + status);
		    	break;
			}
			c.close();
			return status;
		}
		c.close();
		return -1;
	}
	/**
	 * Escapes characters in the URL that DownloadManager does not accept.
	 * @param string
	 * @return
	 */
	private String UrlEncode(final String string) {
		try {
			String url = string;
			// These are plain literal swaps, and "%" itself is left alone, so existing escapes
			// stay as they are, e.g. "a b[1].zip" becomes "a%20b%5b1%5d.zip".
			url = url.replace(" ", "%20");
			url = url.replace("[", "%5b");
			url = url.replace("]", "%5d");
			url = url.replace("{", "%7b");
			url = url.replace("}", "%7d");
			return url;
		} catch (Throwable e) {
			WALog.e(TAG, "encodeUTF8 Throwable:" + WAUtils.CaughtException(e));
		}
		return string;
	}	
	
	/**
	 * Removes every download with this title, so that it leaves no entry in the Downloads list.
	 */
	private void deleteHistory(String title)
	{
		// Scans every download known to DownloadManager and compares titles exactly. A null title
		// removes nothing.
		Cursor c = downloadManager.query(new DownloadManager.Query());
		if(c==null){
			return;
		}
		while (c.moveToNext()) {
			if (title != null && title.equals(c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE)))) {
				downloadManager.remove(c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID)));
			}
		}
		c.close();
	}
	/**
	 * Sets the listener that receives download status callbacks.
	 */
	public void setOnDownLoadStatusListener(OnDownLoadStatusListener listener) 
	{		
		// With no listener set, every callback is skipped.
		mOnDownLoadStatusListener = listener;
	}
}
