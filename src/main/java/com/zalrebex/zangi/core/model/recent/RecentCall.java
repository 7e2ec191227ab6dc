/*
 * Serializable record of one call in the recent list, with accessors for each field and no logic
 * of its own.
 */
package com.zalrebex.zangi.core.model.recent;

import com.zalrebex.zangi.core.media.MediaObject;

import java.io.Serializable;

public class RecentCall implements Serializable{

		/**
		 * Stays 0 until setId is called, since no constructor assigns it.
		 */
		private long id;
		private String avatarUrl;
		private String title;
		private String number;
		/**
		 * Null until setType is called.
		 */
		private CallType type;
		private long duration;
		private long timestamp;
		private boolean read;
		private String message;
		/**
		 * comment and note start as empty strings rather than null, so callers can read them
		 * without a null check unless a setter stores null.
		 */
		private String comment="";
		private String note = "";
		/**
		 * -1 stays in place until setSequence stores another value.
		 */
		private long sequence = -1;
		
		/**
		 * Boxed and starting at 0; setSortOrder accepts null, after which getSortOrder returns
		 * null.
		 */
		private Long sortOrder = 0L;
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
		
		public void setTitle(String title) {
			this.title = title;
		}

		public void setDuration(long duration) {
			this.duration = duration;
		}
		
		public void setId(long id) {
			this.id = id;
		}

		public void setTimestamp(long timestamp) {
			this.timestamp = timestamp;
		}
		
		public String getNumber() {
			return number;
		}
		public String getMessage() {
			return message;
		}

		public long getDuration() {
			return duration;
		}

		public long getId() {
			return id;
		}

		
		public String getAvatarUrl() {
			return avatarUrl;
		}
		
		public Long getSortOrder() {
			return sortOrder;
		}

		public long getTimestamp() {
			return timestamp;
		}

		public CallType getType() {
			return type;
		}

		
		public boolean isRead() {
			return read;
		}

		public String getTitle() {
			return title;
		}
		
		public String getComment() {
			return comment;
		}

		public void setNote(String note) {
			this.note = note;
		}
		
		public String getNote() {
			return note;
		}
		
		public void setMessage(String message) {
			this.message = message;
		}

		
		public void setAvatarUrl(String avatarUrl) {
			this.avatarUrl = avatarUrl;
		}
		
		public void setType(CallType type) {
			this.type = type;
		}

		public void setComment(String comment) {
			this.comment = comment;
		}

		public long getSequence() {
			return sequence;
		}

		public void setNumber(String number) {
			this.number = number;
		}
		
		public void applyMedia(MediaObject media) {
		}
		
		public void setSequence(long sequence) {
			this.sequence = sequence;
		}

		
		public void setSortOrder(Long sortOrder) {
			this.sortOrder = sortOrder;
		}
		
		
		public void setRead(boolean read) {
			this.read = read;
		}
		

}
