/*
 * Builds and shows simple dialogs: an untitled alert with one button that just dismisses it, from
 * either a string resource id or literal text, and a non-cancelable progress dialog with a custom
 * layout that the caller must dismiss.
 */
package com.cyromex.ct.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.WindowManager;

import com.cyromex.ct.R;

public class DialogUtil {

	public static void alertNoTitle(Context context, int msg) {
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setTitle("").setMessage(msg).setPositiveButton("确定", null).show();
	}

	public static void alertNoTitle(Context context, String msg) {
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setTitle("").setMessage(msg).setPositiveButton("确定", null).show();
	}
	
	public static ProgressDialog showProgess(Context context){
		ProgressDialog pd = new ProgressDialog(context);
		
		try {
			pd.show();
		} catch(WindowManager.BadTokenException e) {
			
		}
		pd.setCancelable(false);
		// Set after show(), since showing creates the dialog's own default content, which would
		// otherwise replace this layout.
		pd.setContentView(R.layout.progressdialog);
		return pd;
	}
}
