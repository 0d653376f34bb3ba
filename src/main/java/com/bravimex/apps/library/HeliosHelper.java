/*
 * Starts activities of an external file-browser package by explicit component name, to pick a
 * folder or file or to save a file, and offers a dialog linking to that package's store page. Each
 * launcher packs its options into intent extras, including a comma-joined list of allowed file
 * types, and starts the activity for a result under its own request code, so the caller's
 * onActivityResult must tell 9411, 9412 and 9413 apart. isHeliosInstalled and canHandleIntent let
 * callers check availability first, since starting a component that is not installed throws
 * ActivityNotFoundException.
 */
package com.bravimex.apps.library;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;

public class HeliosHelper {
	
	

	/**
	 * The result returns to the caller under request code 9412; theme_color is sent only when a
	 * color is given.
	 */
	public static void launchFolderPicker(Activity caller, String themeColor ) {
	    Intent i = new Intent();	        
	    i.setComponent(new ComponentName("com.bravimex.apps.filebrowser", "com.bravimex.apps.filebrowser.PickerDialog"));
	    Bundle extras = new Bundle();
		extras.putString("picker_method", "folder");
		if (  themeColor != null ) extras.putString("theme_color",themeColor);		
		i.putExtras(extras);
	    caller.startActivityForResult(i, 9412); 
	} 
	
	
	public static void launchSaveAsDialog(Activity caller, String defaultName,  String themeColor, ArrayList<String> allowed_types, File streamFile, 
			String fileProvider			){
		Log.d("HeliosHelper", "launchSaveAsDialog");

	    Intent intent=new Intent();
	    Uri sPath = null;
	    
	    // With a FileProvider authority the file is shared as a content URI; without one it falls
	    // back to a file URI, and with no file no data is attached.
	    if ( streamFile != null ) { 
	    	   if ( fileProvider != null ) sPath = FileProvider.getUriForFile(caller, fileProvider, streamFile);
	    	   else sPath = Uri.fromFile(streamFile);
	    } 
	      	
	    Log.d("HeliosHelper", "provider: " + fileProvider);
	    
	    intent.setComponent(new ComponentName("com.bravimex.apps.filebrowser", "com.bravimex.apps.filebrowser.SaveAsDialog"));
	    
	    if (sPath != null) {
	    	// Grants read and write access on that URI to the external package before the intent
	    	// is sent.
	    	caller.grantUriPermission("com.bravimex.apps.filebrowser",sPath, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
	    	
	    	intent.setData(sPath);	    	
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			
		    intent.putExtra(Intent.EXTRA_STREAM, sPath);
	    } // if
	    
	    // A null list becomes empty here; a non-null list is the caller's own object, and the
	    // extension taken from the name below is appended to it.
	    if (  allowed_types == null)  allowed_types = new ArrayList<String>(); 
	    String allowedTypes = "";
	    Bundle extras = new Bundle();
	    
	    if ( defaultName != null) {
	    	// Worked cases: "report.final.pdf" splits into three parts, adds "pdf" and sends
	    	// default_name "report.final"; ".pdf" splits into "" and "pdf", adds "pdf" but sends
	    	// no default_name because the first part is empty; "name." splits into just "name"
	    	// because split drops trailing empty strings, so no type is added and default_name
	    	// becomes "name".
	    	if ( defaultName.contains(".") ) {
	    		String nameParts[] = defaultName.split("\\.");
	    		
	    		Log.d("Web App Core","sent name: " + defaultName);
	    		Log.d("Web App Core","nameparts length: " + nameParts.length);
	    		
	    		if (nameParts.length > 1) allowed_types.add(nameParts[nameParts.length - 1]);
	    		
	    		if (nameParts.length > 0 && nameParts[0].length() > 0) {
	    			defaultName = defaultName.substring(0, defaultName.lastIndexOf('.'));
	    			extras.putString("default_name", defaultName);
	    		} // if
	    	} // if
	    		    	
	    	else extras.putString("default_name", defaultName);
	    } // if
	    
	    // Joins the types with commas and no spaces, e.g. ["txt","pdf"] becomes "txt,pdf"; an
	    // empty list sends no allowed_types extra at all.
	    if ( allowed_types.size() > 0 ) {    	
	    	 for (int x = 0; x <  allowed_types.size(); x++) {	    		 
	    		 if ( x > 0) allowedTypes += ",";
	    		 allowedTypes +=  allowed_types.get(x);
	    	 } //for 	    
	    	extras.putString("allowed_types",allowedTypes);
	    } // if
		if ( themeColor != null) extras.putString("theme_color",themeColor);
	    intent.putExtras(extras);	    
	    
	    // Request code 9411 identifies the save-as result.
	    caller.startActivityForResult(intent,9411);
	} // launchSaveAsDialog


	public static void launchFilePicker(Activity caller, String themeColor, ArrayList<String> allowed_types ) {
		
	    Intent i = new Intent();	        
	    i.setComponent(new ComponentName("com.bravimex.apps.filebrowser",  "com.bravimex.apps.filebrowser.PickerDialog"));
		
	    Bundle extras = new Bundle(); 
		
		 // Uses the same comma join as the save-as dialog; a null or empty list leaves out
		 // allowed_types.
		 if ( allowed_types != null && allowed_types.size() > 0 ) {    	
		    	String allowedTypes = "";
		    	 for (int x = 0; x <  allowed_types.size(); x++) {	    		 
		    		 if ( x > 0) allowedTypes += ",";
		    		 allowedTypes +=  allowed_types.get(x);
		    	 } //for 	    
		    	extras.putString("allowed_types",allowedTypes);
		    } // if
		
		extras.putString("picker_method", "file"); // file or folder
		
		// Sends the caller's package name with the request; the result arrives under request code
		// 9413.
		extras.putString("ret_package_name", caller.getApplicationContext().getPackageName());
		
		if (  themeColor != null ) extras.putString("theme_color",themeColor);
		i.putExtras(extras);
		
	    caller.startActivityForResult(i, 9413); 
	} // launchFilePicker
	
	
	public static void showUpgradeNag( final Context context, 
			final String storeId, 
			final String appName,
			final String featureName,
			final AnalyticsTracker tracker ) {
		// Each outcome is tracked: Presented when shown, Accepted on the positive button, and
		// Rejected both for "Not now." and for cancelling the dialog.
		if (tracker != null ) tracker.trackEvent("Helios Nag", "Download", "Presented", false);
		
		String url = "http://store.example/helios-file-manager.html";	
		
		if ( storeId.contentEquals("2")) url = "market://details?id=com.bravimex.apps.filebrowser";		
		if ( storeId.contentEquals("3")) url = "amzn://apps/android?p=com.bravimex.apps.filebrowser";
		if ( storeId.contentEquals("7")) url = "sam://details?id=com.bravimex.apps.filebrowser";
		
		
		
		final String finalUrl = url;
		AlertDialog.Builder	alert = new AlertDialog.Builder(context);
			alert.setTitle("Helios File Manager");
			alert.setCancelable(true);
			alert.setPositiveButton("Yes!", new android.content.DialogInterface.OnClickListener() {
			 public void onClick(DialogInterface dialog, int which) {
					 
					 Intent myIntent = new Intent(Intent.ACTION_VIEW);
					 myIntent.setData(Uri.parse(finalUrl));
					 // If no installed app handles the link, the exception is logged and Accepted
					 // is still tracked.
					 try {
						 context.startActivity(myIntent);
					 } catch (ActivityNotFoundException e) { // no app for this store's link
						 e.printStackTrace();
					 }
					 if ( tracker != null ) tracker.trackEvent("Helios Nag", "Download", "Accepted", false);
			 } // onClick
			});
			alert.setNegativeButton("Not now.", new android.content.DialogInterface.OnClickListener() {
			 public void onClick(DialogInterface dialog, int which) {			 
				 if ( tracker != null ) tracker.trackEvent("Helios Nag", "Download", "Rejected", false);
			 } // onClick
			});
			alert.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
			 public void onCancel(DialogInterface dialog) {
			 	if ( tracker != null ) 	tracker.trackEvent("Helios Nag", "Download", "Rejected", false);
			 } // onCancel
			});
			alert.setMessage("The " +  featureName + " feature in " + appName +  
				" requires functionality from the free Helios File Manager app.  " + 
				"Do you want to get Helios to upgrade the capabilities of " + appName + "?");
			alert.create().show();
	        return;
	} // showUpgradeNag

	
	/**
	 * Returns false for a null context or when the package is not found; any other exception from
	 * the lookup is not caught here.
	 */
	public static boolean isHeliosInstalled( Context context) {
		if ( context == null) return false;
		
		final PackageManager pm = context.getPackageManager();
		
		try {
			pm.getPackageInfo("com.bravimex.apps.filebrowser", PackageManager.GET_ACTIVITIES);			
		}
		catch (PackageManager.NameNotFoundException e) {
			return false;
			}
		
		return true;
	} // isHeliosInstalled
	
	
	/**
	 * True when at least one activity resolves the intent with MATCH_DEFAULT_ONLY; a null context
	 * throws.
	 */
	public static boolean canHandleIntent(Context context, Intent intent) {
		return context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
	
	} // canHandleIntent
	
}
