/*
 * Collects helpers for files on external storage, string splitting, date text, JSON array
 * filtering, and small preference and group lookups. Every folder path is built by getStorageDir
 * as <external storage>/<appName>/<folder>, created on demand and returned with a trailing "//" so
 * callers can append file names directly. ensureDirectory, getMediaPath, clearCashewCache and
 * moveAttachmentToMedia all go through it. replaceSeparator rests on splitString, which treats a
 * blank tail differently from splitToVector.
 */
package net.torrevex.partner.assam.util;

import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import net.torrevex.partner.assam.AppConstants;
import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.database.GroupStore;
import net.torrevex.partner.assam.preferences.PreferencesManager;
import net.torrevex.partner.assam.model.Listing;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;

public final class StorageUtils {

	public static final String[] monthNames = { "Jan", "Feb", "Mar", "Apr", "May",
			"Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
	
	public static final String[] monthNumbers = {"01", "02", "03", "04", "05", "06",
		"07", "08", "09", "10", "11", "12"};
	
	
	
	
	public static String groupTypeKey="groupType";

	/**
	 * File drops the trailing separators that getStorageDir added, so getAbsolutePath comes back
	 * without them and "//" is appended again.
	 */
	public static String ensureDirectory(String folderName) {
		String storageDir = getStorageDir(folderName);
		File storageDirFile = new File(storageDir);
		
		if (!storageDirFile.exists())
			storageDirFile.mkdirs();

		String str = storageDirFile.getAbsolutePath();
		if (!str.endsWith("//"))
			str += "//";

		return str;
	}
	
	/**
	 * Splits msg on separator and rejoins with delimiter; a trailing empty or blank token is
	 * dropped by splitString.
	 */
	public static String replaceSeparator(String msg,String separator,String delimiter)
	{
		String data = msg;
		String[] arrString = splitString(data,separator);
		// With no tokens, as for an empty msg, the input comes back unchanged. Otherwise "a,b,"
		// split on "," and joined with ";" gives "a;b;", and the last delimiter is cut to leave
		// "a;b".
		if(arrString.length>0)
		{
			StringBuffer b = new StringBuffer();
			for(int i=0;i<arrString.length;i++)
			{
				b.append(arrString[i] + delimiter);
			}
			
			data = b.delete(b.length()-delimiter.length(), b.length()).toString();
		}		
		return data;
	}
	
	
	/**
	 * Builds 12-hour text, so day 3 of March at 14:05 becomes "03-Mar-<year> 02:05 pm". Hour 0 is
	 * left as "00", and noon stays 12 pm.
	 */
	public static String formatDate(Date date){
    	String sDate = null;
    	try{
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			
			int year = cal.get(Calendar.YEAR);
			int month = 1+ cal.get(Calendar.MONTH);
			String monthName = monthNames[month-1];
			
			int day = cal.get(Calendar.DATE) ;
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			
			int min = cal.get(Calendar.MINUTE) ;

			String ampm =new String[]{"am","pm"}[cal.get(Calendar.AM_PM)];
			if(hour>12 )hour =hour -12;
			
			String dayToString = day<10 ? ("0"+day) :(day+"");
			String hour1ToString = hour<10 ? ("0"+hour) : (hour+"");
			String min1ToString = min<10 ? ("0"+min) :(min+"");
			
			
			sDate = dayToString+ "-"+monthName +"-"
					+ year +" "
					+ hour1ToString +":"
					+ min1ToString +" "
					+ ampm;
	
		}
		catch(Exception ex)
			
		{
			// If formatting fails, the epoch milliseconds are returned as text.
			sDate = "" + date.getTime();
		}
    	
		return sDate;
	}
	
	public static String getMediaPath(boolean cashewattachment)
	{
		
		return cashewattachment ? ensureDirectory(".MediaRestCashew"):ensureDirectory("Media");
		
	}
	
	/**
	 * Copies into a new array each element whose original position is not in ids. A null input, or
	 * a read failure, returns inParams itself.
	 */
	public static JSONArray removeIndices(JSONArray inParams,Vector<Integer> ids)
	{
		JSONArray array = new JSONArray();
		if(inParams!=null)
		{
			
			for(int i=0;inParams.length()>i;i++)
			{
				if(!ids.contains(i))
				{
					try {
						array.put(inParams.get(i));
					} catch (JSONException e) {
						e.printStackTrace();
						return inParams;
					}
				}
			}
	    return array;
		}
		else return inParams;
	}
	
	public static void clearCashewCache()
	{
		String tmpDir= ensureDirectory(".MediaRestCashew");
		File flDir = new File(tmpDir);
		if(flDir.exists()) {
			try {
				// ensureDirectory has just created the folder, so it exists here; cleanDirectory
				// deletes its contents but keeps the folder.
				FileUtils.cleanDirectory(flDir);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Only a true value is written; false leaves any stored flag as it was.
	 */
	public static void saveGroupTypeFlag(Boolean isCashew)
	{
		try {
			if(isCashew)
			{
				PreferencesManager prefMgr = PreferencesManager.getInstance(CashewnutApplication.application);
				SharedPreferences.Editor editor = prefMgr.store.edit();
				editor.putBoolean(groupTypeKey, isCashew);
				editor.commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Keeps empty tokens between delimiters but drops a blank tail, so "a,,b" gives [a, "", b] and
	 * "a, " gives [a]. A null string gives an empty array.
	 */
	public static final String[] splitString(String str, String delimiter) {
		String[] results;
		try {
			int delimIndex = 0;
			String remaining = str;
			Vector reply = new Vector();

			delimIndex = remaining.indexOf(delimiter);
			while (delimIndex >= 0) {
				reply.addElement(remaining.substring(0, delimIndex));
				remaining = remaining.substring(delimIndex + delimiter.length());
				delimIndex = remaining.indexOf(delimiter);
			}
			
			// the non-blank remainder after the last delimiter is the final token
			if (remaining.trim().length() > 0) {
				reply.addElement(remaining);
			}

			int size = reply.size();
			results = new String[size];
			if (size > 0)
				for (int i = 0; i < reply.size(); i++) {
					results[i] = (String) reply.elementAt(i);
				}
		} catch (Exception ex) {
			ex.printStackTrace();
			results = new String[0];
		}

		return results;
	}
	
	/**
	 * Unlike splitString, the remainder is always appended, so "a,b," gives [a, b, ""].
	 */
	public static Vector<String> splitToVector(String data,String delimiter)
	{
		Vector<String> reply = new Vector<String>();
		int delimIndex = data.indexOf(delimiter);
		while (delimIndex >= 0) {
			reply.addElement(data.substring(0, delimIndex));
			data = data.substring(delimIndex + delimiter.length());
			delimIndex = data.indexOf(delimiter);
		}
		reply.addElement(data);
		return reply;
	}
	

	public static String getStorageDir(String folderName) {
		String root = Environment.getExternalStorageDirectory().toString();
		File myDir = new File(root + "/" + AppConstants.appName + "/" + folderName);
		if (!myDir.exists())
			myDir.mkdirs();
		
		String str = myDir.getAbsolutePath();
		if (!str.endsWith("//"))
			str += "//";

		return str;
	}
	
	public static boolean moveAttachmentToMedia(String fileName)
	{
		try
		{
			String src = StorageUtils.ensureDirectory("attachment") + fileName;
	        String toDir = StorageUtils.ensureDirectory("Media") + fileName;		
	        File source=new File(src);
			File destination = new File(toDir);
	        if(source.exists()){
	        	// Returns false when the source is missing, the rename fails, or an exception is
	        	// printed.
	        	if(source.renameTo(destination)) return true;        	
	        } 
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * A null or blank url, or any exception during the lookup, gives null.
	 */
	public static Listing lookupEntry(String url) 
	{ 
		try {
        	if(url != null && !url.trim().equalsIgnoreCase(""))
        	{
        		Listing entry = GroupStore.getInstance().getGroup(url, true);
        		// A group without a title or members counts as absent and null is returned.
        		if(entry.title.equals("")||entry.members==null||entry.members.length()==0){
        			entry = null;
        		}
        		return entry;
        	}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
}
