package plugin.repository.service;

import java.util.List;
import java.util.Locale;

import plugin.repository.dto.RepoSettingDto;
import plugin.repository.dto.RepoSynchErrorDto;

/**
 * This class is used for getting and setting Repository Settings.
 */
public interface SvnRepositorySettingsService {

	/**
	  * This method is used to create repository for project. 
	  * @param repoSettingDto
	  * @param locale 
	  * @throws Exception 
	  */
	public void createRepositorySettings(RepoSettingDto repoSettingDto, Locale locale) throws Exception;
	
	/** 
	  * This method is used for getting repository settings.
	  */
	 public List<RepoSettingDto> getRepositorySetting(Integer serviceId, Integer projectId);
	
	/**
	 * This method is used for updating repository.
	 * @param repoSettingDto
	 */
	public void updateRepositorySetting(RepoSettingDto repoSettingDto);
	
	/**
	 * Lists the integration errors of a repository. The sync records a connection error
	 * for a repository and clears that repository's errors when the connection succeeds.
	 */
	public List<RepoSynchErrorDto> getRepositoryIntegrationErrors(Integer repoId, Locale locale);
	
	/**
	  * This method is used to test repository settings and return the errors.
	  */
	public String testRepositoryWithErros(RepoSettingDto repoSettingDto, Locale locale);
	
	/**
	  * This method is used for delete project
	  * <pre>
	  * 1) history/file records are deleted.
	  * </pre>
	  * @param repoId
	  */
	public void deleteRepositoryHistoryAndFiles(Integer repoId);
	
	/**
	  * This method is used to update synch date
	  */
	public void updateSyncDate(Integer repoId);

	/**
	 * getRepositoryCommitFileContents treats a null result as missing settings and returns an
	 * empty file dto.
	 */
	public RepoSettingDto getRepositorySettingByRepoId(Integer repoId, Integer serviceId);
	
	/**
	  * This method is used for delete repository
	  * <pre>
	  * 1) tables are deleted.
	  * </pre>
	  * @param serviceId
	  * @param repoId
	  */
	public void deleteRepositorySettings(Integer serviceId, Integer repoId);

	/**
	  * This method is used for getting Repository of a particular Service. 
	  */
	public List<RepoSettingDto> getRepositorySettingByServiceId(Integer serviceId, Locale locale);
	
	/**
	  * This method is used to check Repository is Already available or Not for Service. 
	  */
	public Integer getRepositoryEnableForService(Integer serviceId, Integer projectId);

	/**
	  * This method is used to Validate Provided projects is not mapped in to more than five Repositories
	  */
	public String validateProjectsInMaximumFiveRepositories(List<Integer> selectedProjectIdList, Integer serviceId, Locale locale,Integer repoIdToBeExcluded);
	
	/**
	  * This method is used to Validate if Provided Repository Name is already exist in the given Service
	  */
	public boolean validateRepositoryNameAlreadyExist(Integer serviceId, Integer repoId, String repoSettingName);

}
