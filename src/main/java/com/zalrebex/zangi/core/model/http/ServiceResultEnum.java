package com.zalrebex.zangi.core.model.http;

/**
 * Whether the server carried out a request.
 */
public enum ServiceResultEnum {
    SUCCESS, FAILED
}
