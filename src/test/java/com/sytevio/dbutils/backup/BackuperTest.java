/*
 * Runs the backup program end to end. runBackup writes a credentials file whose exit= line sets
 * how the mysqldump found on the test PATH exits, runs BackupManager once and returns only the log
 * text that this run appended. The tests cover the usage message, the dump file's name and
 * content, how each failure is logged at level 0 and announced on standard error, and a Google
 * Drive upload to a local server process with a scripted sign-in. Standard error is swapped for a
 * buffer before each test and restored after it, so what the program prints there can be asserted.
 */
package com.sytevio.dbutils.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.ProcessBuilder.Redirect;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The build's test settings put src/test/bin first on the PATH and BLUE_CONFIG into target/. */
class BackuperTest 
{
    /**
     * The log is shared by every run and test, so callers note its size before a run instead of
     * deleting it. If BLUE_CONFIG is unset, getenv gives null and Paths.get throws when the class
     * loads.
     */
    private static final Path LOG = Paths.get(System.getenv("BLUE_CONFIG"), "log", "backup.manager.log");
    
    private final PrintStream originalErr = System.err;
    
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();
    
    @TempDir
    Path temp;
    
    @BeforeEach
    void captureErr() throws IOException
    {
        // Two getParent calls reach the BLUE_CONFIG directory itself, so only that directory is
        // created here, not the log folder beneath it.
        Files.createDirectories(LOG.getParent().getParent());
        
        // Autoflush makes each println land in err at once, so assertions can read the buffer
        // without flushing it.
        System.setErr(new PrintStream(err, true));
    }
    
    @AfterEach
    void restoreErr()
    {
        System.setErr(originalErr);
    }
    
    /** Runs one backup with the mysqldump stand-in exiting with exitCode; returns what it logged. */
    private String runBackup(int exitCode, String dumpDirectory, String secret, String folderName) throws IOException
    {
        // my.cnf is rewritten on each call, so several runs in one test can each use their own
        // exit code.
        Path credentials = Files.write(temp.resolve("my.cnf"), ("exit=" + exitCode).getBytes());
        
        long logged = Files.exists(LOG) ? Files.size(LOG) : 0;
        
        new BackupManager().run(credentials.toString(), dumpDirectory, secret, folderName);
        
        byte[] log = Files.readAllBytes(LOG);
        
        // If the log held 500 bytes before the run and 740 after it, this decodes bytes 500 to
        // 739, which is just this run's entries. The int casts need the log to stay under 2 GB.
        return new String(log, (int) logged, log.length - (int) logged, StandardCharsets.UTF_8);
    }
    
    @Test
    void wrongArgumentCountPrintsUsageOnly() throws IOException
    {
        long logged = Files.exists(LOG) ? Files.size(LOG) : 0;
        
        // Three arguments where four are needed.
        Backuper.main(new String[] { "a", "b", "c" });
        
        assertEquals("Backuper <mysql-credentials-file-path> <dump-file-directory> <google-oauth-secret-json> <drive-folder-name>"
            + System.lineSeparator(), err.toString());
        
        // An unchanged log size shows that a wrong argument count only prints usage and logs
        // nothing.
        assertEquals(logged, Files.exists(LOG) ? Files.size(LOG) : 0);
    }
    
    @Test
    void dumpGoesToTimestampedFileAndStderrToLog() throws IOException
    {
        String log = runBackup(0, temp.toString(), "no-secret.json", "backups");
        
        File[] dumps = temp.toFile().listFiles((dir, name) -> name.startsWith("BlueIQ."));
        
        assertEquals(1, dumps.length);
        
        // The expected name is eight date digits, a dash, six time digits, then lower-case letters
        // for the zone. This is the lower-cased yyyyMMdd-HHmmss.z form that the full-disk test
        // rebuilds.
        assertTrue(dumps[0].getName().matches("BlueIQ\\.\\d{8}-\\d{6}\\.[a-z]+\\.sql"), dumps[0].getName());
        
        String n = System.lineSeparator();
        
        assertEquals("CREATE DATABASE blueiq;" + n + "CREATE TABLE blueiq.t (id INT);" + n + "INSERT INTO blueiq.t VALUES (1);" + n,
            new String(Files.readAllBytes(dumps[0].toPath()), StandardCharsets.UTF_8));
        
        // mysqldump's stderr lines are logged at level 1, and the success line at level 2.
        assertTrue(log.contains("[1] mysqldump: stand-in warning"), log);
        
        assertTrue(log.contains("[2] mysql dump completed successfully!"), log);
        
        // More stderr than its pipe holds, written while stdout is still open.
        Path credentials = Files.write(temp.resolve("my.cnf"), "exit=0\nwarnings=5000".getBytes());
        
        // With 5000 warnings, a run that read stdout to the end before draining stderr would block
        // on a full stderr pipe. The preemptive timeout turns such a hang into a failure after 30
        // seconds.
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> new BackupManager().run(credentials.toString(), temp.toString(), "no-secret.json", "backups"));
    }
    
    @Test
    void failedDumpsAreLoggedAndReported() throws IOException
    {
        assertTrue(runBackup(1, temp.toString(), "no-secret.json", "backups").contains("[0] java.lang.RuntimeException: Could not get mysqldump credentials!"));
        
        // Exit code 1 is reported as a credentials failure, while 3 is reported with the code
        // itself.
        assertTrue(runBackup(3, temp.toString(), "no-secret.json", "backups").contains("[0] java.lang.RuntimeException: mysqldump exited with error code: 3"));
        
        String missing = temp.resolve("missing").toString();
        
        assertTrue(runBackup(0, missing, "no-secret.json", "backups").contains("[0] java.lang.RuntimeException: dump file directory '" + missing + "' does not exist"));
        
        // A dump file that is /dev/full stands for a full disk.
        Path full = Files.createDirectories(temp.resolve("full"));
        
        // Links the names for now and each of the next four seconds to /dev/full. As long as the
        // run starts within those five seconds, the timestamped file it writes is /dev/full, and
        // the write fails for lack of space.
        for(int second = 0; second < 5; second++)
        {
            Date time = new Date(System.currentTimeMillis() + second * 1000);
            
            Files.createSymbolicLink(full.resolve("BlueIQ." + new SimpleDateFormat("yyyyMMdd-HHmmss.z").format(time).toLowerCase() + ".sql"), Paths.get("/dev/full"));
        }
        
        assertTrue(runBackup(0, full.toString(), "no-secret.json", "backups").contains("[0] java.lang.RuntimeException: Failed to write dump file"));
        
        // err collects output over the whole test, so this shows that the failed runs reached the
        // fatal message on standard error.
        assertTrue(err.toString().contains("FATAL: BLUEIQ Database nightly backup failed!!"), err.toString());
    }
    
    @Test
    void backupIsUploadedIntoTheDriveFolderFoundByName() throws Exception
    {
        // The drive directory is the server's root, and its sub-folder nightly is the Drive
        // folder, with an id equal to its name.
        Path folder = Files.createDirectories(temp.resolve("drive").resolve("nightly"));
        
        Path dumps = Files.createDirectories(temp.resolve("dumps"));
        
        // Removing the stored OAuth credentials forces the first run through the sign-in flow,
        // which prints the address the test has to visit.
        Files.deleteIfExists(Paths.get(System.getenv("BLUE_CONFIG"), "engineering.admin.drive.credentials", "StoredCredential"));
        
        // The relative source path resolves against the test's working directory. The child's
        // stderr is shared with the test's own.
        Process standIn = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "stubs/DriveStandIn.java", "8765", folder.getParent().toString()).redirectError(Redirect.INHERIT).start();
        
        PrintStream originalOut = System.out;
        
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        
        // The sign-in flow prints its authorization address on stdout, indented by two spaces,
        // which the pattern below expects.
        System.setOut(new PrintStream(out, true));
        
        try
        {
            // The stand-in prints its address once it listens.
            assertTrue(new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine().contains("8765"));
            
            String secret = "stubs/client_secret.json";
            
            // The first run blocks while it waits for the sign-in redirect, so it runs on its own
            // thread while this thread acts as the browser.
            FutureTask<String> first = new FutureTask<>(() -> runBackup(0, dumps.toString(), secret, "nightly"));
            
            new Thread(first).start();
            
            // The browser's part: follow the printed address, which redirects to the local receiver.
            Matcher address = Pattern.compile("^  (http\\S+)$", Pattern.MULTILINE).matcher("");
            
            // Polls every 100 ms. If the run ends without printing an address, the assertion fails
            // and shows what was printed.
            while(!address.reset(out.toString()).find())
            {
                assertFalse(first.isDone(), out.toString());
                
                Thread.sleep(100);
            }
            
            // The server answers 302 toward the program's local receiver, and HttpURLConnection
            // follows that redirect, so the 200 comes from the receiver. Its arrival with a code
            // lets the first run finish signing in.
            assertEquals(200, ((HttpURLConnection) new URL(address.group(1)).openConnection()).getResponseCode());
            
            assertTrue(first.get(60, TimeUnit.SECONDS).contains("[2] dump file uploaded to google drive successfully!"));
            
            // After one run the dumps folder holds a single file, so element 0 is that dump.
            String name = dumps.toFile().list()[0];
            
            assertEquals(new String(Files.readAllBytes(dumps.resolve(name))), new String(Files.readAllBytes(folder.resolve(name))));
            
            // The second run must finish without a browser, using the credentials stored by the
            // first run. A run stuck waiting for sign-in fails at 60 seconds.
            String second = assertTimeoutPreemptively(Duration.ofSeconds(60), () -> runBackup(0, dumps.toString(), secret, "nightly"));
            
            assertTrue(second.contains("[2] dump file uploaded to google drive successfully!"), second);
            
            // Each run's dump has to be kept, so two distinct files are expected in the folder.
            assertEquals(2, folder.toFile().list().length);
            
            // No sub-folder has this name, so the server lists no files, and the program reports
            // the name.
            assertTrue(runBackup(0, dumps.toString(), secret, "missing")
                .contains("[0] java.lang.RuntimeException: Failed to find folder with name: missing"));
        }
        finally
        {
            System.setOut(originalOut);
            
            // Runs in finally so the server process does not outlive a failing test.
            standIn.destroy();
        }
    }
}
