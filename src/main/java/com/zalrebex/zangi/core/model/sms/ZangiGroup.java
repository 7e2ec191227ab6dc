/*
 * Keeps a group's identity, its set of pending states and its member list in memory, and converts
 * between database rows, server JSON and outgoing JSON. Members are matched by number through
 * ChatMember.equals, so addMember changes a role in place and removeMember marks a member DELETED
 * instead of dropping it. getActualMembers filters those out, and the member queries and JSON
 * builders all go through it. The state set is kept as an int bit mask for storage. The default
 * role of new members depends on the MemberConfiguration loaded in the cursor constructor.
 */
package com.zalrebex.zangi.core.model.sms;

import android.database.Cursor;

import com.zalrebex.zangi.core.dataaccess.dao.MemberConfigurationDao;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.utils.PhoneUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * A group chat: one row of t_group with its members (t_chat_members) and member settings. The
 * states still to be sent to the server are kept as a set, stored in g_state as a bit mask.
 */
public class ZangiGroup implements Serializable {

    /**
     * Each state's ordinal is its bit in g_state, so reordering or inserting constants changes
     * what stored masks mean; the nine states use bits 0 to 8.
     */
    public enum GroupState {
        INFO_NEEDED, GROUP_CREATED, MEMBER_ADDED, MEMBER_REMOVED, NAME_CHANGED, AVATAR_CHANGED,
        AVATAR_CHANGED_FIRST_TIME, LEAVED, DELETED
    }

    /**
     * The database row id; it stays null for a group built from JSON or newly created until
     * setFiledId is called.
     */
    private Long filedId;
    private String filedName;
    private String filedUid;
    private String status;
    private long avatarSize;
    private int type;
    private boolean syncProfile = true;
    /**
     * Final and never handed out directly: getStateSet returns a copy, and the setters clear and
     * refill this same set.
     */
    private final EnumSet<GroupState> stateSet = EnumSet.noneOf(GroupState.class);
    /**
     * This list also holds members marked DELETED; use getActualMembers to leave them out.
     */
    private List<ChatMember> allMembers = new ArrayList<>();
    /**
     * Stays null for groups built from JSON or created locally; getDefaultMemberRole treats null
     * as all-admins.
     */
    private MemberConfiguration configuration;

    public ZangiGroup() {
    }

    /**
     * Reads the t_group columns of the row; the configuration is read by the group jid.
     */
    public ZangiGroup(Cursor cursor) {
        int index = cursor.getColumnIndex("g_group_id");
        // getColumnIndex returns -1 when the row has no such column.
        if (index < 0) {
            // A projection without the t_group columns: only the id is known, from the conversation.
            index = cursor.getColumnIndex("c_group_id");
            // When neither column exists the id stays null and every other field keeps its
            // default.
            filedId = index > -1 ? cursor.getLong(index) : null;
            return;
        }
        filedId = cursor.getLong(index);
        filedName = cursor.getString(cursor.getColumnIndex("g_name"));
        filedUid = cursor.getString(cursor.getColumnIndex("g_uid"));
        // Decodes the mask: for example, g_state 5 (binary 101) gives INFO_NEEDED and
        // MEMBER_ADDED.
        setStateMask(cursor.getInt(cursor.getColumnIndex("g_state")));
        status = cursor.getString(cursor.getColumnIndex("g_status"));
        avatarSize = cursor.getLong(cursor.getColumnIndex("g_avatar"));
        // Any non-zero value counts as true.
        syncProfile = cursor.getInt(cursor.getColumnIndex("g_syncProfile")) != 0;
        type = cursor.getInt(cursor.getColumnIndex("g_type"));
        // Must come after the uid is read, because the lookup is keyed by filedUid.
        configuration = MemberConfigurationDao.INSTANCE.getConfiguration(filedUid);
    }

    /**
     * Builds the group the server describes: owners, admins and members with their roles.
     */
    public ZangiGroup(ZangiGroupChatJson json) {
        filedUid = json.getRoomUid();
        filedName = json.getTitle();
        // Id, status, type and configuration stay unset; syncProfile keeps its default of true.
        avatarSize = json.getAvatarSize();
        // Roles are applied owners first, then admins, then members. Because addMember overwrites
        // the role of a number already present, a number listed both as owner and as member ends
        // up as MEMBER: the last list wins.
        addMembers(json.getOwners(), MemberRole.OWNER);
        addMembers(json.getAdmins(), MemberRole.ADMIN);
        addMembers(json.getMembers(), MemberRole.MEMBER);
    }

    private void addMembers(List<String> numbers, MemberRole role) {
        // A missing list from the server is skipped.
        if (numbers == null) return;
        for (String number : numbers) {
            // The server lists jids; each member is keyed by the number taken from its jid, and
            // that number also becomes its jid.
            ChatMember member = new ChatMember(PhoneUtils.getNumberFromJid(number), role);
            member.setGroupUid(filedUid);
            addMember(member);
        }
    }

    /**
     * A new group with a fresh "gid" uid, the current user as owner and the given numbers as
     * members.
     */
    public void createGroupChat(List<ZangiNumber> numbers, String name, String email) {
        // A random UUID without its four hyphens gives 32 hex characters, so the uid is 35
        // characters including the "gid" prefix.
        filedUid = "gid" + UUID.randomUUID().toString().replace("-", "");
        filedName = name;
        // filedId may still be null at this point, in which case addMember leaves each member's
        // groupId null.
        ChatMember owner = new ChatMember(PhoneUtils.getCurrentUserNumber(), MemberRole.OWNER);
        owner.setGroupUid(filedUid);
        addMember(owner);
        if (numbers != null) {
            for (ZangiNumber number : numbers) {
                // New members get the default role, which is ADMIN while configuration is null.
                ChatMember member = new ChatMember(number.getFullNumber(), getDefaultMemberRole());
                member.setMemberEmail(number.getEmail());
                member.setGroupUid(filedUid);
                addMember(member);
            }
        }
    }

    public static ZangiGroupChatJson toJsonObj(ZangiGroup group) {
        ZangiGroupChatJson json = new ZangiGroupChatJson();
        json.setRoomUid(group.getFiledUid());
        json.setTitle(group.getFiledName());
        // Puts every remaining number, owners and admins included, into the members list with no
        // roles.
        for (ChatMember member : group.getActualMembers()) {
            json.getMembers().add(member.getNumber());
        }
        return json;
    }

    /**
     * Group info plus the avatar size, used when the group is first created.
     */
    public static SendCreateGroupJson toJsonObjForCreateGroup(ZangiGroup group) {
        SendCreateGroupJson json = toGroupInfoJsonObj(group);
        json.setAvatarSize(group.getAvatarSize());
        return json;
    }

    public static SendCreateGroupJson toGroupInfoJsonObj(ZangiGroup group) {
        SendCreateGroupJson json = new SendCreateGroupJson();
        json.setRoomUid(group.getFiledUid());
        json.setTitle(group.getFiledName());
        // Owners go into neither list, only ADMIN and MEMBER; removed members are already filtered
        // out.
        for (ChatMember member : group.getActualMembers()) {
            if (member.getMemberType() == MemberRole.ADMIN) {
                json.getAdmins().add(member.getNumber());
            } else if (member.getMemberType() == MemberRole.MEMBER) {
                json.getMembers().add(member.getNumber());
            }
        }
        return json;
    }

    public Long getFiledId() {
        return filedId;
    }

    public void setFiledId(Long filedId) {
        this.filedId = filedId;
    }

    public String getFiledName() {
        return filedName;
    }

    public void setFiledName(String filedName) {
        this.filedName = filedName;
    }

    public String getFiledUid() {
        return filedUid;
    }

    public void setFiledUid(String filedUid) {
        this.filedUid = filedUid;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getAvatarSize() {
        return avatarSize;
    }

    public void setAvatarSize(long avatarSize) {
        this.avatarSize = avatarSize;
    }

    /**
     * A positive size means an avatar exists; removeAvatar sets the size to zero.
     */
    public boolean isAvatarExist() {
        return avatarSize > 0;
    }

    public void removeAvatar() {
        avatarSize = 0;
    }

    public boolean isSyncProfile() {
        return syncProfile;
    }

    public void setSyncProfile(boolean syncProfile) {
        this.syncProfile = syncProfile;
    }

    public MemberConfiguration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(MemberConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * Members join as admins while every member is an admin, else as plain members.
     */
    public MemberRole getDefaultMemberRole() {
        return configuration == null || configuration.getAdminState() == AdminState.ALL_ADMIN ? MemberRole.ADMIN : MemberRole.MEMBER;
    }

    public Set<GroupState> getStateSet() {
        // EnumSet.copyOf accepts an empty EnumSet, so this works with no states set, and callers
        // cannot change the group's set through the copy.
        return EnumSet.copyOf(stateSet);
    }

    /**
     * Replaces the whole set with the given states; clearing first drops any state that is not
     * passed in.
     */
    public void setStateInt(Set<GroupState> states) {
        stateSet.clear();
        stateSet.addAll(states);
    }

    /**
     * The state set as the bit mask stored in g_state, one bit per state ordinal.
     */
    public int getStateMask() {
        int mask = 0;
        for (GroupState state : stateSet) {
            // For example, GROUP_CREATED (ordinal 1) and NAME_CHANGED (ordinal 4) give 2 | 16 =
            // 18.
            mask |= 1 << state.ordinal();
        }
        return mask;
    }

    public void setStateMask(int mask) {
        stateSet.clear();
        // Only known ordinals are checked, so bits above 8 are ignored: a mask of 512 gives an
        // empty set.
        for (GroupState state : GroupState.values()) {
            if ((mask & (1 << state.ordinal())) != 0) {
                stateSet.add(state);
            }
        }
    }

    public void addToStateSet(GroupState state) {
        stateSet.add(state);
    }

    public void removeFromStateSet(GroupState state) {
        stateSet.remove(state);
    }

    public void addChangeGroupAvatarState() {
        stateSet.add(GroupState.AVATAR_CHANGED);
    }

    public void removeChangeGroupAvatarState() {
        // Both avatar states are cleared, although addChangeGroupAvatarState adds only
        // AVATAR_CHANGED.
        stateSet.remove(GroupState.AVATAR_CHANGED);
        stateSet.remove(GroupState.AVATAR_CHANGED_FIRST_TIME);
    }

    public boolean isDeleted() {
        return stateSet.contains(GroupState.DELETED);
    }

    public boolean isKicked() {
        // A group counts as kicked once it has been left or deleted.
        return stateSet.contains(GroupState.LEAVED) || stateSet.contains(GroupState.DELETED);
    }

    public List<ChatMember> getAllMembers() {
        return allMembers;
    }

    public void setAllMembers(List<ChatMember> allMembers) {
        // null becomes an empty list so the member methods can iterate without checks; a non-null
        // list is kept by reference.
        this.allMembers = allMembers != null ? allMembers : new ArrayList<>();
    }

    /**
     * The members that were not removed.
     */
    public List<ChatMember> getActualMembers() {
        List<ChatMember> actual = new ArrayList<>();
        for (ChatMember member : allMembers) {
            if (member.getMemberType() != MemberRole.DELETED) {
                actual.add(member);
            }
        }
        return actual;
    }

    /**
     * Adds the member, or gives an existing member with the same number the new role.
     */
    public void addMember(ChatMember member) {
        // indexOf relies on ChatMember.equals, so an existing entry with the same number keeps its
        // own email, jid and ids and only takes the new role. Re-adding a DELETED member brings it
        // back with that role.
        int index = allMembers.indexOf(member);
        if (index > -1) {
            allMembers.get(index).setMemberType(member.getMemberType());
        } else {
            // A groupId already set, as on every member read from a cursor, is left as it is.
            if (member.getGroupId() == null) {
                member.setGroupId(filedId);
            }
            allMembers.add(member);
        }
    }

    /**
     * Marks the member with this number as removed; it stays in allMembers until deleted from
     * storage.
     */
    public void removeMember(ChatMember member) {
        int index = allMembers.indexOf(member);
        // A number that is not in the list is ignored.
        if (index > -1) {
            allMembers.get(index).setMemberType(MemberRole.DELETED);
        }
    }

    public boolean containsMember(String number) {
        for (ChatMember member : getActualMembers()) {
            if (member.getNumber() != null && member.getNumber().equals(number)) {
                return true;
            }
        }
        return false;
    }

    public ChatMember getOwner() {
        // Returns the first OWNER in list order, or null when there is none.
        for (ChatMember member : getActualMembers()) {
            if (member.getMemberType() == MemberRole.OWNER) {
                return member;
            }
        }
        return null;
    }

    /**
     * The current user's membership, or null when the user is not a member.
     */
    public ChatMember getMe() {
        // A user who is still in allMembers but marked DELETED also gives null, since only actual
        // members are searched.
        String me = PhoneUtils.getCurrentUserNumber();
        for (ChatMember member : getActualMembers()) {
            if (member.getNumber() != null && member.getNumber().equals(me)) {
                return member;
            }
        }
        return null;
    }
}
