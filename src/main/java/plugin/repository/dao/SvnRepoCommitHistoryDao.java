/*
 * Contract for storing and querying commit revisions, their changed files and their links to bugs
 * of a project or service, keyed by repository id. Implementations also delete each kind of row
 * per repository and return the most recently stored revision number.
 */
package plugin.repository.dao;

import java.util.List;

import plugin.repository.model.RepoCommitHistoryFileModel;
import plugin.repository.model.RepoCommitHistoryModel;

public interface SvnRepoCommitHistoryDao {

    Long getLastRevisionIdFromDB(Integer repoId);

    void insertRepositoryCommitHistory(List<RepoCommitHistoryModel> listcommitHistoryModel);

    void insertRepositoryCommitHistoryFile(List<RepoCommitHistoryFileModel> listCommitHistoryFileModel);

    List<RepoCommitHistoryModel> getRepositoryCommitRecords(Integer repoId, Integer serviceId, Integer projectId, Integer bugId);

    List<RepoCommitHistoryFileModel> getRepositoryCommitFileRecords(Integer repoId, Long revision);

    void deleteRepositoryCommitHistory(Integer repositoryId);

    void deleteRepositoryCommitHistoryFile(Integer repositoryId);

    void deletePluginTranBug(Integer repositoryId);

    int insertPluginTranBug(Integer repoId, String projectKey, Integer serviceId, Integer projectId, Integer bugId);

}
