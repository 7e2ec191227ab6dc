/*
 * A ZangiNumber kept as a favorite entry, with its own contact ext id and an optional contact
 * name, ordered by that name.
 */
package com.zalrebex.zangi.core.model.contact;

import android.text.TextUtils;

public class ZangiFavoriteNumber extends ZangiNumber {
	private long contactExtId2;
	private String contactName;
	
	public ZangiFavoriteNumber() {
		
	}
	
	/**
	 * Both ext id accessors are overridden to use contactExtId2, so ZangiContact.setExtId on a
	 * favorite number writes here.
	 */
	@Override
	public long getContactExtId() {
		return contactExtId2;
	}
	
	/**
	 * TextUtils.isEmpty treats null and "" alike, and the result is never null.
	 */
	public String getContactName() {
		if (!TextUtils.isEmpty(contactName)) {
			return contactName;
		} else if (!TextUtils.isEmpty(getName())) {
			return getName();
		} else if (!TextUtils.isEmpty(getEmail())) {
			return getEmail();
		} else if (!TextUtils.isEmpty(getNumber())) {
			return getNumber();
		}
		
		return "";
	}
	
	@Override
	public void setContactExtId(long numberExtId) {
		this.contactExtId2 = numberExtId;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	/**
	 * An argument that is not a ZangiFavoriteNumber throws ClassCastException at the cast, and
	 * null gives 1. Equal ids, or the same E.164 number under the same contact ext id, give 0.
	 * Otherwise names compare ignoring case, and a name tie gives 1, so two distinct favorites
	 * with the same name both stay in a sorted set.
	 */
	@Override
	public int compareTo(ZangiNumber another) {
		int ret = 0;
		ZangiFavoriteNumber favNum = (ZangiFavoriteNumber)another;
		if (favNum == null) {
			ret = 1;
			return ret;
		}
		if (getId() == favNum.getId() || (TextUtils.equals(getE164Number(), favNum.getE164Number()) && getContactExtId() == favNum.getContactExtId())) {
			return 0;
		}
		
		ret = getContactName().compareToIgnoreCase(favNum.getContactName());
		if (ret == 0) {
			ret = 1;
		}
		return ret;
	}
}
