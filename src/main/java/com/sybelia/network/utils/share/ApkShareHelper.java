/*
 * Copies the installed apk of the running app to a fixed file in a folder on external storage,
 * then offers that file to other apps through a send chooser. sharePowerWifiByFile calls
 * backupPowerWifi first but ignores the path it returns. It then checks whether a file exists at
 * the same path, so sharing depends only on a file being present there. Both methods build the
 * directory and file name separately, so a change to the path must be made in both.
 */
package com.sybelia.network.utils.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.sybelia.network.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Utility class for backing up the app's apk and sharing it through a send intent.
 */
public final class ApkShareHelper {

	public static void sharePowerWifiByFile(Context context) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		String backupDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "fastApps" + File.separator;
		String backFilePath = backupDir +"FastNetwork.apk";

		backupPowerWifi(context);

		File backFile = new File(backFilePath);
		// A missing file skips straight to the failure toast, for example when storage is
		// unmounted or a failed copy deleted it.
		if(backFile.exists()) {
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(backFile));
			intent.setType("*/*");
			// If no activity can be started, the exception is swallowed and control falls through
			// to the same toast.
			try {
				context.startActivity(Intent.createChooser(intent, "Share"));
				return;
			} catch (Exception e) {
			}
		}
		Toast.makeText(context, R.string.failed_backup, Toast.LENGTH_LONG).show();
	}

	/**
	 * Copies the installed apk to external storage.
	 *
	 * @param context
	 * @return the backup file path, or an empty string on failure
	 */
	public static String backupPowerWifi(Context context) {
		// Without mounted external storage no copy is attempted.
		if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
			return "";
		}

		String packageName=context.getPackageName();
		String backupDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "fastApps" + File.separator;
		String backFilePath = backupDir +"FastNetwork.apk";
		String sourceDir;
		try {
			// sourceDir is the path of the installed apk, which is the file copied below.
			sourceDir = context.getPackageManager().getApplicationInfo(packageName, 0).sourceDir;
			if(sourceDir==null)
				return backFilePath;
		}catch(Exception e){
			e.printStackTrace();
			return "";
		}

		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		try {
			File sourceFile = new File(sourceDir);
			File backupDirFile = new File(backupDir);
			// A failure to create the directories shows up as an exception when the file is
			// created below, and the Exception branch handles it.
			if(!backupDirFile.exists()){
				backupDirFile.mkdirs();
			}

			File backupFile = new File(backFilePath);

			// replace any existing backup
			if(!backupFile.exists())
				backupFile.createNewFile();
			else{
				backupFile.delete();
				backupFile.createNewFile();
			}
			in = new BufferedInputStream(new FileInputStream(sourceFile));
			out = new BufferedOutputStream(new FileOutputStream(backupFile));
			int len;
			// Copies in 128 KiB chunks until read reports end of stream with -1.
			byte[] b = new byte[128*1024];
			while((len = (in.read(b))) > 0) {
				out.write(b,0,len);
			}
			out.flush();
		}catch(Exception e){
			new File(backFilePath).delete();
			try {
				if(in != null)
					in.close();
				if(out != null)
					out.close();
				// After a failed copy the partial backup is removed, the streams are closed and
				// the empty-string failure value is returned.
				return "";
			}catch(Exception closeError){
				return "";
			}
		}catch(Throwable e){
			try {
				if(in != null)
					in.close();
				if(out != null)
					out.close();
			}catch(Exception closeError){
				return "";
			}
			throw e;
		}

		// A close failure here makes the result the empty string even though the copy was fully
		// written.
		try {
			in.close();
			out.close();
		}catch(Exception e){
			return "";
		}
		return backFilePath;
	}


}
