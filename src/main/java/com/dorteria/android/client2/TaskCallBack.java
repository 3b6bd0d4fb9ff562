/*
 * Turns HttpUtil's init-data listener events into two abstract callbacks. A parsed answer goes to
 * onSuccess; exhausted retries or a cancel go to onFail, with a reason text.
 */
package com.dorteria.android.client2;

import com.dorteria.android.client2.utils.ApiPtInitDataACK;
import com.dorteria.android.client2.utils.HttpUtil;

/**
 * Init-data listener with one success and one failure callback. Failures retry while a base URL
 * is left; onFail comes once they are exhausted or when the request is skipped.
 */
public abstract class TaskCallBack implements HttpUtil.onInitDataResponseListener {
	public abstract void onSuccess(Object response);

	public abstract void onFail(String reason);

	@Override
	public void onResponse(ApiPtInitDataACK response) {
		onSuccess(response);
	}

	@Override
	public boolean onFailure(int retryCount) {
		// With three base URLs, retryCount 0 and 1 return true, and retryCount 2 calls onFail and
		// returns false.
		if (retryCount < HttpUtil.baseUrls.length - 1) {
			return true;
		}
		onFail("request failed on every base URL");
		return false;
	}

	@Override
	public void onCancel() {
		onFail("request skipped");
	}
}
