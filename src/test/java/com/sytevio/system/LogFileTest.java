/*
 * Checks rollover with a 100-byte limit and three files, where each entry is about 68 bytes. Size
 * is checked only before a write, so every file ends up with two entries: entries 0 and 1 make 134
 * bytes, and the roll comes at entry 2. After twenty writes, test.log holds entries 18 and 19
 * (about 136 bytes, under 200), and test.log.1 holds 16 and 17.
 */
package com.sytevio.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogFileTest 
{
    @Test
    void rollsOverPastItsSizeAndKeepsAtMostItsFileCount(@TempDir Path temp) throws Exception
    {
        File path = temp.resolve("test.log").toFile();
        
        LogFile logFile = new LogFile(path.getPath(), 100, true, 3);
        
        for(int i = 0; i < 20; i++)
        {
            logFile.write("entry " + i + " padded to fill the log quickly", 2);
        }
        
        assertEquals(3, temp.toFile().list().length);
        
        assertTrue(path.length() < 200);
        
        String newest = new String(Files.readAllBytes(path.toPath()), StandardCharsets.UTF_8);
        
        assertTrue(newest.endsWith("[2] entry 19 padded to fill the log quickly" + System.lineSeparator()), newest);
        
        assertTrue(new String(Files.readAllBytes(temp.resolve("test.log.1")), StandardCharsets.UTF_8).contains("entry 17"));
    }
}
