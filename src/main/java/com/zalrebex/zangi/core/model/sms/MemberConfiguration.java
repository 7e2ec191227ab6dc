/*
 * Holds a group's permission settings: whether all members are admins, and who may add members,
 * rename the group or change its photo. A new instance starts with every member an admin and those
 * three actions limited to admins. The cursor constructor replaces each default with the stored
 * int through the enums' companion valueOf, where only the exact ordinal of ALL_ADMIN or
 * ALL_MEMBERS (1) selects that value.
 */
package com.zalrebex.zangi.core.model.sms;

import android.database.Cursor;

import java.io.Serializable;

/**
 * The member settings of a group, one row of t_member_configuration keyed by the group jid.
 */
public class MemberConfiguration implements Serializable {

    private long id;
    /**
     * With ALL_ADMIN, ZangiGroup.getDefaultMemberRole gives newly added members the ADMIN role; a
     * group with no configuration at all gets the same result.
     */
    private AdminState adminState = AdminState.ALL_ADMIN;
    private MemberConfigeState addMember = MemberConfigeState.ONLY_ADMINS;
    private MemberConfigeState editName = MemberConfigeState.ONLY_ADMINS;
    private MemberConfigeState editPhoto = MemberConfigeState.ONLY_ADMINS;
    private String conversationId;
    private String memberId;

    public MemberConfiguration() {
    }

    public MemberConfiguration(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndex("t_m_c_id"));
        // A stored 1 gives ALL_MEMBERS; 0, 2 or any other number gives ONLY_ADMINS, so an
        // unexpected value falls back to the stricter setting.
        addMember = MemberConfigeState.Companion.valueOf(cursor.getInt(cursor.getColumnIndex("t_m_c_add_member")));
        // A stored 1 gives ALL_ADMIN; any other value, such as 0 or 5, gives NONE.
        adminState = AdminState.Companion.valueOf(cursor.getInt(cursor.getColumnIndex("t_m_c_admin_state")));
        editName = MemberConfigeState.Companion.valueOf(cursor.getInt(cursor.getColumnIndex("t_m_c_edit_name")));
        editPhoto = MemberConfigeState.Companion.valueOf(cursor.getInt(cursor.getColumnIndex("t_m_c_edit_photo")));
        // ZangiGroup fetches this configuration with its filedUid, so this column must hold the
        // group's uid for that lookup to find the row.
        conversationId = cursor.getString(cursor.getColumnIndex("t_m_c_group_id"));
        memberId = cursor.getString(cursor.getColumnIndex("t_m_c_member_id"));
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public AdminState getAdminState() {
        return adminState;
    }

    public void setAdminState(AdminState adminState) {
        this.adminState = adminState;
    }

    public MemberConfigeState getAddMember() {
        return addMember;
    }

    public void setAddMember(MemberConfigeState addMember) {
        this.addMember = addMember;
    }

    public MemberConfigeState getEditName() {
        return editName;
    }

    public void setEditName(MemberConfigeState editName) {
        this.editName = editName;
    }

    public MemberConfigeState getEditPhoto() {
        return editPhoto;
    }

    public void setEditPhoto(MemberConfigeState editPhoto) {
        this.editPhoto = editPhoto;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }
}
