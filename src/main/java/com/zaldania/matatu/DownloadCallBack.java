/*
 * A single-method callback whose implementers receive a no-argument onFinished().
 */
package com.zaldania.matatu;

public interface DownloadCallBack {

	public void onFinished();
}
