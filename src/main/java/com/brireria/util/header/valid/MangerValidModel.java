/*
 * Bean for one manager entry: an sid together with its lists of remote IP strings and package ids,
 * filled and read through plain getters and setters.
 */
package com.brireria.util.header.valid;

import java.util.List;

/**
 * One manager entry of the managervalid configure file.
 * 
 */
public class MangerValidModel {

	private String sid;
	private List<String> remoteIP;
	private List<String> packageId;

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public List<String> getRemoteIP() {
		return remoteIP;
	}

	public void setRemoteIP(List<String> remoteIP) {
		this.remoteIP = remoteIP;
	}

	public List<String> getPackageId() {
		return packageId;
	}

	public void setPackageId(List<String> packageId) {
		this.packageId = packageId;
	}

	/**
	 * Joins the fields with ampersands inside brackets. The lists print in their own toString
	 * form, and null fields print as null.
	 */
	@Override
	public String toString() {
		return "[sid=" + sid + "&remoteIP=" + remoteIP + "&packageId=" + packageId + "]";
	}
}
