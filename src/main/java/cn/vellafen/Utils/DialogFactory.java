/*
 * Builds unshown dialogs from resource ids: one from a layout and theme style, one progress dialog
 * showing a string resource as its message.
 */
package cn.vellafen.Utils;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

public class DialogFactory {
	public static Dialog createDialog(Context context, int layout,
			int defStyle) {
		final Dialog dialog = new Dialog(context, defStyle);
		dialog.setContentView(layout);
		return dialog;
	}

	public static ProgressDialog createWaitProgressDialog(
			Context context, int id) {
		ProgressDialog dialog = new ProgressDialog(context);
		// An unknown id throws Resources.NotFoundException.
		String label = context.getResources().getString(id);
		dialog.setMessage(label);
		return dialog;
	}

}
