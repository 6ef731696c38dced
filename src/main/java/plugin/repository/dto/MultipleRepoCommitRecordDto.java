/*
 * Carries one repository's synchronized commit records and synchronization errors for display, as
 * plain fields read and written through getters and setters that do no checks and keep the
 * caller's list references.
 */
package plugin.repository.dto;

import java.util.List;

/**
 * This DTO class for displaying synchronized record of repository data and synchronized errors
 * 
 *
 */
public class MultipleRepoCommitRecordDto {

	Integer repositoryId;
	String repositoryName;
  /**
   * Both lists start as null until their setters run, and because the references are kept, a
   * caller that changes a list after setting it changes what the getter returns.
   */
  List<RepoCommitHistoryDto> listCommitHistoryDto;  
  List<RepoSynchErrorDto> listSvnErrorMsg;
  /**
   * The three flags default to false until set, and nothing here ties syncError to whether the
   * error list is empty.
   */
  boolean prevnetRepoAccessErrorLabel;	
  boolean syncError;
  boolean repoSettingEnableFlg;
  
  

  
	public boolean isRepoSettingEnableFlg() {
		return repoSettingEnableFlg;
	}
	public void setRepoSettingEnableFlg(boolean repoSettingEnableFlg) {
		this.repoSettingEnableFlg = repoSettingEnableFlg;
	}
	public Integer getRepositoryId() {
		return repositoryId;
	}
	public void setRepositoryId(Integer repositoryId) {
		this.repositoryId = repositoryId;
	}
	public String getRepositoryName() {
		return repositoryName;
	}
	public void setRepositoryName(String repositoryName) {
		this.repositoryName = repositoryName;
	}
	public boolean isSyncError() {
		return syncError;
	}
	public void setSyncError(boolean syncError) {
		this.syncError = syncError;
	}
	public List<RepoCommitHistoryDto> getListCommitHistoryDto() {
		return listCommitHistoryDto;
	}
	public void setListCommitHistoryDto(
			List<RepoCommitHistoryDto> listCommitHistoryDto) {
		this.listCommitHistoryDto = listCommitHistoryDto;
	}
	public List<RepoSynchErrorDto> getListSvnErrorMsg() {
		return listSvnErrorMsg;
	}
	public void setListSvnErrorMsg(List<RepoSynchErrorDto> listSvnErrorMsg) {
		this.listSvnErrorMsg = listSvnErrorMsg;
	}
	public boolean isPrevnetRepoAccessErrorLabel() {
		return prevnetRepoAccessErrorLabel;
	}
	public void setPrevnetRepoAccessErrorLabel(boolean prevnetRepoAccessErrorLabel) {
		this.prevnetRepoAccessErrorLabel = prevnetRepoAccessErrorLabel;
	}
	
}
