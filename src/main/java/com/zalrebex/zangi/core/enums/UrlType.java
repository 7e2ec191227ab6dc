package com.zalrebex.zangi.core.enums;

/**
 * The addresses and values the native engine hands out, asked for by ordinal.
 */
public enum UrlType {
    BASE_LINK, HOST_NAME, PREFIX, SERVER, S_S, ENGINE_VERSION
}
