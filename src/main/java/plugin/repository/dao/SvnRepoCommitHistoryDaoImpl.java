/*
 * Stores commit revisions, their changed files and their bug links in plugin tables, and reads
 * them back for a repository. To save new commits, call insertRepositoryCommitHistory before
 * insertRepositoryCommitHistoryFile with the same file models. The first stamps each file model
 * with its revision's generated row id, and the second writes that id as revision_id.
 * insertPluginTranBug then links the stored revisions to bugs by matching commit messages. Both
 * templates wrap the one qualified data source. Deleting a repository's files must come before
 * deleting its revisions, because the file delete finds its rows through the revision table.
 */
package plugin.repository.dao;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Repository;

import plugin.repository.model.RepoCommitHistoryFileModel;
import plugin.repository.model.RepoCommitHistoryModel;
import plugin.repository.rowMapper.RepoCommitHistoryExtractor;
import plugin.repository.rowMapper.RepoCommitHistoryFileExtractor;

@Repository
public class SvnRepoCommitHistoryDaoImpl implements SvnRepoCommitHistoryDao {
    /**
     * Picks the newest stored revision by commit date, not by revision number, and returns at most
     * one row.
     */
    private static final String QUERY_LATEST_REVISION_ID = "SELECT ext_revision FROM plugin_tran_repository_revision WHERE repo_id=:repoId ORDER BY date DESC limit 1";
    private NamedParameterJdbcTemplate namedJdbcTemplate;
    private JdbcTemplate jdbcTemplate;

    @Autowired
    public void setDataSource(@Qualifier("dataSourceCust") DataSource dataSource) {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
        this.namedJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
    }

    /**
     * Gets last revision id from db.
     *
     * @param repoId
     *            the repo id
     * @return the last revision id from db
     */
    @Override
    public Long getLastRevisionIdFromDB(Integer repoId) {
        MapSqlParameterSource paramMap = new MapSqlParameterSource();
        paramMap.addValue("repoId", repoId);

        try {
            return namedJdbcTemplate.queryForObject(QUERY_LATEST_REVISION_ID, paramMap, Long.class);
        } catch (EmptyResultDataAccessException ex) {
            // A repository with no stored revisions yields 0, so callers get a number instead of
            // an exception.
            return 0L;
        }
    }

    /**
     * Insert repository commit history.
     *
     * @param listcommitHistoryModel
     *            the listcommit history model
     */
    @Override
    public void insertRepositoryCommitHistory(List<RepoCommitHistoryModel> listcommitHistoryModel) {

        // Rows are inserted one at a time rather than in a batch so that each insert's generated
        // key can be read back.
        for (RepoCommitHistoryModel repoCommitHistoryModel : listcommitHistoryModel) {
            KeyHolder keyHolder = new GeneratedKeyHolder();
            String sql = "INSERT INTO plugin_tran_repository_revision (repo_id, ext_revision, author, date ,message) VALUES (:repoId, :revisionId, :author, :date, :message)";
            MapSqlParameterSource paramMap = new MapSqlParameterSource();
            paramMap.addValue("repoId", repoCommitHistoryModel.getRepositoryId());
            paramMap.addValue("revisionId", repoCommitHistoryModel.getRevision());
            paramMap.addValue("author", repoCommitHistoryModel.getAuthor());
            paramMap.addValue("date", repoCommitHistoryModel.getDate());
            paramMap.addValue("message", repoCommitHistoryModel.getMessage());

            namedJdbcTemplate.update(sql, paramMap, keyHolder);
            // The file list must not be null; an empty list just leaves nothing to stamp.
            List<RepoCommitHistoryFileModel> listcommitHistoryFileModel = repoCommitHistoryModel.getListCommitHistoryFileModel();
            for (RepoCommitHistoryFileModel commitHistoryFilemodel : listcommitHistoryFileModel) {
                // Every file of this revision gets the new revision row id, which
                // insertRepositoryCommitHistoryFile later writes as revision_id.
                commitHistoryFilemodel.setId(keyHolder.getKey().intValue());
            }
        }

    }

    /**
     * Links repository revisions to bugs whose alias appears in the commit message.
     *
     * @param repoId
     *            the repo id
     * @param projectKey
     *            the project key
     * @param serviceId
     *            the service id
     * @param projectId
     *            the project id
     * @param bugId
     *            the bug id, or null for all bugs
     * @return the number of inserted rows
     */
    @Override
    public int insertPluginTranBug(Integer repoId, String projectKey, Integer serviceId, Integer projectId, Integer bugId) {
        // A projectId of 0 switches to the service-level bug table; projectId must not be null, or
        // equals throws.
        String tableName = "tran_bug";

        if (projectId.equals(0)) {
            tableName = "tran_service_bug";
        }

        // Inserts a link for each revision of this repository and service whose message names a
        // bug. It skips revisions whose row id is at or below the highest one already linked to
        // that repository, project and bug, so a rerun adds no duplicates. The message is cast to
        // binary, so matching is case-sensitive. It must contain projectKey, then the bug's alias,
        // then end of text or a non-digit: with projectKey ABC- and alias 12, 'ABC-12 done'
        // matches but 'ABC-123' does not. projectKey is spliced into the pattern, so regex
        // characters in it act as regex.
        String qryInsertplugTranBug = "INSERT into plugin_tran_bug (repo_id, project_id, bug_id,repo_revision_id) "
                +
                "select r.repo_id, tb.project_id, tb.bug_id, r.id " +
                "from plugin_tran_repository_revision r " +
                "join plugin_mst_repository_settings rs on (rs.repo_id = r.repo_id) " +
                "join " + tableName + " tb on (tb.service_id = rs.service_id and tb.project_id =:projectId) " +
                "where r.id > (select ifnull(max(tb1.repo_revision_id),0) from plugin_tran_bug tb1 where tb1.repo_id = r.repo_id  and tb1.project_id = tb.project_id  and tb1.bug_id = tb.bug_id)"
                +
                " and CAST(r.message  AS BINARY) rlike concat( :projectKey,tb.alias_bug_id,'($|[^0-9])' ) and rs.service_id = :serviceId and rs.repo_id =:repoId ";
        MapSqlParameterSource paramMap = new MapSqlParameterSource();
        paramMap.addValue("projectId", projectId);
        paramMap.addValue("serviceId", serviceId);
        paramMap.addValue("repoId", repoId);
        paramMap.addValue("projectKey", projectKey);
        // A null bugId leaves this filter off, linking every matching bug of the project at once.
        if(null != bugId){
            qryInsertplugTranBug+=" and  tb.bug_id = :bugId";
            paramMap.addValue("bugId", bugId);
        }
        // Returns how many link rows were added; this is 0 when nothing new matched.
        return namedJdbcTemplate.update(qryInsertplugTranBug, paramMap);
    }

    /**
     * Insert repository commit history file.
     *
     * @param listCommitHistoryFileModel
     *            the list commit history file model
     */
    @Override
    public void insertRepositoryCommitHistoryFile(final List<RepoCommitHistoryFileModel> listCommitHistoryFileModel) {
        final String SQL = "INSERT INTO plugin_tran_repository_file (revision_id, ext_file_name, change_type, line_count) VALUES (?, ?, ?, ?)";

        // Sends one batch whose size is the list size; an empty list sends no rows.
        jdbcTemplate.batchUpdate(SQL, new BatchPreparedStatementSetter() {

            @Override
            public void setValues(PreparedStatement ps, int i) throws SQLException {
                RepoCommitHistoryFileModel commitHistoryFileModel = listCommitHistoryFileModel.get(i);
                // setObject with an explicit SQL type lets a null id be written as SQL NULL.
                ps.setObject(1, commitHistoryFileModel.getId(), Types.BIGINT);
                ps.setString(2, commitHistoryFileModel.getFileName());
                ps.setInt(3, commitHistoryFileModel.getChangeType());
                ps.setString(4, commitHistoryFileModel.getLineCountDesc());
            }

            @Override
            public int getBatchSize() {
                return listCommitHistoryFileModel.size();
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<RepoCommitHistoryModel> getRepositoryCommitRecords(Integer repoId, Integer serviceId, Integer projectId, Integer bugId) {
        
        // Uses the same projectId 0 switch as insertPluginTranBug, so reads look in the table the
        // links were built from.
        String tableName = "tran_bug";

        if (projectId.equals(0)) {
            tableName = "tran_service_bug";
        }
        
        // Walks from the bug links to their revisions and to the bug row, keeping only the given
        // bug, repository, service and project. The filters sit in the inner join's ON clause,
        // which filters the same as a WHERE would. Newest commits come first.
        String queryCommitRecord = "SELECT p.repo_id, p.ext_revision, p.author, p.message, p.date FROM plugin_tran_bug tb1  "
                + "JOIN plugin_tran_repository_revision p ON(tb1.repo_revision_id = p.id)  JOIN "+ tableName +" tb on (tb.bug_id = tb1.bug_id and tb.service_id =:serviceId and tb.project_id = tb1.project_id) "
                + " and tb.bug_id = :bugId AND p.repo_id = :repoId and tb.project_id =:projectId order by p.date DESC";
        MapSqlParameterSource paramMap = new MapSqlParameterSource();
        paramMap.addValue("bugId", bugId);
        paramMap.addValue("repoId", repoId);
        paramMap.addValue("serviceId", serviceId);
        paramMap.addValue("projectId", projectId);
        // EmptyResultDataAccessException is mapped to null, so callers should handle null as well
        // as a list.
        try {
            return  namedJdbcTemplate.query(queryCommitRecord, paramMap, new RepoCommitHistoryExtractor());
        } catch (EmptyResultDataAccessException ex) {
            return null;
        }
    }

    /**
     * Finds files by the external revision number within one repository, not by the internal
     * revision row id, with the newest file row first.
     */
    private static final String QUERY_GET_COMMIT_FILE = "SELECT t1.id, t1.revision_id, t1.ext_file_name, t1.change_type, t1.line_count "
            + " FROM plugin_tran_repository_file t1 " + " join plugin_tran_repository_revision t2 on(t2.id = t1.revision_id)"
            + " WHERE t2.ext_revision= :revisionId and t2.repo_id =:repoId " + " ORDER BY id DESC ";

    /**
     * {@inheritDoc}
     */
    @Override
    public List<RepoCommitHistoryFileModel> getRepositoryCommitFileRecords(Integer repoId, Long revision) {
        MapSqlParameterSource paramMap = new MapSqlParameterSource();
        paramMap.addValue("revisionId", revision);
        paramMap.addValue("repoId", repoId);
        // As above, that exception becomes null rather than an empty list.
        try {
            return namedJdbcTemplate.query(QUERY_GET_COMMIT_FILE, paramMap, new RepoCommitHistoryFileExtractor());
        } catch (EmptyResultDataAccessException ex) {
            return null;
        }
    }

    @Override
    public void deletePluginTranBug(Integer repositoryId) {
        // Removes only bug links; the repository's revisions and files stay.
        String qryDeleteCommitHistory = "DELETE FROM plugin_tran_bug WHERE repo_id = :repositoryId";
        MapSqlParameterSource params = new MapSqlParameterSource("repositoryId", repositoryId);
        namedJdbcTemplate.update(qryDeleteCommitHistory, params);
    }

    @Override
    public void deleteRepositoryCommitHistory(Integer repositoryId) {
        String qryDeleteCommitHistory = "DELETE FROM plugin_tran_repository_revision WHERE repo_id = :repositoryId";
        MapSqlParameterSource params = new MapSqlParameterSource("repositoryId", repositoryId);
        namedJdbcTemplate.update(qryDeleteCommitHistory, params);
    }

    @Override
    public void deleteRepositoryCommitHistoryFile(Integer repositoryId) {
        // Files are matched to the repository through their revision rows. Run this before
        // deleteRepositoryCommitHistory, or the join finds nothing and the file rows stay.
        String qryDeleteCommitHistoryFile = "DELETE t1 FROM plugin_tran_repository_file t1"
                + " JOIN plugin_tran_repository_revision t2 ON(t2.id = t1.revision_id) WHERE t2.repo_id = :repositoryId ";
        MapSqlParameterSource params = new MapSqlParameterSource("repositoryId", repositoryId);
        namedJdbcTemplate.update(qryDeleteCommitHistoryFile, params);
    }
}
