/*
 * Called from the page's JavaScript, it ends the apply activity in one of two ways. On failure it
 * uses the activity's failure path. On success it sets RESULT_OK with a "RESULT_ACTION" intent
 * carrying a true success extra.
 */
package com.cylara.mobiaudit.opportunities;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;

/**
 * The MobiAuditApply bridge: the apply page reports its outcome, which goes back to the caller.
 */
public class ApplyActivityJSStuff {

	private final ApplyActivity activity;

	public ApplyActivityJSStuff(ApplyActivity activity) {
		this.activity = activity;
	}

	@JavascriptInterface
	public void applyFinished(boolean success) {
		if (!success) {
			activity.finishWithFailure();
			return;
		}
		Intent res = new Intent("RESULT_ACTION");
		res.putExtra("EXTRAKEY_SUCCESS", true);
		activity.setResult(Activity.RESULT_OK, res);
		activity.finish();
	}
}
