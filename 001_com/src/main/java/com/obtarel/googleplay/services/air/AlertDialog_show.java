/*
 * Shows a one-button Android alert on the context's activity and reports its closing as a status
 * event. Argument errors and any other exception become an "exception" event and do not reach the
 * runtime, and the call always returns null.
 */
package com.obtarel.googleplay.services.air;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class AlertDialog_show implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		try {
			// Expects a title, a message and the button label. When the user closes the dialog,
			// by the button or by back, the caller gets AlertDialog.onClose.
			ArgsParser parser = new ArgsParser(args);
			String title = parser.nextString();
			String message = parser.nextString();
			String button = parser.nextString();
			parser.finish();

			AlertDialog dialog = new AlertDialog.Builder(context.getActivity())
					.setTitle(title).setMessage(message)
					.setPositiveButton(button, null).create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface d) {
					// The close event goes to the static extension context, not to the context
					// this call received; if dispose has cleared that field, Dispatcher logs and
					// drops the event.
					Dispatcher.dispatch(DenaFREExtension.context, "AlertDialog.onClose");
				}
			});
			dialog.show();
		} catch (Exception e) {
			Dispatcher.exception(context, e);
		}
		return null;
	}

}
