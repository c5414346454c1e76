package com.sytevio.system;

import com.sytevio.utils.PortableUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogFile 
{
    private final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    
    private final File file;
    
    private final long maxSize;
    
    private final int maxFiles;
    
    /**
     * Once the file holds maxSize bytes or more, the next write rolls it over to path.1 (path.1 to
     * path.2 and so on), so at most maxFiles files are kept, the current one included. Without
     * append, what the file already holds is dropped.
     */
    public LogFile(String path, long maxSize, boolean append, int maxFiles)
    {
        this.file = new File(path);
        
        this.maxSize = maxSize;
        
        this.maxFiles = maxFiles;
        
        if(!append)
        {
            file.delete();
        }
    }
    
    /**
     * Appends one entry: the time, the level in brackets and the message.
     */
    public synchronized void write(String message, int level)
    {
        if(file.length() >= maxSize)
        {
            rollOver();
        }
        
        try(Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8))
        {
            writer.write(dateFormatter.format(new Date()) + " [" + level + "] " + message + System.lineSeparator());
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
        }
    }
    
    public void write(Exception ex, int level)
    {
        write(PortableUtils.buildStringFromException(ex), level);
    }
    
    private void rollOver()
    {
        for(int i = maxFiles - 1; i > 0; i--)
        {
            File target = new File(file.getPath() + "." + i);
            
            target.delete();
            
            File source = i == 1 ? file : new File(file.getPath() + "." + (i - 1));
            
            source.renameTo(target);
        }
        
        // Only left when maxFiles is 1, and then the log starts over.
        file.delete();
    }
}
