package com.zalrebex.zangi.screens.phone;

import com.atomcall.atom.R;
import com.zalrebex.zangi.core.events.CallEvent;
import com.zalrebex.zangi.core.events.UiEventType;

/**
 * The number called is nobody of the network (NOT_FOUND: the user is offered to invite it), or
 * can't be reached now.
 */
public class PhoneFragmentNotFound extends PhoneFragmentBusy {

    private CallEvent callEvent;

    public void setCallEvent(CallEvent callEvent) {
        this.callEvent = callEvent;
    }

    @Override
    protected int getStatusText(UiEventType type) {
        return callEvent == CallEvent.NOT_FOUND ? R.string.user_not_found : R.string.user_unavailable;
    }

    @Override
    protected boolean showInvite() {
        return callEvent == CallEvent.NOT_FOUND;
    }
}
