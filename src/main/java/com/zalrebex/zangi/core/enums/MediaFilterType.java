package com.zalrebex.zangi.core.enums;

/**
 * The tabs of a chat's shared media: images and videos, files, links, or all of them.
 */
public enum MediaFilterType {
    ALL, MEDIA, FILE, LINK
}
