/*
 * Reads, restores and writes plist configuration files, and derives the app's login mode from
 * them. getLoginMode and isMultiLogin both read a plist from a given directory. When it is missing
 * or has no Version key, they copy the bundled asset of the same name into the app's internal
 * plist directory and read again, and the keys MinVersion and BrokerList then decide the answer.
 * readPlist parses the file with xmlwise after readStreamToBuilder joins its lines. The copy and
 * write helpers report failure by returning false rather than throwing.
 */
package com.valrotia.android.stock.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.valrotia.android.stock.AppLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Map;

import xmlwise.XmlParseException;

public class PlistFileUtil {
	public static String iconDirName = "icons"; // sd card icon directory name
	
	public static String localPlistDir = "plist"; // internal storage plist directory name
	
	public static String assetPlistDir = "plist";

	/**
	 * For example "3" gives "config_3.plist".
	 */
	public static String configFileName(String pv){
		return "config_" + pv + ".plist";
	}

	/**
	 * get login mode based on the config plist, copying it from the assets
	 * first when the local copy is missing or has no Version
	 * 
	 * @return one of SINGLE_LOGIN, MULTI_LOGIN, MIN_VER_NOT_MET
	 */
	public static String getLoginMode(Context context, String plistDir, String plistFileName, String appVersion){
		Map<String, Object> map = null;
		try{
			// readPlist already returns null on a missing or unparsable file; this catch only
			// covers other runtime failures.
			map = PlistFileUtil.readPlist(plistDir, plistFileName);
		}catch(Exception e){
			e.printStackTrace();
		}
		if(map == null || map.containsKey("Version") == false){
			// The copy always lands in the internal files directory under localPlistDir, but the
			// reread uses plistDir, so it sees the fresh copy only when plistDir names that same
			// directory.
			PlistFileUtil.copyAssetFile(context, assetPlistDir+"/"+plistFileName, context.getFilesDir().getPath() + "/" + localPlistDir + "/" + plistFileName);
			map = PlistFileUtil.readPlist(plistDir, plistFileName);
		}
		
		// Without a MinVersion the app version is compared with itself, which passes, so a missing
		// key never yields MIN_VER_NOT_MET.
		String minVersion = (map != null && map.containsKey("MinVersion")) ? (String)(map.get("MinVersion").toString()) : appVersion;
		
		// A failed version check wins even when BrokerList is present.
		if (!isVersionAtLeast(minVersion, appVersion))
			return "MIN_VER_NOT_MET";
		else
			if (map != null && map.containsKey("BrokerList"))
				return "MULTI_LOGIN";
			else
				return "SINGLE_LOGIN";
	}
	
	public static boolean isMultiLogin(Context context, String plistDir, String plistFileName){
		boolean isMultiLogin=false;
		Map<String, Object> map = null;
		try{
			map = PlistFileUtil.readPlist(plistDir, plistFileName);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		if(map == null || map.containsKey("Version") == false){
			PlistFileUtil.copyAssetFile(context, assetPlistDir+"/"+plistFileName, context.getFilesDir().getPath() + "/" + localPlistDir + "/" + plistFileName);
			map = PlistFileUtil.readPlist(plistDir, plistFileName);
		}
		
		// Only the presence of BrokerList matters, not its contents; a null map gives false.
		isMultiLogin = map != null && map.containsKey("BrokerList");
			
		Log.d("PlistFileUtil","isMulitLogin: "+isMultiLogin );
		
		return isMultiLogin;
	}
	
	public static boolean copyAssetFile (Context context, String asset_path, String save_to){
		AssetManager am = context.getAssets();
		boolean ret = true;
		Log.d("PlistFileUtil", "copying file: "+asset_path);
		AppLogger.log("copying file: "+asset_path);
		
		InputStream is = null;
		OutputStream os = null;
		try {
			is = am.open(asset_path);
			File f = new File(save_to);
			// FileOutputStream does not create missing parent directories, so a save_to inside a
			// directory that does not exist fails here and the method returns false.
			os = new FileOutputStream(f);
			copyStream(is, os);
			is.close();
			os.flush();
			os.close();
		} catch (IOException e) {
			Log.e("PlistFileUtil", "Failed to copy asset file: " + asset_path + " to " + save_to, e);
			e.printStackTrace();
			ret = false;
		} finally {
			// On success the streams were already closed above; these calls matter when an
			// exception left them open.
			closeQuietly(is);
			closeQuietly(os);
		}
		
		return ret;
	}
	
	public static void copyStream(InputStream is, OutputStream os) throws IOException {
		byte[] bs = new byte[1024]; // 1k每次
		while(true) {
			int r = is.read(bs);
			if (r == -1)
				return;
			os.write(bs, 0, r);
		}
	}
	
	/**
	 * read stream content line by line, without line breaks
	 */
    public static StringBuilder readStreamToBuilder(InputStream in) throws IOException {
    	StringBuilder sb = new StringBuilder();
    	InputStreamReader isr;
    	BufferedReader br;
    	
    	// No charset is given, so bytes are decoded with the platform default; the stream is left
    	// open for the caller to close.
    	isr = new InputStreamReader(in);
    	br = new BufferedReader(isr);
    	String readLine = "";
    	while ((readLine = br.readLine()) != null) {
    		sb.append(readLine);
    	}
    	
    	return sb;
    }
    
    private static void closeQuietly(Closeable c) {
    	if (c == null)
    		return;
    	try {
    		c.close();
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Dot-separated parts are compared as numbers: the longer part is the larger, and parts of one
     * length compare as text, so 10 is above 9. The first differing part decides.
     * If every required part is equal the check passes, so "1.2" against "1.2.5" gives true.
     */
    private static boolean isVersionAtLeast(String verReq, String appVer) {
        // Worked example: required "2.0.1" against app "2.0" matches on both shared parts, then
        // the final length test gives 2 >= 3, false. Required "1.10" against app "1.9" stops at
        // the second part, where "9" is shorter than "10", so false.
        String[] st1 = verReq.split("\\.");
        String[] st2 = appVer.split("\\.");
        for(int i=0;i < st1.length && i < st2.length; i++)
            if (st2[i].length() != st1[i].length())
            	return st2[i].length() > st1[i].length();
            else if (st2[i].compareTo(st1[i]) > 0)
            	return true;
            else if (st2[i].compareTo(st1[i]) < 0)
            	return false;
        
        // Reached only when all shared parts are equal; the app passes when it has at least as
        // many parts as the requirement.
        return st2.length >= st1.length;
    }
    
//  plist file path
    public static Map<String, Object> readPlist(String plistDir, String plistName){
  	Map<String, Object> m = null;
  	
  	File localPlist = new File(plistDir, plistName);
  	
  	// A missing file is only logged and null is returned, which getLoginMode and isMultiLogin
  	// treat as a cue to restore the asset.
  	if ( localPlist.exists() ){
      	FileInputStream fis = null;
      	try{
    		fis = new FileInputStream(localPlist);
    		// Lines are joined without their breaks before parsing, so newlines inside string
    		// values are lost.
    		m = xmlwise.Plist.fromXml(PlistFileUtil.readStreamToBuilder(fis).toString());
    	}catch(FileNotFoundException e){
    		e.printStackTrace();
    	}catch(IOException e){
    		e.printStackTrace();
    	}catch(XmlParseException e){
    		e.printStackTrace();
    	}finally{
    		closeQuietly(fis);
    	}
  	}else{
  		Log.d("PlistFileUtil", plistDir + "/" + plistName + " not exists.");
  	}
	
  	return m;
  }
  
  public static boolean writeToExternalFile(InputStream in, String fileFolder, String fileName){
	  Log.d("PlistFileUtil", "writing file to external sd, " + fileName);
	  
  	try{
  		// The content is read as text with its line breaks dropped, so the file is written as one
  		// line in the platform default charset; the input stream is not closed here.
  		StringBuilder sb = PlistFileUtil.readStreamToBuilder(in);
  		
  		File targetFile = new File(fileFolder, fileName);
  		if(targetFile.exists()){
  			// The result of delete is ignored; FileWriter below truncates an existing file in any
  			// case.
  			targetFile.delete();
  		}
  		
  		BufferedWriter writer = new BufferedWriter(new FileWriter(targetFile));
  		try{
  			writer.write(sb.toString());
  			writer.flush();
  		}finally{
  			writer.close();
  		}
  	}catch(IOException e){
  		e.printStackTrace();
  		// Only an IOException is caught, and the caller sees it as false.
  		return false;
  	}
  	return true;
  }

}
