/*
 * Callers that reuse a cancelled timer or reschedule an already scheduled or cancelled task get no
 * exception. The call returns normally and the task never runs, so the error log is the only
 * trace. Other exceptions, such as IllegalArgumentException for a negative delay, still reach the
 * caller.
 */
package com.zalrebex.zangi.core.utils;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Timer whose cancel and schedule calls log an IllegalStateException instead of throwing it.
 */
public class SafeTimer extends Timer
{
    private static final String logTag = SafeTimer.class.getCanonicalName();

    /**
     * The name is passed to Timer, which gives it to its background thread.
     */
    public SafeTimer(String name)
    {
        super(name);
    }

    @Override
    public void cancel()
    {
        try
        {
            super.cancel();
        }
        catch(IllegalStateException ex)
        {
            Logger.logError(logTag, ex.toString());
        }
    }

    @Override
    public void schedule(TimerTask task, Date when, long period)
    {
        try
        {
            super.schedule(task, when, period);
        }
        catch(IllegalStateException ex)
        {
            Logger.logError(logTag, ex.toString());
        }
    }

    @Override
    public void schedule(TimerTask task, Date time)
    {
        try
        {
            super.schedule(task, time);
        }
        catch(IllegalStateException ex)
        {
            Logger.logError(logTag, ex.toString());
        }
    }

    @Override
    public void schedule(TimerTask task, long delay, long period)
    {
        try
        {
            super.schedule(task, delay, period);
        }
        catch(IllegalStateException ex)
        {
            Logger.logError(logTag, ex.toString());
        }
    }

    @Override
    public void schedule(TimerTask task, long delay)
    {
        try
        {
            super.schedule(task, delay);
        }
        catch(IllegalStateException ex)
        {
            Logger.logError(logTag, ex.toString());
        }
    }
}
