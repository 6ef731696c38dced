package plugin.repository.service;

import java.util.List;
import java.util.Locale;

import plugin.repository.dto.RepoCommitHistoryDto;
import plugin.repository.dto.RepoCommitHistoryFileDto;
import plugin.repository.dto.RepoSettingDto;
import plugin.repository.dto.RepoSynchErrorDto;

/**
 * getUpdatedRepositoryData and initialIntegration declare Exception, so callers must handle any
 * failure.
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
	 * @param repoId
	 * @param serviceId
	 * @param projectId
	 * @param bugId
	 * @param locale
	 * @return the commit history records
	 */
	List<RepoCommitHistoryDto> getRepositoryCommitHistory(Integer repoId,
			Integer serviceId, Integer projectId, Integer bugId,
			Locale locale);

	/**
	 * Get latest revision id stored for a repository
	 * 
	 * @param repoId
	 * @return the latest revision id
	 */
	Long getLatestRevisionIdForRepository(Integer repoId);

	/**
	 * This method gets the updated commit history data for a repository.
	 * 
	 * @param repoSettingDto
	 * @param projectId
	 * @param serviceKey
	 * @param startRevision
	 * @param bugId
	 * @param locale
	 * @throws Exception 
	 */
	void getUpdatedRepositoryData(RepoSettingDto repoSettingDto, Integer projectId,
			String serviceKey, Long startRevision, Integer bugId,
			Locale locale) throws Exception;

	/**
	 * Method used for getting updated files and code differences of a particular
	 * revision 
	 * @param repoId
	 * @param serviceId
	 * @param endRevision
	 * @param projectId
	 * @param filePath
	 * @param fileType
	 * @param locale
	 * @return the files of the revision
	 */
	RepoCommitHistoryFileDto getRepositoryCommitFileContents(
			Integer repoId,Integer serviceId,Long endRevision, Integer projectId, String filePath,
			Integer fileType, Locale locale);

	/**
	 * 
	 * Insert a revision number for a bug
	 * 
	 * @param repoId
	 * @param projectKey
	 * @param serviceId
	 * @param projectId
	 * @param bugId
	 * @return the insert result
	 */
	int insertPluginTranBug(Integer repoId, String projectKey,
			Integer serviceId, Integer projectId, Integer bugId);

	/**
	 * 
	 * Insert all commit revisions of a repository to database 
	 * for first time integration
	 * 
	 * @param repoSettingDto
	 * @param locale
	 * @throws Exception 
	 */
	void initialIntegration(RepoSettingDto repoSettingDto, Locale locale) throws Exception;

	/**
	 * Method for insert synchronize error
	 * 
	 * @param repoSynchErrorDto
	 */
	void insertRepositoryError(RepoSynchErrorDto repoSynchErrorDto);

	/**
	 * Check the commit history synchronization is running or not
	 * 
	 * @param repoId
	 * @return true if the synchronization is running
	 */
	boolean isIntegrationIsRunning(Integer repoId);

}
