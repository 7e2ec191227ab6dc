/*
 * Groups the recent calls to one address into a single row, keeping the call list, a running count
 * and a last-message text. addCall grows the list and count together, setCalls replaces the list
 * without touching count, and getLastMessage falls back lazily to the final call's message.
 */
package com.zalrebex.zangi.core.model.recent;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RecentConversation implements Serializable {

	private long date;
	private String name;
	private String title;
	private String address;
	private CallType type;
	/**
	 * Starts empty, and getCalls hands out this same list, so changes made through it are seen
	 * here but do not update count.
	 */
	private List<RecentCall> calls = new ArrayList<RecentCall>();
	private String lastMessage;
	private String avatarUrl;
	private boolean pinned;
	private Long unreadCount = 0L;

	/**
	 * Raised by one only in addCall; setCalls leaves it unchanged, so it can differ from
	 * calls.size().
	 */
	private int count;
	/**
	 * The virtual network the calls went through (the calls' sequence), 0 for none.
	 */
	private long networkId;

	/**
	 * The email of a call to an email account, null for a call to a number.
	 */
	private String displayEmail;

	public String getDisplayEmail() {
		return displayEmail;
	}

	public void setDisplayEmail(String displayEmail) {
		this.displayEmail = displayEmail;
	}

	public long getNetworkId() {
		return networkId;
	}

	public void setNetworkId(long networkId) {
		this.networkId = networkId;
	}

	public void setType(CallType type) {
		this.type = type;
	}

	public long getDate() {
		return date;
	}

	public String getName() {
		return name;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getAddress() {
		return address;
	}

	public String getTitle() {
		return title;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}
	
	public Long getUnreadCount() {
		return unreadCount;
	}
	
	public CallType getType() {
		return type;
	}

	public List<RecentCall> getCalls() {
		return calls;
	}

	public boolean isPinned() {
		return pinned;
	}

	public int getCount() {
		return count;
	}
	
	public void setLastMessage(String lastMessage) {
		this.lastMessage = lastMessage;
	}
	
	public void setAddress(String address) {
		this.address = address;
	}
	
	public String getLastMessage() {
		// An empty message is filled from the last call in the list and stored, so later calls
		// return it directly even after the list changes.
		if (TextUtils.isEmpty(lastMessage)) {
			if (calls != null && !calls.isEmpty()) {
				lastMessage = calls.get(calls.size() -1).getMessage();
			}
		}
		return lastMessage;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void addCall(RecentCall call) {
		calls.add(call);
		count++;
		// Only a call added while lastMessage is empty sets it; once it is set, later calls leave
		// it alone.
		if (TextUtils.isEmpty(lastMessage)) {
			lastMessage = call.getMessage();
		}
	}
	
	public void setCalls(List<RecentCall> calls) {
		this.calls = calls;
		// Fills lastMessage from the final element only when none is set; a null list is accepted
		// and stored as is.
		if (TextUtils.isEmpty(lastMessage) && calls != null && !calls.isEmpty()) {
			lastMessage = calls.get(calls.size() - 1).getMessage();
		}
	}

	public void setUnreadCount(Long unreadCount) {
		this.unreadCount = unreadCount;
	}
	
	public void setPinned(boolean pinned) {
		this.pinned = pinned;
	}

}
