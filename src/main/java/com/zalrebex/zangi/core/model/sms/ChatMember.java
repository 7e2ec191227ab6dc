/*
 * Models one group member, built empty, from a number and a role, or from a t_chat_members cursor
 * row. The jid and the display name fall back to the number when unset. Equality and the hash use
 * only the number, so a lookup such as indexOf in a member list matches by number alone, ignoring
 * role, group, email and jid.
 */
package com.zalrebex.zangi.core.model.sms;

import android.database.Cursor;

import com.zalrebex.zangi.core.utils.PhoneUtils;

import java.io.Serializable;

/**
 * A member of a group, one row of t_chat_members. Two members are equal when their numbers are.
 */
public class ChatMember implements Serializable {

    private long id;
    private String number;
    private String memberJid;
    private String memberEmail;
    /**
     * MEMBER is the default, so a member built without a role counts as an ordinary member.
     */
    private MemberRole memberType = MemberRole.MEMBER;
    private Long groupId;
    private String groupUid;
    private long configurationId;
    private String displayName;

    public ChatMember() {
    }

    /**
     * The jid starts as the number; the email, group and ids stay unset until their setters are
     * called.
     */
    public ChatMember(String number, MemberRole memberType) {
        this.number = number;
        this.memberJid = number;
        this.memberType = memberType;
    }

    public ChatMember(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndex("m_id"));
        number = cursor.getString(cursor.getColumnIndex("m_chatjid"));
        memberEmail = cursor.getString(cursor.getColumnIndex("m_chatemail"));
        // cursor.getLong returns a primitive that is boxed here, so groupId is never null after
        // this constructor, and ZangiGroup.addMember keeps the stored id instead of filling in its
        // own.
        groupId = cursor.getLong(cursor.getColumnIndex("m_member_group_id"));
        groupUid = cursor.getString(cursor.getColumnIndex("m_member_chat_uid"));
        int role = cursor.getInt(cursor.getColumnIndex("m_memberrole"));
        // Turns the stored ordinal back into a MemberRole. An ordinal outside 0 to 3, such as 7 or
        // -1, falls back to MEMBER instead of throwing ArrayIndexOutOfBoundsException.
        memberType = role >= 0 && role < MemberRole.values().length ? MemberRole.values()[role] : MemberRole.MEMBER;
        configurationId = cursor.getLong(cursor.getColumnIndex("m_member_configuration_id"));
        // The stored jid may be null, in which case getMemberJid returns the number.
        memberJid = cursor.getString(cursor.getColumnIndex("m_memberjid"));
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * The member's jid; the number when none was stored.
     */
    public String getMemberJid() {
        return memberJid != null ? memberJid : number;
    }

    public void setMemberJid(String memberJid) {
        this.memberJid = memberJid;
    }

    public String getMemberEmail() {
        return memberEmail;
    }

    public void setMemberEmail(String memberEmail) {
        this.memberEmail = memberEmail;
    }

    public MemberRole getMemberType() {
        return memberType;
    }

    public void setMemberType(MemberRole memberType) {
        this.memberType = memberType;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public String getGroupUid() {
        return groupUid;
    }

    public void setGroupUid(String groupUid) {
        this.groupUid = groupUid;
    }

    public long getConfigurationId() {
        return configurationId;
    }

    public void setConfigurationId(long configurationId) {
        this.configurationId = configurationId;
    }

    /**
     * The name set for display, else the number as it is shown.
     */
    public String getDisplayName() {
        return displayName != null ? displayName : PhoneUtils.getDisplayNumber(number);
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ChatMember)) return false;
        String other = ((ChatMember) o).number;
        // Two members whose numbers are both null are equal; a null number never equals a non-null
        // one.
        return number != null ? number.equals(other) : other == null;
    }

    @Override
    public int hashCode() {
        // Kept consistent with equals: a null number hashes to 0, so equal members always share a
        // hash.
        return number != null ? number.hashCode() : 0;
    }
}
