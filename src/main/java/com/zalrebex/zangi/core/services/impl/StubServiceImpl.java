/*
 * Adds no members to ZangiServiceBase while declaring the SyncListener interface.
 */
package com.zalrebex.zangi.core.services.impl;

import com.zalrebex.zangi.core.call.SyncListener;

public class StubServiceImpl extends ZangiServiceBase implements SyncListener {
}
