package plugin.repository.service;

import java.util.List;
import java.util.Locale;

import plugin.repository.dto.RepoCommitHistoryDto;
import plugin.repository.dto.RepoCommitHistoryFileDto;
import plugin.repository.dto.RepoSettingDto;
import plugin.repository.dto.RepoSynchErrorDto;

/**
 * getLatestRevisionIdForBug takes a project id, not a bug id. Revision ids are Long here, but
 * insertPluginTranBug takes the revision as a String. getUpdatedRepositoryData and
 * initialIntegration declare Exception, so callers must handle any failure. Every Locale parameter
 * is named messages.
 */
public interface SvnRepoCommitHistoryService {
	
	/**
	 * Insert repository commit history records
	 * 
	 * @param commitHistoryList
	 *            the commit history records to insert
	 */
	void insertRepositoryCommitHistory(
			List<RepoCommitHistoryDto> commitHistoryList);

	/**
	 * Get SVN Committed history for a bug
	 * 
	 * @param serviceId
	 * @param projectId
	 * @param bugId
	 * @param loginUserId
	 * @param messages
	 * @return the commit history records
	 */
	List<RepoCommitHistoryDto> getRepositoryCommitHistory(Integer serviceId,
			Integer projectId, Integer bugId, Integer loginUserId,
			Locale messages);

	/**
	 * Get latest revision id for a bug
	 * 
	 * @param projectId
	 * @return the latest revision id
	 */
	Long getLatestRevisionIdForBug(Integer projectId);

	/**
	 * This method gets the updated commit history data for a repository.
	 * 
	 * @param repoSettingDto
	 * @param repositoryId
	 * @param repositoryName
	 * @param lastRevisionIdinDb
	 * @param loginUserId
	 * @param messages
	 * @throws Exception 
	 */
	void getUpdatedRepositoryData(RepoSettingDto repoSettingDto, Integer repositoryId,
			String repositoryName, Long lastRevisionIdinDb, Integer loginUserId,
			Locale messages) throws Exception;

	/**
	 * Method used for getting updated files and code differences of a particular
	 * revision 
	 * @param repositoryId
	 * @param projectId
	 * @param revisionId
	 * @param loginUserId
	 * @param name
	 * @param thisBugId
	 * @param messages
	 * @return the files of the revision
	 */
	RepoCommitHistoryFileDto getRepositoryCommitFileContents(
			Integer repositoryId,Integer projectId,Long revisionId, Integer loginUserId, String name,
			Integer thisBugId, Locale messages);

	/**
	 * 
	 * Insert a revision number for a bug
	 * 
	 * @param bugId
	 * @param revisionNo
	 * @param repositoryId
	 * @param userId
	 * @param serviceId
	 * @return the insert result
	 */
	int insertPluginTranBug(Integer bugId, String revisionNo,
			Integer repositoryId, Integer userId, Integer serviceId);

	/**
	 * 
	 * Insert all commit revisions of a repository to database 
	 * for first time integration
	 * 
	 * @param repoSettingDto
	 * @param messages
	 * @throws Exception 
	 */
	void initialIntegration(RepoSettingDto repoSettingDto, Locale messages) throws Exception;

	/**
	 * Method for insert synchronize error
	 * 
	 * @param svnSynchErrorVo
	 */
	void insertRepositoryError(RepoSynchErrorDto svnSynchErrorVo);

	/**
	 * Check the commit history synchronization is running or not
	 * 
	 * @param repositoryId
	 * @return true if the synchronization is running
	 */
	boolean isIntegrationIsRunning(Integer repositoryId);

}
