package com.zalrebex.zangi.screens.phone;

import com.atomcall.atom.R;
import com.zalrebex.zangi.core.events.UiEventType;

/**
 * A call closed while it was being answered.
 */
public class PhoneFragmentClosing extends PhoneFragmentBusy {

    @Override
    protected int getStatusText(UiEventType type) {
        return R.string.call_end;
    }
}
