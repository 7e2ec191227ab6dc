/*
 * Models one address-book contact (names, ids, status, version and a list of ZangiNumber entries)
 * that is copied between processes as Jackson JSON through serialize and deserialize, or rebuilt
 * from a Parcel. Display text comes from fallback chains: getName stores the result of
 * getDisplayNameWithoutNumber, or the display number, into the name field; getGroup takes its
 * first letter once; and getCompareName drives compareTo. Because getName writes name, and equals
 * and hashCode both read it, calling getName can change a contact's hash. setExtId pushes the
 * contact's ext id into every current number, so call it after setNumbers when the numbers need
 * that id.
 */
package com.zalrebex.zangi.core.model.contact;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.zalrebex.zangi.core.enums.MediaType;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.MediaEntry;
import com.zalrebex.zangi.ZangiEngine;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ZangiContact implements Serializable,
		Comparable<ZangiContact>, MediaEntry {

	private final static String TAG = ZangiContact.class.getSimpleName();

	/**
	 * Rebuilds a contact through the Parcel constructor; the read order in readFromParcel is the
	 * layout that any writer must follow.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public ZangiContact createFromParcel(Parcel in) {
			return new ZangiContact(in);
		}

		public ZangiContact[] newArray(int size) {
			return new ZangiContact[size];
		}
	};

	private Long contactId;

	private Long extId;

	private Integer status;
	
	/**
	 * Starts at 1 for new contacts; readFromParcel and setVersion overwrite it.
	 */
	private Integer version = 1;
	
	private String displayNumber;

	private String firstName;

	private String lastName;

	/**
	 * Holds the result of getName once that has been called. While it is non-blank it wins in
	 * getDisplayNameWithoutNumber, so later first or last name changes do not show there.
	 */
	private String name = null;
	
	private boolean numberSearch = false;
	
	private boolean dummy = false;
	
	private boolean favorite = false;
	
	@JsonIgnore
	private boolean addGroup = false;
	
	@JsonIgnore
	private String middleName;

	@JsonIgnore
	private String prefix;

	@JsonIgnore
	private String suffix;

	/**
	 * Filled lazily by getGroup and then kept.
	 */
	@JsonIgnore
	private String group;

	private Uri imageUri = null;

	@JsonIgnore
	private String  ppUriSuffix = null;

	/**
	 * Public and returned as is by getNumbers, so callers share and can change this list;
	 * setNumbers replaces the reference without copying.
	 */
	public List<ZangiNumber> numbers = new ArrayList<ZangiNumber>();

	/**
	 * Starts at 0 rather than null, so equals and hashCode see 0 for contacts whose date was never
	 * set.
	 */
	@JsonIgnore
	private Long modifiedDate = 0L;

	// No-op: isZangi() is derived from the numbers.
	@JsonIgnore
	public void setZangi(boolean isZangi) {
	}

	public ZangiContact() {

	}

	public ZangiContact(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * Reads contactId, name, extId, status, version and then the number list, in that fixed order.
	 * readList appends to numbers, which is empty on a fresh instance, and gets a null class
	 * loader.
	 */
	private void readFromParcel(Parcel in) {
		contactId = in.readLong();
		name = in.readString();
		extId = in.readLong();
		status = in.readInt();
		version = in.readInt();
		in.readList(numbers, null);
	}

	/**
	 * Parses with a fresh ObjectMapper; on a read failure the error is logged and null is
	 * returned, so callers must check for null.
	 */
	public static ZangiContact deserialize(String json) {
		final ObjectMapper m = new ObjectMapper();
		try {
			return m.readValue(json, ZangiContact.class);
		} catch (IOException e) {
			String msg = e.getMessage();
			Logger.error(TAG, msg, e);
			return null;
		}
	}

	/**
	 * Compares nine fields: both ids, the first, last and stored names, the modified date,
	 * numbers, status and version. The display number, image, flags and the ignored name parts
	 * take no part.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof ZangiContact))
			return false;

		ZangiContact that = (ZangiContact) o;

		if (extId != null ? !extId.equals(that.extId) : that.extId != null)
			return false;
		if (firstName != null ? !firstName.equals(that.firstName)
				: that.firstName != null)
			return false;
		if (contactId != null ? !contactId.equals(that.contactId)
				: that.contactId != null)
			return false;
		if (lastName != null ? !lastName.equals(that.lastName)
				: that.lastName != null)
			return false;
		if (modifiedDate != null ? !modifiedDate.equals(that.modifiedDate)
				: that.modifiedDate != null)
			return false;
		if (name != null ? !name.equals(that.name) : that.name != null)
			return false;
		if (numbers != null ? !numbers.equals(that.numbers)
				: that.numbers != null)
			return false;
		if (status != null ? !status.equals(that.status) : that.status != null)
			return false;
		if (version != null ? !version.equals(that.version)
				: that.version != null)
			return false;

		return true;
	}

	/**
	 * Preference order: "first last" when both are non-empty, then whichever one is non-empty,
	 * then the first number with a non-blank email (returned as is), and last the display number,
	 * which may be null. Example: first "Ann" with an empty last name gives "Ann".
	 */
	@JsonIgnore
	public String getCompareName() {
		String compareName = null;
		if (firstName != null && !firstName.isEmpty() && lastName != null
				&& !lastName.isEmpty()) {
			compareName = firstName + " " + lastName;
		} else if (firstName != null && !firstName.isEmpty()) {
			compareName = firstName;
		} else if (lastName != null && !lastName.isEmpty()) {
			compareName = lastName;
		} else {
			if (numbers != null && numbers.size()>0) {
				Iterator<ZangiNumber> iterator = numbers.iterator();
				while (iterator.hasNext()) {
					ZangiNumber zangiNumber = iterator.next();
					String email = zangiNumber.getEmail();
					if (email != null && !email.replaceAll(" ", "").isEmpty()) {
						return email;
					}
				}
			}
		}
		compareName = compareName == null ? "" : compareName;
		compareName = compareName.isEmpty() ? getDisplayNumber() : compareName;
		return compareName;
	}

	/**
	 * Unlike getCompareName, only the first number is consulted: its email, else "+" followed by
	 * its full number, then the stored name, then "". The result is therefore never null. Example:
	 * no names and a first number with full number 15550100 and no email gives "+15550100".
	 */
	@JsonIgnore
	public String getDisplayName() {
		String displayName;
		if (firstName == null || firstName.equals("")) {
			displayName = lastName;
		} else {
			displayName = firstName + (lastName == null ? "" : " " + lastName);
		}
		if (displayName == null || displayName.equals("")) {
			if (numbers.size() > 0) {
				ZangiNumber num = numbers.get(0);
				if (num.getEmail() != null) {
					displayName = num.getEmail();
				} else if (num.getFullNumber() != null) {
					displayName = "+" + num.getFullNumber();
				}
			}
		}
		displayName = displayName==null?name:displayName;
		displayName = displayName==null?"":displayName;
		return displayName;
	}
	
	@JsonIgnore
	public String getDisplayNameWithoutNumber() {
		String displayName;
		
		// Blank checks strip only space characters, so "   " counts as empty. A non-blank stored
		// name wins over the current first and last names.
		if (name != null && !name.replaceAll(" ", "").isEmpty()) {
			displayName = name;
			return displayName;
		}
		
		if (firstName != null && !firstName.replaceAll(" ","").isEmpty() && lastName != null && !lastName.replaceAll(" ","").isEmpty()) {
			displayName = firstName + " " + lastName;
			return displayName;
		}
		
		if (firstName != null && !firstName.replaceAll(" ", "").isEmpty()) {
			displayName = firstName;
			return displayName;
		}
		
		if (lastName != null && !lastName.replaceAll(" ", "").isEmpty()) {
			displayName = lastName;
			return displayName;
		}
		
		
		if (numbers != null && numbers.size()>0) {
			Iterator<ZangiNumber> iterator = numbers.iterator();
			while (iterator.hasNext()) {
				ZangiNumber zangiNumber = iterator.next();
				String email = zangiNumber.getEmail();
				if (email != null && !email.replaceAll(" ", "").isEmpty()) {
					return email;
				}
			}
		}
		
		// A null or blank name field is reset to "", so this method never returns null, which
		// getName relies on when it calls isEmpty.
		if (name == null || name.replaceAll(" ", "").isEmpty()) {
			name = "";
		}
		displayName = name;
				
		
		return displayName;
	}

	@JsonIgnore
	public String getDisplayNumber() {
		return displayNumber;
	}

	public Long getExtId() {
		return extId;
	}

	public String getFirstName() {
		return firstName == null ? "" : firstName;
	}

	/**
	 * Computed only while group is null: the upper-cased first character of getName, or "" when
	 * getName yields null or an empty string. This call may also rewrite name through getName.
	 */
	@JsonIgnore
	public String getGroup() {
		if (group == null) {
			group = "";
			String contactName = getName();
			if (contactName != null && contactName.length() > 0) {
				group = contactName.substring(0, 1).toUpperCase();
			}
		}
		return group;
	}

	public Long getId() {
		return this.contactId;
	}

	@JsonIgnore
	public Uri getImageUri() {
		return imageUri;
	}

	public String getLastName() {
		return lastName == null ? "" : lastName;
	}

	@JsonIgnore
	public String getMiddleName() {
		return middleName;
	}

	@JsonIgnore
	public Long getModifiedDate() {
		return this.modifiedDate;
	}

	/**
	 * Stores its result in name, so a contact that once resolved to "Ann Lee" keeps returning "Ann
	 * Lee" after its first name changes. With no text name, the display number is stored instead,
	 * which may be null.
	 */
	@JsonIgnore
	public String getName() {
		this.name = getDisplayNameWithoutNumber();
		if (this.name.isEmpty()) {
			this.name = getDisplayNumber();
		}
		return this.name;
	}

	public List<ZangiNumber> getNumbers() {
		return this.numbers;
	}

	/**
	 * Returns null when the contact has no numbers and a possibly empty list otherwise; the
	 * entries are the same objects held in numbers.
	 */
	@JsonIgnore
	public List<ZangiNumber> getOnlyZangiNumbersList() {
		List<ZangiNumber> zangiNumbersList = null;
		if (numbers != null && !numbers.isEmpty()) {
			zangiNumbersList = new ArrayList<ZangiNumber>(numbers.size());
			for (ZangiNumber number : numbers) {
				if (number.isZangi()) {
					zangiNumbersList.add(number);
				}
			}
		}
		return zangiNumbersList;
	}

	@JsonIgnore
	public String getPpUriSuffix() {
		return this.ppUriSuffix;
	}

	@JsonIgnore
	public String getPrefix() {
		return prefix;
	}

	/**
	 * contactNumber must be non-null because equals is called on it. Returns the raw number of the
	 * first entry whose E.164 form equals either argument, else contactNumber unchanged.
	 */
	public String getRealNumber(String contactNumber, String e164Number) {
		String ret = contactNumber;
		List<ZangiNumber> list = getNumbers();
		for (ZangiNumber iterator : list) {
			if (contactNumber.equals(iterator.getE164Number()) || (iterator.getE164Number() != null && iterator.getE164Number().equals(e164Number))) {
				return iterator.getNumber();
			}
		}
		return ret;
	}

	public Integer getStatus() {
		return status;
	}

	@JsonIgnore
	public String getSuffix() {
		return suffix;
	}

	@Override
	@JsonIgnore
	public MediaType getType() {
		return MediaType.ZANGI_CONTACT;
	}

	public int getVersion() {
		return version;
	}

	/**
	 * Combines the same nine fields that equals compares, using the usual multiply-by-31 chain, so
	 * the two stay consistent.
	 */
	@Override
	public int hashCode() {
		int result = contactId != null ? contactId.hashCode() : 0;
		result = 31 * result + (extId != null ? extId.hashCode() : 0);
		result = 31 * result + (name != null ? name.hashCode() : 0);
		result = 31 * result + (firstName != null ? firstName.hashCode() : 0);
		result = 31 * result + (lastName != null ? lastName.hashCode() : 0);
		result = 31 * result + (status != null ? status.hashCode() : 0);
		result = 31 * result + (version != null ? version.hashCode() : 0);
		result = 31 * result
				+ (modifiedDate != null ? modifiedDate.hashCode() : 0);
		result = 31 * result + (numbers != null ? numbers.hashCode() : 0);
		return result;
	}

	@JsonIgnore
	public boolean isAddGroup() {
		return addGroup;
	}

	/**
	 * Stops at the first number that is not a favorite; an empty list gives false.
	 */
	@JsonIgnore
	public boolean isAnyNotFavoriteNumber() {
		boolean ret = false;
		Iterator<ZangiNumber> iterator = this.numbers.iterator();
		while (iterator.hasNext()) {
			ZangiNumber number = iterator.next();
			if (!number.isFavorite()) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	@JsonIgnore
	public boolean isDummy() {
		return dummy;
	}

	@JsonIgnore
	public boolean isFavorite() {
		return favorite;
	}

	@JsonIgnore
	public boolean isMe() {
		// The registered user's own number, as stored in the configuration.
		String phoneNumber = ZangiEngine.getInstance().getConfigurationService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null);
		boolean ret = false;
		// With exactly one number, its full number is searched for the stored identity. Any
		// exception there, such as a null full number or a missing identity, falls back to the
		// first entry's raw number, and a second failure leaves false. With several numbers, null
		// full numbers are skipped and the first match returns true. No numbers gives false.
		try {
			if(getNumbers().size() == 1) {
				ret = getNumbers().get(0).getFullNumber().contains(phoneNumber);
			} else if(getNumbers().size() > 1) {
				for(int i = 0; i<getNumbers().size(); i++) {
					if(getNumbers().get(i).getFullNumber()!=null) {
						if(getNumbers().get(i).getFullNumber().contains(phoneNumber)) {
							return true;
						}
					}
				}
			}
		} catch (Exception e) {					
			try {
				ret = getNumbers().get(0).getNumber().contains(phoneNumber);
			} catch (Exception ex) {
			}
		}
		return ret;
	}

	@JsonIgnore
	public boolean isNumberExist(String phoneNumber) {
		boolean ret = false;
		if (phoneNumber == null)
			return ret;
		if (numbers == null || numbers.size() == 0)
			return ret;
		Iterator<ZangiNumber> iterator = numbers.iterator();
		while (iterator.hasNext()) {
			ZangiNumber number = iterator.next();
			if (number != null) {
				String enteredNumber = phoneNumber;
				String numberStr = number.getNumber() != null ? number.getNumber().replaceAll(" ", "")
						: "";
				String e164NumberStr = number.getE164Number() != null ? number
						.getE164Number().replaceAll(" ", "") : "e164NumberStr";

				// The input loses spaces and hyphens, stored raw numbers lose spaces and hyphens,
				// and E.164 values lose only spaces. Example: "+1 555-0100" matches a stored "+1
				// 555 0100" because both become "+15550100".
				if (enteredNumber.replaceAll(" ", "").replaceAll("-", "")
						.equals(numberStr.replaceAll("-", ""))) {
					ret = true;
					break;
				} else if (enteredNumber.replaceAll(" ", "").replaceAll("-", "")
						.equals(e164NumberStr)) {
					ret = true;
					break;
				}
			}
		}
		return ret;
	}

	@JsonIgnore
	public boolean isNumberSearch() {
		return numberSearch;
	}

	/**
	 * True if any number reports isZangi; a null or empty list gives false.
	 */
	@JsonIgnore
	public boolean isZangi() {
		if (numbers == null)
			return false;
		Iterator<ZangiNumber> iterator = numbers.iterator();
		while (iterator.hasNext()) {
			ZangiNumber number = iterator.next();
			if (number.isZangi()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Members marked JsonIgnore are left out; on failure the error is logged and null is returned.
	 */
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

	@JsonIgnore
	public void setAddGroup(boolean addGroup) {
		this.addGroup = addGroup;
	}

	@JsonIgnore
	public void setDisplayNumber(String displayNumber) {
		this.displayNumber = displayNumber;
	}

	@JsonIgnore
	public void setDummy(boolean dummy) {
		this.dummy = dummy;
	}

	/**
	 * A non-null extId is copied into every current number before it is stored, and null leaves
	 * the numbers untouched. Numbers set later through setNumbers do not receive it.
	 */
	public void setExtId(Long extId) {
		if (numbers != null) {
			if (extId != null) {
				for (ZangiNumber number : numbers) {
					number.setContactExtId(extId);
				}
			}
		}
		this.extId = extId;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	@JsonIgnore
	public void setGroup(String groupName) {
		this.group = groupName;
	}

	public void setId(Long id) {
		this.contactId = id;
	}

	@JsonIgnore
	public void setImageUri(Uri imageUri) {
		this.imageUri = imageUri;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	@JsonIgnore
	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}

	@JsonIgnore
	public void setModifiedDate(Long modifiedDate) {
		this.modifiedDate = modifiedDate;
	}

	@JsonIgnore
	public void setName(String name) {
		this.name = name;
		// If group is still null, getGroup runs getName, so a blank name passed here is at once
		// replaced by the name derived from first name, last name or email.
		getGroup();
	}

	@JsonIgnore
	public void setNumberSearch(boolean numberSearch) {
		this.numberSearch = numberSearch;
	}

	public void setNumbers(List<ZangiNumber> numbers) {
		this.numbers = numbers;
	}

	@JsonIgnore
	public void setPpUriSuffix(String ppUriSuffix) {
		this.ppUriSuffix = ppUriSuffix;
	}

	@JsonIgnore
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	@JsonIgnore
	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	/**
	 * Requires a non-null extId on this contact. An equal extId gives 0. Otherwise the compare
	 * names are compared ignoring case. On a tie, the result is 0 only if one of another's numbers
	 * exists here, or if both number lists are empty; otherwise the extIds decide the order.
	 */
	@Override
	public int compareTo(ZangiContact another) {
		int ret = 0;
		if (!this.extId.equals(another.extId)) {
			// A null compare name on either side counts as a tie, which moves the decision to the
			// number check.
			ret = (getCompareName()!=null && another.getCompareName()!=null)?getCompareName().compareToIgnoreCase(another.getCompareName()):0;
			if (ret == 0) {
				boolean contains = false;

				if (another.getNumbers() == null || another.getNumbers().isEmpty()) {
					// Both lists empty gives 0. If the other list is null, the extIds decide even
					// when this list is empty.
					if (this.numbers.isEmpty() && another.getNumbers() != null && another.getNumbers().isEmpty()) {
						ret = 0;
						return ret;
					}
					ret = this.extId.compareTo(another.extId);
				} else {
					// Stops at the first of another's numbers found here by its E.164 or raw form.
					// Each miss sets the extId order, so that order is the result unless some
					// number matches.
					for (ZangiNumber number : another.getNumbers()) {
						contains = isNumberExist(number.getE164Number()) || isNumberExist(number.getNumber());
						if (contains) {
							ret = 0;
							break;
						} else {
							ret = this.extId.compareTo(another.extId);
						}
					}
				}

			}
		} else {
			ret = 0;
		}
		return ret;
	}

}
