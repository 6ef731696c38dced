/*
 * Holds shared plugin constants: file change-type codes with their display strings, repository
 * type codes, sync error codes, file format markers, enable flags and size and length limits.
 */
package plugin.repository.util;

public interface RepositoryPluginConstant {
    /**
     * CommonUtils.setFileTypeDetails pairs each of these codes with the display string declared
     * below it.
     */
    public static final Integer  ADD_NEW_FILE = 0;
    public static final Integer UDATE_FILE = 1;
    public static final Integer  DELETE_FILE = 2;
    public static final String ADD_NEW_FILE_STRING = "New";
    public static final String UPDATE_FILE_STRING = "Update";
    public static final String  DELETE_FILE_STRING = "Delete";

    public static final Integer REPOSITORY_TYPE_FOR_SVN = 1;
    public static final Integer REPOSITORY_TYPE_FOR_GIT = 2;
    
    /**
     * Sync error codes run from 1 to 8, each distinct.
     */
    public static final Integer REPO_SYNC_ERROR_CONNECTION_LOST = 1;
    public static final Integer REPO_SYNC_ERROR_AUTHFAIL = 2;
    public static final Integer REPO_SYNC_ERROR_REPOLOCATION = 3;
    public static final Integer REPO_SYNC_ERROR_UNKNOWN = 4;
    public static final Integer REPO_SYNC_SSH_REQFIELD = 5;
    public static final Integer REPO_SYNCH_ERROR_LOCK_ACQ = 6;
    public static final Integer REPO_SYNCH_SYSTEM_ERROR = 7;
    public static final Integer REPO_SYNC_ERROR_AUTHFAIL_SVNSSH = 8;
    
    public static final String FILE_FORMAT_DIR = "DIR" ;
    public static final String FILE_FORMAT_VALID = "VALID";
    public static final String FILE_FORMAT_INVALID = "INVALID";
    
    /**
     * The service compares stored and incoming flags against these with Integer.equals, so the
     * values must match what is persisted.
     */
    public static final Integer SYNC_FLAG_ENABLE = 1;
    public static final Integer SYNC_FLAG_DISABLE = 0;
    
    public static final String FILE_OVERSIZE = "OVERSIZE";
    /**
     * 1048576 is 1024 times 1024 bytes.
     */
    public static final int MAX_FILE_SIZE = 1048576 ;// file size in bytes, this is 1MB
    public static final int COMMIT_MESSAGE_LIMIT = 500;
    public static final int FILE_PATH_LIMIT = 2560;

}
