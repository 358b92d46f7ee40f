package com.mivorio.dev677517.app706265;

/** When an interstitial runs the action it was shown with (InterstitialHelperBase.getActionTiming()). */
class ActionTiming {
	static final int BEFORE_OPEN = 0;
	static final int AFTER_OPEN = 1;
	static final int ON_CLOSE = 2;
	static final int ON_FINISH = 3;
}
