/*
 * Static helpers for form POSTs, multipart file upload, file deletion and log-directory paths.
 * executeHttpsPost and executeHttpPost send a form body that is already encoded and return the
 * response text, or null if anything fails. uploadFile streams a local file as multipart form data
 * and only logs the server reply. The path helpers choose external storage under
 * gametrendlogs/<package>/ when MainActivity.dipanMainAct reports write permission, and the app's
 * private data path otherwise.
 */
package com.tortara.sw;

import android.Manifest;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class HttpUrl {
	private static String ENCODING_UTF_8 = "utf-8";

    /**
     * param must already be form-encoded. writeBytes keeps only the low byte of each char, so
     * non-ASCII text has to be escaped before it is passed in.
     */
    public static String executeHttpsPost(String url, String param) {
        String result = null;
        BufferedReader bufferedReader = null;
        InputStreamReader inputStreamReader = null;
        HttpsURLConnection httpURLConnection = null;
        URL realUrl = null;
        try {
            
            realUrl = new URL(url);
            // The cast fails for a non-https URL. The ClassCastException is caught below and the
            // method returns null.
            httpURLConnection = (HttpsURLConnection) realUrl.openConnection();
            httpURLConnection.setDoInput(true);
            httpURLConnection.setDoOutput(true);
            // Connect and read each get 5 seconds. A timeout also produces null.
            httpURLConnection.setConnectTimeout(5000);
            httpURLConnection.setReadTimeout(5000);
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpURLConnection.setRequestProperty("Charset", ENCODING_UTF_8);
            
            DataOutputStream out = new DataOutputStream(
                    httpURLConnection.getOutputStream());
            out.writeBytes(param);
            out.flush();
            out.close();
            inputStreamReader = new InputStreamReader(httpURLConnection.getInputStream());
            bufferedReader = new BufferedReader(inputStreamReader);
            StringBuffer stringBuffer = new StringBuffer();
            String line = null;
            // Lines are joined without separators, so a reply "a\nb" comes back as "ab".
            while ((line = bufferedReader.readLine()) != null) {
                stringBuffer.append(line);
            }
            result = stringBuffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // disconnect runs whether or not the request succeeded. Closing the reader also closes
            // the stream beneath it.
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
            try {
                if(inputStreamReader != null ){
                    inputStreamReader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
	
	
	/**
	 * Same steps as executeHttpsPost but with a plain HttpURLConnection. Because
	 * HttpsURLConnection is a subclass of it, both http and https URLs pass the cast.
	 */
	public static String executeHttpPost(String url, String param) {
	    String result = null;
	    BufferedReader bufferedReader = null;
	    InputStreamReader inputStreamReader = null;
	    HttpURLConnection httpURLConnection = null;
	    URL realUrl = null;
	    try {
	        
	        realUrl = new URL(url);
	        httpURLConnection = (HttpURLConnection) realUrl.openConnection();
	        httpURLConnection.setDoInput(true);
	        httpURLConnection.setDoOutput(true);
	        httpURLConnection.setConnectTimeout(5000);
	        httpURLConnection.setReadTimeout(5000);
	        httpURLConnection.setRequestMethod("POST");
	        httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	        httpURLConnection.setRequestProperty("Charset", ENCODING_UTF_8);
	        
	        DataOutputStream out = new DataOutputStream(
	                httpURLConnection.getOutputStream());
	        out.writeBytes(param);
	        out.flush();
	        out.close();
	        inputStreamReader = new InputStreamReader(httpURLConnection.getInputStream());
	        bufferedReader = new BufferedReader(inputStreamReader);
	        StringBuffer stringBuffer = new StringBuffer();
	        String line = null;
	        while ((line = bufferedReader.readLine()) != null) {
	            stringBuffer.append(line);
	        }
	        result = stringBuffer.toString();
	    } catch (Exception e) {
	        e.printStackTrace();
	    } finally {
	        if (httpURLConnection != null) {
	            httpURLConnection.disconnect();
	        }
	        try {
	            if(inputStreamReader != null ){
	                inputStreamReader.close();
	            }
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }
	    return result;
	}
	
    /**
     * Does nothing for a path that does not exist. Errors are only logged.
     */
    public static void delFile(String filePath)
    {
        try
        {
            File targetFile = new File(filePath);
            if (targetFile.exists())
            {
                targetFile.delete();
            }
        }
        catch (Exception e)
        {
            Log.i("YTHttpUrl","delFile error:" + e.getMessage());
        }
        
    }
    
    /**
     * Fields are posted in this order: parm carrying accountValue, account carrying fstitle, zip
     * when bZip is 1, then the file under desFileName. An empty accountValue or fstitle leaves out
     * its field. A null one throws, which is caught and logged.
     */
    public static void uploadFile(final String userName,String url,final String file,final String desFileName,String fstitle,String accountValue,int bZip)
    {
        try
        {
            String end ="\r\n";
            String twoHyphens ="--";
            // The server splits the body on this boundary, so the text must not occur inside the
            // file bytes or the field values.
            String boundary = "*****";
            int bytesRead = 0;
            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];
            File targetFile = new File(file);
            // A missing file returns before any connection is opened.
            if(!targetFile.exists())
            {
                Log.e("YTHttpUrl","file not exists:" + targetFile.toString());
                return;
            }

            URL connectURL = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) connectURL.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // Only the connect timeout is set here (20 seconds). Reading the reply has no timeout
            // set in this method.
            conn.setConnectTimeout(20000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Content-Type","multipart/form-data;boundary=" + boundary);
            DataOutputStream ds =new DataOutputStream(conn.getOutputStream());
            
            if (!accountValue.equals(""))
            {
                ds.writeBytes(twoHyphens + boundary +end);
                ds.writeBytes("Content-Disposition: form-data; "+"name=\"parm\"" + end);
                ds.writeBytes(end);
                ds.writeBytes(accountValue + end);
            } 
            if (!fstitle.equals(""))
            {
                ds.writeBytes(twoHyphens + boundary +end);
                ds.writeBytes("Content-Disposition: form-data; "+"name=\"account\"" + end);
                ds.writeBytes(end);
                ds.writeBytes(fstitle + end);
            }  
            
            if (bZip == 1) {
                ds.writeBytes(twoHyphens + boundary + end);
                ds.writeBytes("Content-Disposition: form-data; " + "name=\"zip\"" + end);
                ds.writeBytes(end);
                ds.writeBytes("1" + end);
            }
            
            ds.writeBytes(twoHyphens + boundary + end);
            ds.writeBytes("Content-Disposition: form-data; "+"name=\"file\";"+"filename=\""+ desFileName + "\"" + end);
            ds.writeBytes(end);
            
            FileInputStream fStream = new FileInputStream(file);
            try
            {
                // The file is copied in 1024-byte chunks, so it is never held whole in memory.
                while ((bytesRead = fStream.read(buffer)) !=-1) 
                {
                    ds.write(buffer, 0, bytesRead);
                }
            } 
            catch (OutOfMemoryError e)
            {
                Log.e("YTHttpUrl", "upload error:" + e.toString());
                return;
            }
            finally
            {
                fStream.close();
            }
            // CRLF ends the file part, and --boundary-- closes the whole body.
            ds.writeBytes(end);
            ds.writeBytes(twoHyphens + boundary + twoHyphens + end);
            ds.flush();

            // getInputStream completes the request and waits for the reply. Each byte read becomes
            // one char of the logged text.
            InputStream is = conn.getInputStream();
            int ch;
            StringBuffer b = new StringBuffer();
            while((ch = is.read()) != -1)
            {
                b.append((char)ch);
            }

            ds.close();
            is.close();
            conn.disconnect();
            Log.e("YTHttpUrl","upload:" + b.toString());
            return;
        }
        catch(Exception e)
        {
            Log.e("YTHttpUrl","upload error:" + e.toString());
        }
    }
    
    /**
     * Works like getLogsPath but takes the package name as an argument. Without write permission
     * it returns the private data path alone and ignores fileName. With permission, fileName
     * "a.txt" and PackName "p" give <sdcard>/gametrendlogs/p/a.txt.
     */
    public static String getLogsPathByPackName(String fileName,String PackName)
    {
        String logsPath = "";
        if(!MainActivity.dipanMainAct.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            logsPath = MainActivity.getPrivateDataPath();
        }
        else
        {
            logsPath = getSDCardPath() + "/gametrendlogs/"+PackName+"/";
            if(!fileName.equals(""))
            {
                logsPath = logsPath + fileName;
            }
        }
        return logsPath;
    }

    public static String getLogsPath(String fileName)
    {
        String logsPath = "";
        if(!MainActivity.dipanMainAct.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            logsPath = MainActivity.getPrivateDataPath();
        }
        else
        {
            // If external storage is not mounted, getSDCardPath returns "", so the result becomes
            // "/gametrendlogs/<package>/" plus fileName.
            logsPath = getSDCardPath() + "/gametrendlogs/"+MainActivity.dipanMainAct.getPackageName()+"/";
            if(!fileName.equals(""))
            {
                logsPath = logsPath + fileName;
            }
        }
        return logsPath;
    }
    
    /**
     * Returns the external storage root only when its state is MEDIA_MOUNTED, and an empty string
     * otherwise.
     */
    private static String getSDCardPath()
    {
        String sdcardDir="";
        String sdcardState = Environment.getExternalStorageState();
        if(sdcardState.equals(Environment.MEDIA_MOUNTED))
        {
            sdcardDir = Environment.getExternalStorageDirectory().getPath();
        }
        
        return sdcardDir;
    }
}
