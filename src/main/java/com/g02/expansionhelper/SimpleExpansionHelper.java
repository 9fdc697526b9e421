/*
 * Builds a SampleDownloader for the app's OBB expansion file and serves input streams from it. The
 * constructor reads the versionCode and an expected OBB size, passes both to the downloader, then
 * initializes its download UI. getInstance caches a single helper, so the activity passed on the
 * first call is the one kept.
 */
package com.g02.expansionhelper;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class SimpleExpansionHelper implements IExpansionHelper {
	private SampleDownloader mDownloader;
	private Activity mActivity;
	private static IExpansionHelper mSingleInstance = null;
	
	public SimpleExpansionHelper(Activity activity) {
		mActivity = activity;
		// Stays 0 if the package lookup fails.
		int currentVersionCode = 0;
		try {
			currentVersionCode = activity.getPackageManager().
					getPackageInfo(activity.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		
	    AssetManager mg = activity.getApplicationContext().getAssets();  
		// The size is the first line of the asset obbSizeInfo.ini, parsed as a long; a missing
		// asset or a non-numeric line leaves it at 0.
		long obbSize = 0;
		BufferedReader br = null;
		try{
			InputStream is = mg.open("obbSizeInfo.ini", AssetManager.ACCESS_BUFFER);
			br = new BufferedReader(new InputStreamReader(is));  
			obbSize = Long.parseLong(br.readLine());
		} catch (IOException e1) {
		}catch(NumberFormatException e2){
		}finally{
			if(br != null){
				try{
					br.close();
				}catch(IOException e3){
				}
			}
		}
	    mDownloader = new SampleDownloader(mActivity);
	    mDownloader.setOBBinfos(true,
	    		currentVersionCode,  obbSize);
	    // 选择是否检查并下载膨胀文件

        mDownloader.initializeDownloadUI();
	}
	
	@Override
	public InputStream getOBBInputStream(String fileName){
		InputStream result = null;
		// Returns null when no downloader exists.
		if(mDownloader != null){
			result = mDownloader.getFileInputStreamFromOBB(fileName);
		}
		return result;
	}
	
	@Override
	public SampleDownloader getOBBDownloader(){
		return mDownloader;
	}
	
	public static IExpansionHelper getInstance(Activity activity){
		if(mSingleInstance == null){
			mSingleInstance = new SimpleExpansionHelper(activity);
		}
		
		return mSingleInstance;
	}
}
