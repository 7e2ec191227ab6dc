/*
 * Holds the fields of a group-chat packet body and turns an instance into JSON text through
 * Jackson. Callers fill it through the setters and then pass it to toJsonString. Jackson finds
 * properties through the public getter and setter pairs, so each pair maps to one JSON key.
 * Because of the class annotation, unknown keys in incoming JSON are skipped instead of failing
 * the read.
 */
package com.zalrebex.zangi.core.model.sms;

import com.zalrebex.zangi.core.utils.Logger;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The JSON body of the group packets exchanged with the server.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ZangiGroupChatJson {

    private String roomUid;
    private String title;
    private String email;
    private String requestId;
    /**
     * The three lists start empty rather than null, so a packet built without calling their
     * setters writes them as []. A setter given null replaces the list, and that key is then
     * written as null.
     */
    private List<String> members = new ArrayList<>();
    private List<String> admins = new ArrayList<>();
    private List<String> owners = new ArrayList<>();
    /**
     * The four permission flags are boxed Integer, so an unset flag stays null and is written as
     * JSON null, which is distinct from 0. avatarSize is a primitive long and is written as 0 when
     * never set.
     */
    private Integer allAdmins;
    private Integer memberAddMember;
    private Integer memberEditName;
    private Integer memberEditAvatar;
    private long avatarSize;

    /**
     * A failed serialization is logged and gives null.
     */
    public static String toJsonString(ZangiGroupChatJson json) {
        try {
            // A new ObjectMapper is built on every call, so no mapper state is shared between
            // calls.
            return new ObjectMapper().writeValueAsString(json);
        } catch (IOException e) {
            Logger.error(ZangiGroupChatJson.class.getSimpleName(), e.getMessage());
            return null;
        }
    }

    public String getRoomUid() {
        return roomUid;
    }

    public void setRoomUid(String roomUid) {
        this.roomUid = roomUid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public List<String> getMembers() {
        return members;
    }

    public void setMembers(List<String> members) {
        this.members = members;
    }

    public List<String> getAdmins() {
        return admins;
    }

    public void setAdmins(List<String> admins) {
        this.admins = admins;
    }

    public List<String> getOwners() {
        return owners;
    }

    public void setOwners(List<String> owners) {
        this.owners = owners;
    }

    public Integer getAllAdmins() {
        return allAdmins;
    }

    public void setAllAdmins(Integer allAdmins) {
        this.allAdmins = allAdmins;
    }

    public Integer getMemberAddMember() {
        return memberAddMember;
    }

    public void setMemberAddMember(Integer memberAddMember) {
        this.memberAddMember = memberAddMember;
    }

    public Integer getMemberEditName() {
        return memberEditName;
    }

    public void setMemberEditName(Integer memberEditName) {
        this.memberEditName = memberEditName;
    }

    public Integer getMemberEditAvatar() {
        return memberEditAvatar;
    }

    public void setMemberEditAvatar(Integer memberEditAvatar) {
        this.memberEditAvatar = memberEditAvatar;
    }

    public long getAvatarSize() {
        return avatarSize;
    }

    public void setAvatarSize(long avatarSize) {
        this.avatarSize = avatarSize;
    }
}
