/*
 * Offers static helpers used by the repository plugin: string slicing, localized message lookup
 * from one resource bundle, Base64 round-tripping, and filling a commit-history file DTO with its
 * change type and path parts. The change-type codes and display strings come from
 * RepositoryPluginConstant.
 */
package plugin.repository.util;

import java.nio.charset.Charset;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import plugin.repository.dto.RepoCommitHistoryFileDto;

public class CommonUtils {
	
	public static String substringAfterLast(String str, String separator) {
		// For "a/b/c" with "/", the last index is 3 and the result is "c". A missing separator, or
		// a separator at the very end as in "a/b/", gives "".
		int pos = str.lastIndexOf(separator);
		if (pos == -1 || pos == str.length() - separator.length()) {
		    return "";
		}
		return str.substring(pos + separator.length());
	}
	
	public static String getFileLabel(List<RepoCommitHistoryFileDto> listRepoCommitHistoryFileDto, Locale locale) {
		// Any count other than more than one, including an empty list, uses the singular label.
		if(listRepoCommitHistoryFileDto.size()>1) {
			return CommonUtils.getMessage("plugin.svn.svnTab.filesLabel",locale);
		}
		return CommonUtils.getMessage("plugin.svn.svnTab.fileLabel",locale);
	}
	
    public static String getMessage(String label, Locale locale) {
        String langFilePath = "publicResources/svnResourceStrings/messages";
        // A missing key makes ResourceBundle throw MissingResourceException rather than return
        // null.
        ResourceBundle bundle = ResourceBundle.getBundle(langFilePath, locale);
        return bundle.getString(label);
    }
	
    public static String base64Encode(String token) {
        // The input is encoded with the platform default charset, and Base64 output is ASCII, so
        // reading it back as UTF-8 is lossless. For example, "ab" gives "YWI=".
        byte[] encodedBytes = Base64.getEncoder().encode(token.getBytes());
        return new String(encodedBytes, Charset.forName("UTF-8"));
    }

    public static String base64Decode(String token) {
        // Input that is not valid Base64 makes the decoder throw IllegalArgumentException. The
        // decoded bytes are read as UTF-8.
        byte[] decodedBytes = Base64.getDecoder().decode(token.getBytes());
        return new String(decodedBytes, Charset.forName("UTF-8"));
    }
    

	/**
	 * Set File Type Details For Repository History for respective types
	 * 
	 * @param repositoryFileType
	 * @param repoCommitHistoryFileDto
	 */
	public static void setFileTypeDetails(String repositoryFileType,
	    RepoCommitHistoryFileDto repoCommitHistoryFileDto) {
	   // Both short and long codes are accepted. Anything that is not an add or modify code,
	   // including null, is treated as a delete.
	   if ("A".equals(repositoryFileType) || "ADD".equals(repositoryFileType)) {
	      repoCommitHistoryFileDto.setChangeType(RepositoryPluginConstant.ADD_NEW_FILE);
	      repoCommitHistoryFileDto.setDisplayChangeType(RepositoryPluginConstant.ADD_NEW_FILE_STRING);
	    } else if ("M".equals(repositoryFileType) || "MODIFY".equals(repositoryFileType)) {
	      repoCommitHistoryFileDto.setChangeType(RepositoryPluginConstant.UDATE_FILE);
	      repoCommitHistoryFileDto.setDisplayChangeType(RepositoryPluginConstant.UPDATE_FILE_STRING);
	    } else {
	      repoCommitHistoryFileDto.setChangeType(RepositoryPluginConstant.DELETE_FILE);
	      repoCommitHistoryFileDto.setDisplayChangeType(RepositoryPluginConstant.DELETE_FILE_STRING);
	    }
	  }
	
	
	/**
	 * Set File Path details For Repository History for respective types
	 * 
	 * @param calculatedFileNameWithPath
	 * @param repoCommitHistoryFileDto
	 */
	public static void setFilePathDetails(String calculatedFileNameWithPath,
	    RepoCommitHistoryFileDto repoCommitHistoryFileDto) {
	    // For "trunk/src/Main.java", fileName is "Main.java" and path is "/Main.java", keeping the
	    // last slash. Without a slash, lastIndexOf gives -1, so both fields hold the whole string.
	    if (calculatedFileNameWithPath != null && !calculatedFileNameWithPath.equals("")) {
	      repoCommitHistoryFileDto
	          .setFileName(calculatedFileNameWithPath.substring(calculatedFileNameWithPath.lastIndexOf("/") + 1));
	      repoCommitHistoryFileDto.setFileFullpath(calculatedFileNameWithPath);
	      repoCommitHistoryFileDto.setPath(calculatedFileNameWithPath.lastIndexOf("/") > -1
	          ? calculatedFileNameWithPath.substring(calculatedFileNameWithPath.lastIndexOf("/"))
	          : calculatedFileNameWithPath);
	    } else {
	      repoCommitHistoryFileDto.setFileName("");
	      repoCommitHistoryFileDto.setFileFullpath("");
	      repoCommitHistoryFileDto.setPath("");
	    }
	  }
	
}
