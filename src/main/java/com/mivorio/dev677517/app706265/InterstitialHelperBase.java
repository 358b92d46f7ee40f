package com.mivorio.dev677517.app706265;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
	static boolean interstitialShown = false;
	static AudioItem currentItem;
	static boolean awaitingCurrentItem;
	static Context appContext;

	private static AudioServiceReceiver receiver;

	boolean enabled = true;

	/**
	 * Registers only once; later calls keep the single static receiver until unregisterReceiver
	 * clears it.
	 */
	static void registerReceiver(Context context) {
		if (receiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev677517.app706265.broadcast.STATE_CHANGED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			receiver = new AudioServiceReceiver();
			context.registerReceiver(receiver, filter);
		}
	}

	static void unregisterReceiver(Context context) {
		if (receiver != null) {
			try {
				context.unregisterReceiver(receiver);
			}
			catch (IllegalArgumentException ex) {
				ex.printStackTrace();
			}
			// Cleared even when unregistering threw, so the next registerReceiver call registers a
			// fresh receiver.
			receiver = null;
		}
	}

	public static class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && "com.mivorio.dev677517.app706265.broadcast.STATE_CHANGED".equals(intent.getAction())) {
				String stateString = intent.getStringExtra("com.mivorio.dev677517.app706265.extra.STATE");
				// valueOf throws on a null or unknown name, so the extra must hold an exact
				// PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					case Paused:
						// Only the first Paused broadcast after awaitingCurrentItem is set
						// captures the item.
						if (awaitingCurrentItem) {
							currentItem = intent.getParcelableExtra("com.mivorio.dev677517.app706265.extra.CURRENT_ITEM");
							awaitingCurrentItem = false;
						}
						break;
				}
			}
		}
	}

	private Runnable pendingAction;

	private void runPendingAction() {
		if (pendingAction != null) {
			pendingAction.run();
			// Cleared after running, so the action runs at most once across show, onClosed and
			// onFinished.
			pendingAction = null;
		}
	}

	protected abstract int getActionTiming();
	protected abstract boolean canShow(Activity activity);

	/**
	 * Replaces any earlier pending action. getActionTiming() picks when it runs: before opening, after
	 * opening, on close or on finish. If open fails, it runs at once.
	 */
	public final boolean show(Activity activity, Runnable onAdComplete) {
		// If we're told to do something after the ad is shown/closed, make
		// sure we store it.
		pendingAction = onAdComplete;

		if (getActionTiming() == ActionTiming.BEFORE_OPEN) {
			runPendingAction();
			AdManager.onInterstitialHandled();
		}

		boolean result = open(activity);

		// If the ad wasn't opened, or the action belongs right after opening, run the onAdComplete action now
		if (!result || getActionTiming() == ActionTiming.AFTER_OPEN) {
			runPendingAction();
			AdManager.onInterstitialHandled();
		}

		return result;
	}

	protected abstract boolean isLoaded();
	protected abstract boolean open(Activity activity);

	protected final void onClosed() {
		if (getActionTiming() == ActionTiming.ON_CLOSE || getActionTiming() == ActionTiming.ON_FINISH) {
			runPendingAction();
		}
		// Reported on every close, whatever the timing, unlike the pending action.
		AdManager.onInterstitialHandled();
	}

	protected void onActivityReady(Activity activity) { }
	
	protected final void onFinished() {
		if (getActionTiming() == ActionTiming.ON_FINISH) {
			runPendingAction();
		}
		AdManager.onInterstitialHandled();
	}
}
