package com.sytevio.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class PortableUtils 
{
    /**
     * The exception's whole stack trace, causes included, as text.
     */
    public static String buildStringFromException(Exception ex)
    {
        StringWriter writer = new StringWriter();
        
        ex.printStackTrace(new PrintWriter(writer, true));
        
        return writer.toString();
    }
}
