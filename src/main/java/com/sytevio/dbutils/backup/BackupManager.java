/*
 * Backs up a MySQL database named blueiq and uploads the dump to Google Drive. run calls
 * dumpDatabaseToFile, which runs mysqldump and copies its standard output into a timestamped .sql
 * file. Only if that returns does run call uploadFile, which authorizes through an OAuth
 * installed-app flow, finds the target folder by name and uploads the file into it. The static
 * transport, JSON factory and credential store are set up once when the class loads and are shared
 * by every authorization. Any exception from either step is caught in run, logged and reported
 * through FatalLogger, so run itself does not throw it.
 */
package com.sytevio.dbutils.backup;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.extensions.java6.auth.oauth2.AuthorizationCodeInstalledApp;
import com.google.api.client.extensions.jetty.auth.oauth2.LocalServerReceiver;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.store.FileDataStoreFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.FileList;
import com.sytevio.system.FatalLogger;
import com.sytevio.system.LogFile;
import com.sytevio.utils.PortableUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class BackupManager 
{
    /**
     * Produces an 8-digit date, a dash, a 6-digit time, a dot and the zone abbreviation.
     * dumpDatabaseToFile lowercases the result before it goes into the file name.
     */
    private static final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd-HHmmss.z");
    /**
     * The %s receives the mysqldump credentials file path. The dump is not written by mysqldump
     * itself; it goes to standard output and is read back by dumpDatabaseToFile.
     */
    private static final String DUMP_CMD_TEMPLATE = "mysqldump.exe --defaults-extra-file=%s --databases blueiq";
    private static final String APPLICATION_NAME = "BlueIQ Database Backups";
    
    /** Directory to store user credentials. */
    private static final java.io.File DATA_STORE_DIR = new java.io.File(System.getenv("BLUE_CONFIG"), "engineering.admin.drive.credentials");

    /** Global instance of the {@link FileDataStoreFactory}. */
    private static FileDataStoreFactory DATA_STORE_FACTORY;

    /** Global instance of the JSON factory. */
    private static final JsonFactory JSON_FACTORY = JacksonFactory.getDefaultInstance();

    /** Global instance of the HTTP transport. */
    private static HttpTransport HTTP_TRANSPORT;

    /** Drive scopes requested when authorizing. */
    private static final List<String> SCOPES =
        Arrays.asList(
        DriveScopes.DRIVE_FILE, 
        DriveScopes.DRIVE, 
        DriveScopes.DRIVE_METADATA);
    
    /**
     * Runs once when the class loads, before any constructor, so authorize and getDriveService
     * find both fields set.
     */
    static 
    {
        // If either call fails, the stack trace is printed and the field that call would set stays
        // null.
        try 
        {
            HTTP_TRANSPORT = GoogleNetHttpTransport.newTrustedTransport();
            // The factory stores OAuth tokens in DATA_STORE_DIR, so a later run can reuse a saved
            // credential instead of authorizing again.
            DATA_STORE_FACTORY = new FileDataStoreFactory(DATA_STORE_DIR);
        } 
        catch (GeneralSecurityException e) 
        {
            e.printStackTrace();
        } 
        catch (IOException e) 
        {
            e.printStackTrace();
        }
    }    
    
    /**
     * Each instance has its own log. The stderr reader thread in dumpDatabaseToFile writes to it
     * as well.
     */
    private LogFile logFile;
    
    public BackupManager()
    {
        File logDirectory = new File(System.getenv("BLUE_CONFIG"), "log");
        
        // mkdir creates only the last directory level, so BLUE_CONFIG itself must already exist
        // for the log directory to be created.
        if(!logDirectory.exists())
        {
            logDirectory.mkdir();
        }
        
        File logFileFile = new File(logDirectory.getAbsolutePath(), "backup.manager.log");
        
        logFile = new LogFile(
                logFileFile.getAbsolutePath(), 
                1000000, 
                true, 
                10);
    }
    
    /**
     * The upload runs only after the dump returns normally. For example, if mysqldump exits with
     * code 2, the RuntimeException skips the upload and lands in the catch below.
     */
    public void run(String mysqlAuthFile, String dumpFileDirectory, String pathToOAuthJsonSecret, String driveFolderName)
    {
        try
        {
            logFile.write("[Backup manager started up]", 2);
            
            File dumpFile = dumpDatabaseToFile(mysqlAuthFile, dumpFileDirectory);
            
            logFile.write("mysql dump completed successfully!", 2);
            
            logFile.write("uploading file to google drive...", 2);
            
            uploadFile(dumpFile, pathToOAuthJsonSecret, driveFolderName);
            
            logFile.write("dump file uploaded to google drive successfully!", 2);
        }
        catch(Exception ex)
        {
            // The exception is logged before the fatal message is sent. If sendFatalLogMessage
            // throws, the trace is already in the log, and that exception leaves run.
            logFile.write(ex, 0);
            
            FatalLogger.sendFatalLogMessage("BLUEIQ Database nightly backup failed!!\r\n " +
                PortableUtils.buildStringFromException(ex));
        }
    }
    
    /**
     * Dumps blueiq database schema and data to a timestamped file as a series
     * of SQL commands
     * @param authFile mysql credentials file passed to mysqldump
     * @param dumpFileDirectory directory the dump file is written to
     * @return the written dump file
     */
    private File dumpDatabaseToFile(String authFile, String dumpFileDirectory) throws IOException, InterruptedException
    {
        // Lowercasing affects only the zone part of the stamp, for example UTC becomes utc. The
        // date and time part is fixed-width digits, so names sort by time within one zone.
        String formattedDateTime = dateFormatter.format(Calendar.getInstance().getTime()).toLowerCase();
        
        String cmd = String.format(DUMP_CMD_TEMPLATE, authFile);
        
        String outputFileName = "BlueIQ." + formattedDateTime + ".sql";
        
        File outputDirectory = new File(dumpFileDirectory);
        
        // Both checks run before the output stream is opened, so a bad directory fails without
        // creating a file. The RuntimeException propagates to run.
        if(!outputDirectory.exists())
        {
            throw new RuntimeException("dump file directory '" + dumpFileDirectory + "' does not exist");
        }
        
        if(!outputDirectory.isDirectory())
        {
            throw new RuntimeException("dump file directory '" + dumpFileDirectory + "' is not a directory!");
        }
        
        File outputFile = new File(outputDirectory, outputFileName);
        
        // The file is created or truncated here, before mysqldump starts. The finally below closes
        // the stream on every path.
        PrintStream printStream = new PrintStream(new FileOutputStream(outputFile));
        
        try
        {
            logFile.write("Executing command [" + cmd + "] and writing dump to file '" + outputFile.getAbsolutePath() + "'", 2);

            Process process = Runtime.getRuntime().exec(cmd);

            // stderr is read on its own thread while stdout is read, so mysqldump never blocks on a
            // full stderr pipe. Each stderr line goes to the log at level 1.
            Thread cmdErrThread = new Thread(() ->
            {
                try(BufferedReader cmdErrReader = 
                    new BufferedReader(new InputStreamReader(process.getErrorStream())))
                {
                    String line = null;
                    
                    while((line = cmdErrReader.readLine()) != null)
                    {
                        logFile.write(line, 1);
                    }
                }
                catch(IOException ex)
                {
                    ex.printStackTrace();
                }
            });
            
            cmdErrThread.start();

            // Sleeps half a second before stdout is read. An interrupt during the pause is printed
            // and ignored.
            waitForAFew(500);
            
            BufferedReader cmdOutputReader = 
                new BufferedReader(new InputStreamReader(process.getInputStream()));
            
            try
            {
                String line = null;
                
                // println writes the JVM's line separator, so the dump's line endings follow the
                // platform running this code. InputStreamReader decodes with the default charset.
                while((line = cmdOutputReader.readLine()) != null)
                {
                    printStream.println(line);
                }
            }
            finally
            {
                // Reaching the end of stdout does not mean the process has exited; waitFor below
                // still decides success.
                cmdOutputReader.close();
            }
            
            try
            {
                Thread.sleep(1000);
            }
            catch(InterruptedException ex)
            {
                ex.printStackTrace();
            }
            
            // After join, every stderr line has been logged before the exit code is checked. join
            // can throw InterruptedException, which the method declares.
            cmdErrThread.join();
            
            
            int result = process.waitFor();

            // Exit code 1 is reported as a credentials failure. Any other nonzero code, such as 2,
            // gives "mysqldump exited with error code: 2".
            if(result == 1)
            {
                throw new RuntimeException("Could not get mysqldump credentials!");
            }
            else if(result != 0)
            {
                throw new RuntimeException("mysqldump exited with error code: " + result);
            }
            
            // checkError flushes the dump file and tells whether any write to it failed.
            if(printStream.checkError())
            {
                throw new RuntimeException("Failed to write dump file '" + outputFile.getAbsolutePath() + "'");
            }
            
        }
        finally
        {
            printStream.close();
        }
        
        // Reached only when the exit code is 0 and checkError found no failed write.
        return outputFile;  
    }
    
    /**
     * Authorizes again on each call, then creates a Drive file that has the local file's name, the
     * found folder as its only parent and the file's bytes as text/plain content. execute blocks
     * until the upload finishes.
     */
    private void uploadFile(File file, String pathToOAuthJsonSecret, String folderName) throws IOException
    {
        Drive driveService = getDriveService(pathToOAuthJsonSecret);
       
        com.google.api.services.drive.model.File destFolder = findFolder(folderName, driveService);
        
        com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
        
        fileMetadata.setName(file.getName());
        
        fileMetadata.setParents(Collections.singletonList(destFolder.getId()));
        
        Drive.Files.Create create =  
                driveService.files().create(
                    fileMetadata, new FileContent("text/plain", file));
                
        MediaHttpUploader uploader = create.getMediaHttpUploader();
        
        // The listener prints progress to standard output, not to the log file, each time the
        // uploader reports a change.
        uploader.setProgressListener(new MediaHttpUploaderProgressListener() 
        {
            @Override
            public void progressChanged(MediaHttpUploader u) throws IOException 
            {
                System.out.println("Uploading " + file.getName() + " " + u.getProgress());
            }
        });
        
        create.execute();
    }

    /**
     * Searches for a folder
     * @param folderName Folder name to query for
     * @param driveService Drive API service instance.
     * @return the first matching folder
     */
    private com.google.api.services.drive.model.File findFolder(String folderName, Drive driveService) throws IOException
    {
        // escape backslashes and quotes so the name stays a single query literal
        String escapedName = folderName.replace("\\", "\\\\").replace("'", "\\'");
        
        // With the escaping above, a name such as a'b gives name='a\'b'. The query matches only
        // folders whose name equals the given one exactly.
        String qString = "mimeType='application/vnd.google-apps.folder' and name='" + escapedName + "'";
        
        // Only id and name are returned for each file, and only this first page of results is
        // examined.
        FileList result = driveService.files().list()
         .setQ(qString)
         .setSpaces("drive")
         .setFields("nextPageToken, files(id, name)")
         .execute();
                
        // When several folders share the name, the one the API lists first is used. An empty list
        // falls through to the exception below.
        for (com.google.api.services.drive.model.File file : result.getFiles()) 
        {
            //return the first match
            return file;
        }
        
        throw new RuntimeException("Failed to find folder with name: " + folderName);
    }

    /**
     * An IOException is printed and rethrown as RuntimeException, which run's catch handles.
     * Offline access asks for a refresh token, which the flow saves in DATA_STORE_FACTORY.
     */
    private Credential authorize(String pathToOAuthJsonSecret) 
    {
        try
        {
            File clientSecretJsonFile = new File(pathToOAuthJsonSecret);

            if(!clientSecretJsonFile.exists())
            {
                throw new RuntimeException("client secret json file: " + pathToOAuthJsonSecret + " does not exist!");
            }

            GoogleClientSecrets clientSecrets = GoogleClientSecrets.load(JSON_FACTORY, 
                new InputStreamReader(new FileInputStream(clientSecretJsonFile)));
            GoogleAuthorizationCodeFlow flow = new GoogleAuthorizationCodeFlow.Builder(
                    HTTP_TRANSPORT, JSON_FACTORY, clientSecrets, SCOPES)
                    .setAuthorizationServerEncodedUrl(clientSecrets.getDetails().getAuthUri())
                    .setTokenServerUrl(new GenericUrl(clientSecrets.getDetails().getTokenUri()))
                    .setDataStoreFactory(DATA_STORE_FACTORY)
                    .setAccessType("offline")
                    .build();
            
            // Under the key "user", a stored credential is returned if one exists. Otherwise the
            // library starts a local receiver and waits for the browser authorization redirect.
            Credential credential = new AuthorizationCodeInstalledApp(flow, new LocalServerReceiver()).authorize("user");
            
            System.out.println("Credentials saved to " + DATA_STORE_DIR);
            
            return credential;
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
            
            throw new RuntimeException(ex);
        }
    }

    /**
     * DRIVE_ROOT_URL, when set in the environment, replaces the Drive API's default root URL for
     * all requests from this service.
     */
    private Drive getDriveService(String pathToOAuthJsonSecret) 
    {
        Credential credential = authorize(pathToOAuthJsonSecret);
        
        return new Drive.Builder(HTTP_TRANSPORT, JSON_FACTORY, credential)
                .setApplicationName(APPLICATION_NAME)
                .setRootUrl(System.getenv().getOrDefault("DRIVE_ROOT_URL", Drive.DEFAULT_ROOT_URL))
                .build();
    }
    
    /**
     * An interrupt ends the sleep early; it is printed and not rethrown, so callers continue
     * normally.
     */
    private static void waitForAFew(long milliseconds)
    {
        try
        {
            Thread.sleep(milliseconds);
        }
        catch(InterruptedException ex)
        {
            ex.printStackTrace();
        }    
    }
}
