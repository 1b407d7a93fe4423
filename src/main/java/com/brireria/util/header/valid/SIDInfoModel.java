package com.brireria.util.header.valid;

/**
 * SID data: its status (0 is allowed) and its encrypted program key.
 * 
 */
public class SIDInfoModel {

	/**
	 * Zero allows the SID. The chain rejects status 1 with a State message.
	 */
	private int status;
	private String programKey;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getProgramKey() {
		return programKey;
	}

	public void setProgramKey(String programKey) {
		this.programKey = programKey;
	}
}
