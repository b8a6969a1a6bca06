/*
 * Holds a company record read from a token registration answer. supplement fills in a missing id
 * and name from the token's DPS server URL, and supplementUpdateUrl builds an update address from
 * that URL.
 */
package com.raldenor.andmob5.model;

import android.net.Uri;

import com.raldenor.andmob5.util.UtilsYang;

public class Company {
	private long _id = -1;
	private String companyId;
	private String companyName;
	private String companyLogoName;
	private String companyLogoUrl;
	private String companyUpdateUrl;

	public long get_id() {
		return _id;
	}
	public void set_id(long _id) {
		this._id = _id;
	}
	public String getCompanyId() {
		return companyId;
	}
	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}
	public String getCompanyName() {
		return companyName;
	}
	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}
	public String getCompanyLogoName() {
		return companyLogoName;
	}
	public void setCompanyLogoName(String companyLogoName) {
		this.companyLogoName = companyLogoName;
	}
	public String getCompanyLogoUrl() {
		return companyLogoUrl;
	}
	public void setCompanyLogoUrl(String companyLogoUrl) {
		this.companyLogoUrl = companyLogoUrl;
	}
	public String getCompanyUpdateUrl() {
		return companyUpdateUrl;
	}
	public void setCompanyUpdateUrl(String companyUpdateUrl) {
		this.companyUpdateUrl = companyUpdateUrl;
	}

	/**
	 * A missing company id and name are taken from the token's DPS server: its URL and host.
	 */
	public void supplement(Token token) {
		// exists treats both null and "" as missing. The id becomes the whole DPS URL, which is
		// null when the token has none.
		if (!UtilsYang.exists(companyId))
			setCompanyId(token.getDps_url());
		// The name needs a present URL because Uri.parse is not called on null. Only the URL's
		// host is kept, so the name is null when the URL has no host part.
		if (!UtilsYang.exists(companyName) && UtilsYang.exists(token.getDps_url()))
			setCompanyName(Uri.parse(token.getDps_url()).getHost());
	}

	public static String supplementUpdateUrl(String dps_url) {
		// "/update" is appended as is, so a URL ending in '/' yields "//update".
		return dps_url + "/update";
	}
}
