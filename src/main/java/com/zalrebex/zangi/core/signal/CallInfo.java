package com.zalrebex.zangi.core.signal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The call information JSON that a status event carries (AvSession.setCallInfo). Only its
 * well-formedness is checked; the raw JSON is what the session keeps and hands to the UI.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CallInfo {
}
