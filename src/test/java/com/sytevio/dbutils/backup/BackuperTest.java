package com.sytevio.dbutils.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The build's test settings put src/test/bin first on the PATH and BLUE_CONFIG into target/. */
class BackuperTest 
{
    private static final Path LOG = Paths.get(System.getenv("BLUE_CONFIG"), "log", "backup.manager.log");
    
    private final PrintStream originalErr = System.err;
    
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();
    
    @TempDir
    Path temp;
    
    @BeforeEach
    void captureErr() throws IOException
    {
        Files.createDirectories(LOG.getParent().getParent());
        
        System.setErr(new PrintStream(err, true));
    }
    
    @AfterEach
    void restoreErr()
    {
        System.setErr(originalErr);
    }
    
    /** Runs one backup with the mysqldump stand-in exiting with exitCode; returns what it logged. */
    private String runBackup(int exitCode, String dumpDirectory) throws IOException
    {
        Path credentials = Files.write(temp.resolve("my.cnf"), ("exit=" + exitCode).getBytes());
        
        long logged = Files.exists(LOG) ? Files.size(LOG) : 0;
        
        new BackupManager().run(credentials.toString(), dumpDirectory, temp.resolve("no-secret.json").toString(), "backups");
        
        byte[] log = Files.readAllBytes(LOG);
        
        return new String(log, (int) logged, log.length - (int) logged, StandardCharsets.UTF_8);
    }
    
    @Test
    void wrongArgumentCountPrintsUsageOnly() throws IOException
    {
        long logged = Files.exists(LOG) ? Files.size(LOG) : 0;
        
        Backuper.main(new String[] { "a", "b", "c" });
        
        assertEquals("Backuper <mysql-credentials-file-path> <dump-file-directory> <google-oauth-secret-json> <drive-folder-name>"
            + System.lineSeparator(), err.toString());
        
        assertEquals(logged, Files.exists(LOG) ? Files.size(LOG) : 0);
    }
    
    @Test
    void dumpGoesToTimestampedFileAndStderrToLog() throws IOException
    {
        String log = runBackup(0, temp.toString());
        
        File[] dumps = temp.toFile().listFiles((dir, name) -> name.startsWith("BlueIQ."));
        
        assertEquals(1, dumps.length);
        
        assertTrue(dumps[0].getName().matches("BlueIQ\\.\\d{8}-\\d{6}\\.[a-z]+\\.sql"), dumps[0].getName());
        
        String n = System.lineSeparator();
        
        assertEquals("CREATE DATABASE blueiq;" + n + "CREATE TABLE blueiq.t (id INT);" + n + "INSERT INTO blueiq.t VALUES (1);" + n,
            new String(Files.readAllBytes(dumps[0].toPath()), StandardCharsets.UTF_8));
        
        assertTrue(log.contains("[1] mysqldump: stand-in warning"), log);
        
        assertTrue(log.contains("[2] mysql dump completed successfully!"), log);
    }
    
    @Test
    void failedDumpsAreLoggedAndReported() throws IOException
    {
        assertTrue(runBackup(1, temp.toString()).contains("[0] java.lang.RuntimeException: Could not get mysqldump credentials!"));
        
        assertTrue(runBackup(3, temp.toString()).contains("[0] java.lang.RuntimeException: mysqldump exited with error code: 3"));
        
        String missing = temp.resolve("missing").toString();
        
        assertTrue(runBackup(0, missing).contains("[0] java.lang.RuntimeException: dump file directory '" + missing + "' does not exist"));
        
        assertTrue(err.toString().contains("FATAL: BLUEIQ Database nightly backup failed!!"), err.toString());
    }
}
