package com.zalrebex.zangi.core.enums;

/**
 * What a file message holds, by its extension: audio, a document an app on the device opens, a
 * document none opens, or an extension of no known type.
 */
public enum FileExtensionType {
    AUDIO, DOCUMENT, UNSUPPORTED_DOCUMENT, UNKNOWN
}
