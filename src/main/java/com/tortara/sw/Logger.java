/*
 * A background file logger. Callers queue timestamped lines with log(), and one worker thread
 * appends them to log_1.txt in the directory given by HttpUrl.getLogsPath. Instance() creates and
 * starts the shared Logger on first use. The queue is guarded by the Logger's own monitor: log()
 * offers an item and notifies, while run() waits when the queue is empty and then polls.
 * Upload-type items also send the log file, or a leftover crash file, through HttpUrl.uploadFile
 * on the worker thread.
 */
package com.tortara.sw;

import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;

public class Logger extends Thread {
	private static Logger _instance = null;
	private String _tag = "Logger";
	private Queue<LoggerItem> _queue = new LinkedList<LoggerItem>();
	
	public static final int LOG_TYPE_NORMAL = 0;
	public static final int LOG_TYPE_UPLOAD = 1;
	public static final int LOG_TYPE_UPLOAD_CRASH = 2;
	private static final String DE_FILE_NAME = "log_1.txt";
	/**
	 * Set to 1 by start(). It also stops the thread from being started twice.
	 */
	private int _nInited = 0;
	
		
	public static Logger Instance() {
		if (null == _instance) {
			_instance = new Logger();
			_instance.start();
		}
		return _instance;
	}

	private String _getFilePath(){
		return HttpUrl.getLogsPath("")+DE_FILE_NAME;
	}

	public void log(int nType, String str){
		// Lines logged before start() sets _nInited are dropped.
		if(_nInited == 0){
			return;
		}
		synchronized(this){
			// Any unknown type is stored as LOG_TYPE_NORMAL, so only the two upload types trigger
			// uploads.
			if((nType != LOG_TYPE_UPLOAD) && (nType != LOG_TYPE_UPLOAD_CRASH))
			{
				nType = LOG_TYPE_NORMAL;
			}
			this._queue.offer(new LoggerItem(nType,this.getCurTime() + "    " + str + "\n"));
			this.notify();
		}
	}

	private String getCurTime(){
		Date curTime = new Date();
		// SS pads milliseconds to at least two digits, so 5 ms prints as 05 and 123 ms as 123.
		SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SS");
		return time.format(curTime);
	}
	
	/**
	 * Exceptions are swallowed, so the caller goes on to poll. run() skips a null item.
	 */
	private void doWait(){
		try {
			this.wait();
		}
		catch (Exception e)
		{
		}
	}

	public void start() {
		if(_nInited == 1){
			return;
		}
		// The flag is set before super.start() so that the log call below is accepted. Instance()
		// hands back this same object because _instance is assigned before start() runs.
		_nInited = 1;
		super.start();
		// LOG_TYPE_UPLOAD_CRASH sends any crash_app.txt left from an earlier run.
		Logger.Instance().log(LOG_TYPE_UPLOAD_CRASH, "check LOG_TYPE_UPLOAD_CRASH");
	}

	@Override
	public void run() {
		
		// The Begin banner is written with a new FileOutputStream, which truncates log_1.txt, so
		// each run starts a fresh file.
		String str = getCurTime() + "    --------------------------------Begin---------------------------------" + "\n";
		try
		{
			File file = new File(_getFilePath());
			if (!file.getParentFile().exists())
			{
				file.getParentFile().mkdirs();
			}
			if (!file.exists())
			{
				file.createNewFile();
			}
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(str.getBytes());
		  	fos.close();
		} catch (Exception e) {
			Log.e(this._tag, "Exception", e);
		}
		for (;;){
			LoggerItem item = null;
			synchronized (this) {
				if (this._queue.isEmpty()) {
					this.doWait();
				}
				item = this._queue.poll();
			}
			if(item != null && item._str != ""){
				try {
					File file = new File(_getFilePath());
					if (!file.getParentFile().exists())
					{
						file.getParentFile().mkdirs();
					}
					if (!file.exists())
					{
						file.createNewFile();
					}
					// The file is opened for each item, the write position is moved to the end to
					// append, and the file is closed again. It is never held open between lines.
					RandomAccessFile rnfile = new RandomAccessFile(file, "rw");
					try {
						rnfile.seek(rnfile.length());
						rnfile.write(item._str.getBytes());
					} finally {
						rnfile.close();
					}
				} catch (Exception e) {
					Log.e(this._tag, "Exception", e);
				}
				if(item._nType == LOG_TYPE_UPLOAD)
				{
					// track_id is the country code and device model joined by '_'. It is sent as
					// the parm field, and "fstitle" goes in the account field.
					String track_id = Locale.getDefault().getCountry() + "_" + Build.MODEL;
					String filename = _getFilePath();
					// The upload runs synchronously on this thread, so lines queued later wait
					// until it finishes.
					HttpUrl.uploadFile("", NDKPlatform.Log_Upload_Url, filename, "app_log.txt", "fstitle", track_id,0);
				}
				if(item._nType == LOG_TYPE_UPLOAD_CRASH)
				{
					String track_id = Locale.getDefault().getCountry() + "_" + Build.MODEL;
					String oldCrashFile = HttpUrl.getLogsPath("")+"crash_app.txt";
					String copyCrashFile = HttpUrl.getLogsPath("")+"crash_app_2.txt";
					try {
						int byteread = 0;  
						// repeat until the crash file is gone or unusable
						while (true)
						{
							File oldfile = new File(oldCrashFile);  
							if (!oldfile.exists()) 
							{
								Log.e("--Method--", "copyFile:  oldFile not exist.");  
								break;
					        }
					        else if (!oldfile.isFile()) 
					        {
					            Log.e("--Method--", "copyFile:  oldFile not file.");                      
					            break;
					        }
					        else if (!oldfile.canRead()) 
					        {
					            Log.e("--Method--", "copyFile:  oldFile cannot read.");   
					            break;
					        }
					        else
					        {
					        	// The original is copied to crash_app_2.txt and deleted, then the
					        	// copy is uploaded as app_crash.txt. On the next pass the original
					        	// is missing, which ends the loop.
					        	try (FileInputStream inStream = new FileInputStream(oldCrashFile); // 读入原文件
					        	     FileOutputStream fs = new FileOutputStream(copyCrashFile)) {
					        		byte[] buffer = new byte[1024];
					        		while ( (byteread = inStream.read(buffer)) != -1) 
					        		{
					        			fs.write(buffer, 0, byteread);
					        		}
					        		fs.flush();  
					        	}
					            oldfile.delete();
						    	HttpUrl.uploadFile("", NDKPlatform.Log_Upload_Url, copyCrashFile, "app_crash.txt", "fstitle", track_id,0);
					        }
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Pairs an item's upload type with its formatted line. It is an inner class, so each item is
	 * tied to a Logger instance.
	 */
	public class LoggerItem{
		public int _nType = 0;
		public String _str = "";
		
		LoggerItem(int nType, String str){
			this._nType = nType;
			this._str = str;
		}
	}
}
