/*
 * Retargets the intent this activity was started with at the main activity held by
 * ActivityStateManager, or at the package's launch activity when none is held, then logs it,
 * starts it and closes itself.
 */
package jp.obtarel.ralnevan.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralnevan.android.ActivityStateManager;
import com.ralnevan.android.utils.Logger;

public class RalnevanActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String TAG = "RalnevanActivity";
		
		// Forward the incoming intent to the running main activity, or to the launcher activity if none is known
		Activity mainActivity = ActivityStateManager.hasInstance() ? ActivityStateManager.getInstance().getMainActivity() : null;
		// Copying the intent leaves this activity's own intent unchanged while the copy is
		// retargeted.
		Intent intent = new Intent(getIntent());
		
		if (mainActivity == null){
			intent.setComponent(this.getPackageManager().getLaunchIntentForPackage(this.getPackageName()).getComponent());
		}else{
			intent.setClassName(mainActivity.getPackageName(),
					mainActivity.getClass().getName());
		}
		
		Logger.log(TAG, "Invoking intent=" + intent.toString());
		Logger.log(TAG, "Intent data=" + intent.getDataString());
		Logger.log(TAG, "Intent extras=" + intent.getExtras());
		
		if (intent.getExtras() != null) {
			for (String key : intent.getExtras().keySet()) {
				Logger.log(TAG, key + ":" + intent.getExtras().get(key));
			}
		}

		if (mainActivity != null){
			// Lets the main activity's later getIntent calls return the forwarded intent.
			mainActivity.setIntent(intent);
		}
		
		startActivity(intent);
		// Finishing at once keeps this pass-through activity off the back stack.
		finish();
	}
}
