package com.sytevio.system;

import java.util.Date;

public class FatalLogger 
{
    /**
     * Writes the message with the time to standard error, which a scheduled run hands to its
     * operator.
     */
    public static void sendFatalLogMessage(String message)
    {
        System.err.println(new Date() + " FATAL: " + message);
    }
}
