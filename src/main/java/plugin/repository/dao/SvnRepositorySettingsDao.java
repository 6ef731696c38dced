package plugin.repository.dao;

import java.util.List;
import java.util.Map;

import net.catcloud.plugin.Project;

import plugin.repository.model.RepoProjectListModel;
import plugin.repository.model.RepoSynchErrorModel;
import plugin.repository.model.RepositorySettingModel;
import plugin.repository.util.CatPluginException;

/**
 * SvnRepositorySettingsDao
 *
 */
public interface SvnRepositorySettingsDao {
    /**
     * Insert a repository based on the given setting
     * 
     * @param repositorySetting
     *            the repository setting
     */
    Integer saveRepositorySetting(RepositorySettingModel repositorySetting);

    /**
     * Returns list of repository settings based on service id.
     * 
     * @param serviceId
     */
    List<RepositorySettingModel> getRepositorySettingDetail(Integer serviceId);

    /**
     * Updates repository based on data available in object
     *
     * @param repositorySetting
     *            the new repository setting
     */
    void updateRepositorySetting(RepositorySettingModel repositorySetting);

    /**
     * Returns list of repository synch errors based on repo id
     * 
     * @param repoId
     */
    List<RepoSynchErrorModel> getRepositorySynchErrorDetails(Integer repoId);

    /**
     * updates repository sync error table based on data available in object
     *
     * @param repoSynchError
     *            the new repository synch erros
     */
    void insertRepositorySyncErros(RepoSynchErrorModel repoSynchError);

    /**
     * Clear repository synch errors based on repo id.
     *
     * @param repoId
     *            the repo id
     */
    void clearRepositorySynchErros(Integer repoId);

    /**
     * Sets the svn repository synch date based on system currenttime
     *
     * @param repoId
     *            the repo id
     */
    void updateSyncDate(Integer repoId);

    /**
     * Sets the svn settings lock
     *
     * @param repoId
     *            the repo id
     * @throws CatPluginException
     */
    void lockRepo(Integer repoId) throws CatPluginException;

    /**
     * Returns repository settings object based on repository id
     *
     * @param repoId
     * @param serviceId
     */
    RepositorySettingModel getRepositorySettingDetailByRepoId(Integer repoId, Integer serviceId);

    /**
     * Save project id's for the repo id
     *
     * @param repoId
     * @param projectIds
     */
    void saveRepositorySettingProjectIds(Integer repoId, List<Integer> projectIds);

    /**
     * delete project ids from plugin mst repository project based on repo id
     * 
     * @param repoId
     */
    void deleteProjectIdsFromPluginRepository(Integer repoId);

    /**
     * returns list of project ids based on repo id and service id
     * 
     * @param repoId
     * @param serviceId
     */
    List<Integer> getSelectedProjectIdsByRepoId(Integer repoId, Integer serviceId);

    /**
     * Gets the repository setting detail based on service id .
     *
     * @param serviceId
     *            the service id
     * @param projectMap
     * @return the repository setting detail by service id
     */
    List<RepositorySettingModel> getRepositorySettingDetailByServiceId(Integer serviceId, Map<Integer, Project> projectMap);

    /**
     * Delete repository settings based on service id and repo id
     *
     * @param serviceId
     *            the service id
     * @param repoId
     *            the repo id
     */
    void deleteRepositorySettings(Integer serviceId, Integer repoId);

    /**
     * Return the enabled repo count by service id and project id.
     *
     * @param serviceId
     *            the service id
     * @param projectId
     *            the project id
     * @return the repository count by service id
     */
    Integer getRepositoryEnableForService(Integer serviceId, Integer projectId);

    /**
     * Returns list of project name based on project ids and repositoryid.
     *
     * @param serviceId
     *            the service id
     * @param repoId
     *            the repo id
     * @return the projects list of repository
     */
    List<RepoProjectListModel> getProjectsListOfRepository(Integer repoId, Integer serviceId);

    /**
     * Returns list of project ids based on project ids and service id.
     *
     * @param projectIds
     *            the project ids
     * @param serviceId
     *            the service id
     * @param projectMap
     * @param repoId
     *            the repo id
     * @return the project ids whose repository count greater than five
     */
    List<Project> getProjectIdsWhoseRepositoryCountGreaterThanFive(List<Integer> projectIds, Integer serviceId, Map<Integer, Project> projectMap, Integer repoId);

    /**
     * Check whether the svn name already exists or not
     * @param serviceId
     * @param repoId
     * @param name
     */
    boolean isSvnNameAlreadyExist(Integer serviceId, Integer repoId, String name);

}
