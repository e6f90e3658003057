/*
 * Opens the platform's web pages for a profile, the bank, the portal and the friend picker, and
 * builds coin balance buttons. Pages are opened through Platform by key. If Platform throws
 * SDKException, a non-null callback is dismissed at once. The friend picker listens to the web
 * dialog controller for picked and invited events and stops listening when its document is
 * dismissed. Balance buttons are registered with JpBalanceManager, whose balance they draw.
 */
package com.ralnevan.android.jp.bridge.social;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.ralnevan.android.ActivityStateManager;
import com.ralnevan.android.Platform;
import com.ralnevan.android.WebDialogController;
import com.ralnevan.android.jp.JPWebDialogController;
import com.ralnevan.android.jp.JpBalanceManager;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.BalanceButton;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Service UI: profile, bank and portal pages open in the dashboard; the friend picker opens in a
 * web dialog whose "users_picked"/"users_invited" commands (fragment parameter "ids", comma
 * separated) are reported to the callback.
 */
public final class ServiceBridge {
	private static final String TAG = "JPService";

	/**
	 * userId is appended to the key as is, e.g. "42" opens key "profile/42".
	 */
	public static void openUserProfile(String userId, Service.OnDialogComplete callback) {
		showPage("profile/" + userId, callback);
	}

	/**
	 * If the web dialog controller is not available, the callback only gets onDismiss, with no
	 * picked or invited report. Otherwise the listener is added before the document opens and
	 * removed in onDismiss, so it does not keep receiving events from later dialogs.
	 */
	public static void openFriendPicker(int maxFriendsToSelect, final Service.OnFriendPickerComplete callback) {
		final JPWebDialogController controller;
		try {
			controller = (JPWebDialogController) WebDialogController.getInstance();
		} catch (SDKException e) {
			Logger.warn(TAG, "cannot open the friend picker", e);
			callback.onDismiss();
			return;
		}
		final WebDialogController.WebDialogListener listener = new WebDialogController.WebDialogListener() {
			@Override
			public void onDialogResult(String eventName, HashMap<String, String> data) {
				// Any other event name is ignored. The ids come from the "ids" data entry via
				// idsOf.
				if ("users_picked".equals(eventName)) {
					callback.onPicked(idsOf(data));
				} else if ("users_invited".equals(eventName)) {
					callback.onInviteSent(idsOf(data));
				}
			}

			@Override
			public void onPageError() {
				// A page error: the picker stays open for the user to close.
				Logger.warn(TAG, "friend picker reported an error");
			}

			@Override
			public void onPageFinished(String message) {
				Logger.debug(TAG, "friend picker loaded " + message);
			}
		};
		controller.addListener(listener);
		com.ralnevan.android.social.kr.Service.showDocument("/_friend_picker?max=" + maxFriendsToSelect, true,
				new com.ralnevan.android.social.kr.Service.OnDialogComplete() {
					@Override
					public void onDismiss() {
						controller.removeListener(listener);
						callback.onDismiss();
					}
				});
	}

	/** callback may be null. */
	public static void showBankUi(Service.OnDialogComplete callback) {
		showPage("bank", callback);
	}

	/** Positioned and sized by rect. */
	public static BalanceButton getBalanceButton(Rect rect) {
		CoinBalanceButton button = new CoinBalanceButton(ActivityStateManager.getInstance().getMainActivity(),
				rect.width(), rect.height());
		button.initialize(rect);
		JpBalanceManager.getInstance().addBalanceButton(button);
		return button;
	}

	/** Sized; the caller places it with initialize(x, y). */
	public static BalanceButton getBalanceButton(int width, int height) {
		CoinBalanceButton button = new CoinBalanceButton(ActivityStateManager.getInstance().getMainActivity(),
				width, height);
		JpBalanceManager.getInstance().addBalanceButton(button);
		return button;
	}

	/** Opens the portal's top page in the dashboard. */
	public static void launchPortalApp(Service.OnDialogComplete callback) {
		try {
			Platform.getInstance().showDialog(callback);
		} catch (SDKException e) {
			Logger.warn(TAG, "cannot open the portal", e);
			if (callback != null) {
				callback.onDismiss();
			}
		}
	}

	/**
	 * A failure to reach Platform ends in onDismiss, which is skipped when callback is null, as
	 * showBankUi allows.
	 */
	private static void showPage(String key, Service.OnDialogComplete callback) {
		try {
			Platform.getInstance().showDialogForKey(key, callback);
		} catch (SDKException e) {
			Logger.warn(TAG, "cannot open page " + key, e);
			if (callback != null) {
				callback.onDismiss();
			}
		}
	}

	/**
	 * Splits the comma-separated "ids" entry. Null data, no entry or an empty string give an empty
	 * list. String.split drops trailing empty parts, so "a,b," gives [a, b], while ",a" gives ["",
	 * "a"].
	 */
	private static ArrayList<String> idsOf(HashMap<String, String> data) {
		ArrayList<String> ids = new ArrayList<String>();
		String value = data == null ? null : data.get("ids");
		if (value != null && value.length() > 0) {
			ids.addAll(Arrays.asList(value.split(",")));
		}
		return ids;
	}

	/**
	 * Shows the coin icon and the balance JpBalanceManager last fetched; a tap opens the bank.
	 */
	private static final class CoinBalanceButton extends BalanceButton {
		private int width;
		private int height;

		CoinBalanceButton(Context context, int width, int height) {
			super(context);
			this.width = width;
			this.height = height;
			setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showBankUi(null);
				}
			});
		}

		@Override
		public void initialize(int x, int y) {
			setLayoutParams(new ViewGroup.LayoutParams(width, height));
			setX(x);
			setY(y);
			update();
		}

		/**
		 * Takes the size from rect before laying out, so a button built with one size can be moved
		 * and resized.
		 */
		@Override
		public void initialize(Rect rect) {
			width = rect.width();
			height = rect.height();
			initialize(rect.left, rect.top);
		}

		@Override
		public void update() {
			setImageBitmap(getImage());
		}

		@Override
		public Bitmap getImage() {
			// Each side is at least 1 because Bitmap.createBitmap rejects a zero width or height.
			Bitmap image = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(image);
			// A resource id of 0 means no coin icon, so only the balance text is drawn.
			int iconId = Platform.getCoinResourceId();
			if (iconId != 0) {
				Drawable icon = getContext().getResources().getDrawable(iconId);
				icon.setBounds(0, 0, height, height);
				icon.draw(canvas);
			}
			// Everything scales with height. For height 40 the icon fills 40x40 at the left, and
			// the balance is drawn at text size 24 from x 45 with its baseline at y 30.
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.WHITE);
			paint.setTextSize(height * 0.6f);
			canvas.drawText(Integer.toString(JpBalanceManager.getInstance().getBalance()), height + height / 8f,
					height * 0.75f, paint);
			return image;
		}
	}
}
