/*
 * Mutable holder of the session's download folder. The copy constructor lets Session keep and hand
 * out separate instances.
 */
package com.dorteria.android.client.session;

public class SessionSettings
{
	private String downloadDir;

	public SessionSettings() {
	}

	public SessionSettings(SessionSettings other) {
		downloadDir = other.downloadDir;
	}

	public String getDownloadDir() {
		return downloadDir;
	}

	public void setDownloadDir(String downloadDir) {
		this.downloadDir = downloadDir;
	}
}
