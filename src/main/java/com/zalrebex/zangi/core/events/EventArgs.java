package com.zalrebex.zangi.core.events;

/**
 * Base of the event arguments that travel in an Intent: they are put under EXTRA_ARGS.
 */
public abstract class EventArgs {
    public static final String EXTRA_ARGS = "com.atomcall.atom.EXTRA_ARGS";
}
