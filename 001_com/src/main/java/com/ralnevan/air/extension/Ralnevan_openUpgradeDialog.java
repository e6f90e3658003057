/*
 * Opens the upgrade dialog for a target user grade read from the AIR arguments, and dispatches the
 * caller's id string when the dialog is dismissed. Parse or launch failures go to
 * Dispatcher.exception.
 */
package com.ralnevan.air.extension;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.ralnevan.android.Ralnevan;

public class Ralnevan_openUpgradeDialog implements FREFunction {

	@Override
	public FREObject call(final FREContext context, FREObject[] args) {
		try {
			// Arguments are read in a fixed order: the grade first, then the dismiss id.
			final ArgsParser parser = new ArgsParser(args);
			Ralnevan.TargetUserGrade targetUserGrade = parser.nextTargetUserGrade();
			final String onDismissId = parser.nextString();
			parser.finish();
			Ralnevan.OnUpgradeDialogComplete callback = new Ralnevan.OnUpgradeDialogComplete() {
				@Override
				public void onDismiss() {
					Dispatcher.dispatch(context, onDismissId);
				}
			};
			Ralnevan.openUpgradeDialog(targetUserGrade, callback);
		} catch (Exception e) {
            Dispatcher.exception(context, e);
        }
		return null;
	}
}
