package com.zalrebex.zangi.core.enums;

/**
 * What a search in a chat looks at: the message text, the sender, or the date.
 */
public enum MessageKind {
    MESSAGE, CONTACTS, DATE
}
