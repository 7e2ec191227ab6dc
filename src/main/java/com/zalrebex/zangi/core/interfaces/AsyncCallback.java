package com.zalrebex.zangi.core.interfaces;

import com.zalrebex.zangi.core.model.http.ServiceResult;

/**
 * Follows a server request: onPreExecute before it goes out, onPostExecute with its result on the
 * main thread (null when it failed). A caller may instead take the start as onStart, the result
 * as onResponse (with onError for a failure), or any result as onResult.
 */
public interface AsyncCallback {

    default Object onPreExecute() {
        return onStart();
    }

    default Object onStart() {
        return null;
    }

    default Object onPostExecute(ServiceResult<?> result) {
        return result == null ? onError() : onResponse(result);
    }

    default Object onResponse(ServiceResult<?> result) {
        return onResult(result);
    }

    default Object onError() {
        return onResult(null);
    }

    default Object onResult(ServiceResult<?> result) {
        return null;
    }
}
