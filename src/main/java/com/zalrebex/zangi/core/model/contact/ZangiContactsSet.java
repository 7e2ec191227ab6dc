/*
 * Bundles a list of contacts with a sync timestamp so the pair can travel as Jackson JSON or
 * across a Parcel. writeToParcel writes the timestamp and then a copy of the list, and
 * readFromParcel reads them back in that same order, so a change to one side must be mirrored in
 * the other.
 */
package com.zalrebex.zangi.core.model.contact;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrebex.zangi.core.utils.Logger;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ZangiContactsSet implements Parcelable {
	private static final String TAG = ZangiContactsSet.class.getSimpleName();

	List<ZangiContact> contacts;
	long syncTyme;

	public ZangiContactsSet() {

	}

	public ZangiContactsSet(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * readList fills a temporary list using a null class loader; copying it into contacts gives
	 * the set its own ArrayList.
	 */
	private void readFromParcel(Parcel in) {
		syncTyme = in.readLong();
		List<ZangiContact> contactsTmp = new ArrayList<ZangiContact>();
		in.readList(contactsTmp, null);
		contacts = new ArrayList<ZangiContact>(contactsTmp);
	}

	/**
	 * Returns null after logging when the JSON cannot be read.
	 */
	public static ZangiContactsSet deserialize(String json) {
		final ObjectMapper m = new ObjectMapper();
		try {
			return m.readValue(json, ZangiContactsSet.class);
		} catch (IOException e) {
			String msg = e.getMessage();
			Logger.error(TAG, msg, e);
			return null;
		}
	}

	public List<ZangiContact> getContacts() {
		return contacts;
	}

	public long getSyncTyme() {
		return syncTyme;
	}

	public String serialize() {
		final ObjectMapper m = new ObjectMapper();
		try {
			return m.writeValueAsString(this);
		} catch (IOException e) {
			String msg = e.getMessage();
			Logger.error(TAG, msg, e);
			return null;
		}
	}

	public void setContacts(List<ZangiContact> contacts) {
		this.contacts = contacts;
	}

	public void setSyncTyme(long syncTyme) {
		this.syncTyme = syncTyme;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(syncTyme);
		// contacts must be non-null here, since the ArrayList copy constructor dereferences it;
		// each contact goes through Parcel's generic value writer.
		dest.writeList(new ArrayList<ZangiContact>(contacts));
	}

	/**
	 * Android uses this to rebuild sets through the Parcel constructor.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public ZangiContactsSet createFromParcel(Parcel in) {
			return new ZangiContactsSet(in);
		}

		public ZangiContactsSet[] newArray(int size) {
			return new ZangiContactsSet[size];
		}
	};

}
