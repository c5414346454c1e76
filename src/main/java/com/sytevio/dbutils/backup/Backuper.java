package com.sytevio.dbutils.backup;

public class Backuper 
{
    /**
     * Needs exactly four arguments, in printUsage's order. Any other count prints usage and does
     * nothing else.
     */
    public static void main(String[] args) 
    {
        // arguments: mysql auth file, dump file directory,
        // OAuth secret json path, drive folder name
        
        if(args.length != 4)
        {
            printUsage();
            
            return;
        }
        
        BackupManager manager = new BackupManager();
        
        manager.run(args[0], args[1], args[2], args[3]);
    }

    private static void printUsage() 
    {
        System.err.println("Backuper <mysql-credentials-file-path> <dump-file-directory> <google-oauth-secret-json> <drive-folder-name>");        
    }
}
