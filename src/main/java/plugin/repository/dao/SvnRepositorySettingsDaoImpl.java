/*
 * Reads and writes repository connection settings for a service in plugin_mst_repository_settings.
 * It also handles the projects linked to each repository in plugin_mst_repository_using_project
 * and the synchronisation error kept in plugin_mst_repository_error. Both JDBC templates are built
 * from one injected DataSource and are the only state the methods share; most statements use the
 * named-parameter template, while the plain one runs the positional error delete and the session
 * lock-timeout statements. The repo_id returned by saveRepositorySetting is the key the
 * project-link, error, lock and sync-date methods take, and those methods match on repo_id alone
 * rather than on service_id.
 */
package plugin.repository.dao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import net.catcloud.plugin.Project;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.CannotAcquireLockException;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Repository;

import plugin.repository.model.RepoProjectListModel;
import plugin.repository.model.RepoSynchErrorModel;
import plugin.repository.model.RepositorySettingModel;
import plugin.repository.rowMapper.RepoSettingExtractor;
import plugin.repository.rowMapper.RepoSynchErrorExtractor;
import plugin.repository.rowMapper.RepositorySettingRowExtractor;
import plugin.repository.rowMapper.RepositorySettingRowMapper;
import plugin.repository.util.CatPluginException;

@Repository
public class SvnRepositorySettingsDaoImpl implements SvnRepositorySettingsDao {

	/**
	 * Named-parameter template used by most statements; it is null until setDataSource runs, so no
	 * query method works before injection.
	 */
	private NamedParameterJdbcTemplate namedJdbcTemplate;
	/**
	 * Plain template for statements with positional or no parameters: the error delete and the
	 * session timeout settings in lockRepo.
	 */
	private JdbcTemplate jdbcTemplate;

	/**
	 * Builds both templates over the same DataSource, chosen by the dataSourceCust qualifier, so
	 * statements from either template reach one database.
	 */
	@Autowired
	@Qualifier("dataSourceCust")
	public void setDataSource(DataSource dataSource) {
		this.jdbcTemplate =  new JdbcTemplate(dataSource);
		this.namedJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
	}

	@Override
	public Integer saveRepositorySetting(RepositorySettingModel repoSettingModel) {

		// Receives the key the database generates for the inserted row, which the method returns
		// as the new repo_id.
		KeyHolder keyHolder = new GeneratedKeyHolder();

		final String insertSql = "insert into plugin_mst_repository_settings(service_id, setting_enable, repository_type, repository_name, "
						+ "repository_path, username, password, "
						+ " private_key, passphrase, port_number, update_date, update_user) "
						+ " values(:serviceId, :settingEnable, :repositoryType, :repositoryName, :repoPath, :repoUserName, :repoPassword, "
						+ " :repoPrivateKey, :repoPassPhrase, :portNumber, :updateDate, :updateUser)";

		MapSqlParameterSource param = new MapSqlParameterSource();
		param.addValue("serviceId", repoSettingModel.getServiceId());
		param.addValue("settingEnable", repoSettingModel.getRepoSettingEnable());
		param.addValue("repositoryType", repoSettingModel.getRepoType());
		param.addValue("repositoryName", repoSettingModel.getRepositoryName());
		param.addValue("repoPath", repoSettingModel.getRepositoryPath());
		param.addValue("repoUserName", repoSettingModel.getRepoUserName());
		param.addValue("repoPassword", repoSettingModel.getRepoPassword());
		// The private key and passphrase are bound only when present, while the port is always
		// bound, as SQL NULL when the model has none.
		if (repoSettingModel.getRepoPrivateKey() != null) {
			param.addValue("repoPrivateKey", repoSettingModel.getRepoPrivateKey());
		}
		if (repoSettingModel.getRepoPassPhrase() != null) {
			param.addValue("repoPassPhrase", repoSettingModel.getRepoPassPhrase());
		}

		if(repoSettingModel.getPortNumber() != null) {
			param.addValue("portNumber", repoSettingModel.getPortNumber());
		}else{
			param.addValue("portNumber", null);
		}

		// update_date comes from the application clock, unlike sync_date, which updateSyncDate
		// takes from the database's now().
		param.addValue("updateDate", new Date());
		param.addValue("updateUser", repoSettingModel.getUserId());

		namedJdbcTemplate.update(insertSql, param, keyHolder);

		// The returned id is the repo_id that the project-link, error, lock and sync-date methods
		// of this class take.
		return keyHolder.getKey().intValue();

	}

	@Override
	public List<RepositorySettingModel> getRepositorySettingDetail(Integer serviceId) {

		// Returns every settings row of the service whatever its setting_enable value; turning
		// rows into models is left to RepoSettingExtractor.
		String queryGetSvnSetting = "select * from plugin_mst_repository_settings where service_id = :serviceId";
		SqlParameterSource paramSource = new MapSqlParameterSource("serviceId", serviceId);

		try {
			return  namedJdbcTemplate.query(queryGetSvnSetting, paramSource, new RepoSettingExtractor());
		}
		catch (EmptyResultDataAccessException e) {
			return new ArrayList<RepositorySettingModel>();
		}

	}

	@Override
	public List<Integer> getSelectedProjectIdsByRepoId(Integer repoId, Integer serviceId) {
		// Joining the settings table restricts the result to a repository of the given service, so
		// a repoId from another service yields no project ids.
		String sql = "SELECT t2.project_id "
					+ "FROM plugin_mst_repository_settings t1 join plugin_mst_repository_using_project t2 on (t1.repo_id = t2.repo_id) "
					+ "where t1.service_id = :serviceId "
					+ "and t2.repo_id = :repoId";
		SqlParameterSource paramSource = new MapSqlParameterSource("serviceId", serviceId)
										 .addValue("repoId", repoId);
		try {
			return namedJdbcTemplate.query(sql, paramSource, new RowMapper<Integer>() {

				@Override
				public Integer mapRow(ResultSet rs, int rowNum) throws SQLException {
					return rs.getInt("project_id");
				}

			});
		} catch (EmptyResultDataAccessException e) {
			return null;
		}
	}

	@Override
	public List<Project> getProjectIdsWhoseRepositoryCountGreaterThanFive(
			List<Integer> selectedProjectIdList, Integer serviceId, final Map<Integer, Project> mapProject, Integer repoId) {

		// Counts, for each selected project, how many of the service's repositories are linked to
		// it.
		String sql = " SELECT count(t2.repo_id) cnt, t2.project_id "
				+ "\tFROM plugin_mst_repository_settings t1  "
				+ "\t\t\tjoin plugin_mst_repository_using_project t2 on (t1.repo_id = t2.repo_id)             where t1.service_id = :serviceId "
				+ "  and t2.project_id in (:projectIds) ";
		MapSqlParameterSource paramSource = new MapSqlParameterSource("serviceId", serviceId)
											.addValue("projectIds", selectedProjectIdList);

		// exclude the repository being edited from the count
		if (repoId != null && repoId != -1) {
			sql += " and t1.repo_id != :repoId ";
			paramSource.addValue("repoId", repoId);
		}

		// The HAVING filter keeps projects whose count is 5 or more, the value bound just below.
		sql += " group by t2.project_id "
			 + " having cnt >= :maxProjectCount ";

		paramSource.addValue("maxProjectCount", 5);

		try {
			return namedJdbcTemplate.query(sql, paramSource, new RowMapper<Project>() {

				@Override
				public Project mapRow(ResultSet rs, int rowNum) throws SQLException {
					// Each row becomes the Project that mapProject holds for that id; an id
					// missing from the map gives a null element in the list.
					return mapProject.get(rs.getInt("project_id"));
				}

			});
		} catch (EmptyResultDataAccessException e) {
			return null;
		}
	}

	@Override
	public boolean isSvnNameAlreadyExist(Integer serviceId, Integer repoId, String repoSettingName) {

		String sql = " SELECT count(1) "
				+ " \tFROM plugin_mst_repository_settings t1 "
				+ "             where t1.service_id = :serviceId "
				+ " and t1.repository_name =:repoSettingName ";
		MapSqlParameterSource paramSource = new MapSqlParameterSource("serviceId", serviceId);

		// Excluding the repository's own row lets it keep its current name without a clash.
		// Example: the name trunk is used only by repo 7; checking trunk with repoId 7 counts 0
		// and returns false, while with repoId null it counts 1 and returns true.
		if (repoId != null && repoId != -1) {
			sql += " and t1.repo_id not in(:repoId) ";
			paramSource.addValue("repoId", repoId);
		}

		paramSource.addValue("repoSettingName", repoSettingName);


		try {
			// count(1) always yields exactly one row, so count holds a number even when no
			// repository matches.
			Integer count = namedJdbcTemplate.queryForObject(sql, paramSource, Integer.class);
			if (count > 0) return true;
			else return false;
		} catch (EmptyResultDataAccessException e) {
			return false;
		}
	}

	@Override
	public RepositorySettingModel getRepositorySettingDetailByRepoId(Integer repoId, Integer serviceId) {

		// Matching service_id as well means a repoId belonging to another service returns null,
		// just as an unknown repoId does.
		String queryGetSvnSetting = "select * from plugin_mst_repository_settings where service_id = :serviceId and repo_id = :repoId";
		SqlParameterSource paramSource = new MapSqlParameterSource("serviceId", serviceId)
										 .addValue("repoId", repoId);

		try {
			return namedJdbcTemplate.queryForObject(queryGetSvnSetting, paramSource, new RepositorySettingRowMapper());
		}
		catch (EmptyResultDataAccessException e) {
			return null;
		}

	}

	@Override
	public void updateRepositorySetting(RepositorySettingModel repositorySettingModel) {

		StringBuilder updateSql = new StringBuilder();
		MapSqlParameterSource param = new MapSqlParameterSource();
		// A setting_enable of 0 only switches the repository off and stamps the update, leaving
		// name, path, credentials and port as stored. Any other value rewrites every editable
		// column, writing NULL for an absent key, passphrase or port.
		if (repositorySettingModel.getRepoSettingEnable() == 0) {
			updateSql.append("update plugin_mst_repository_settings set setting_enable = :repoEnable, update_date = :updateDate, update_user = :updateUser");
			param.addValue("repoEnable", repositorySettingModel.getRepoSettingEnable());
			param.addValue("updateDate", new Date());
			param.addValue("updateUser", repositorySettingModel.getUserId());
		}
		else {
			updateSql.append("update plugin_mst_repository_settings set setting_enable = :repoEnable, repository_name = :repoName, repository_type = :repoType, ");
			updateSql.append("repository_path = :repositoryPath, username = :repoUserName, password = :repoPassword,");
			updateSql.append("private_key = :repoPrivateKey, passphrase = :repoPassPhrase, port_number = :portNumber, update_date = :updateDate, update_user = :updateUser");
			param.addValue("repoEnable", repositorySettingModel.getRepoSettingEnable());
			param.addValue("repoType", repositorySettingModel.getRepoType());
			param.addValue("repositoryPath", repositorySettingModel.getRepositoryPath());
			param.addValue("repoUserName", repositorySettingModel.getRepoUserName());
			param.addValue("repoPassword", repositorySettingModel.getRepoPassword());
			param.addValue("repoPrivateKey", repositorySettingModel.getRepoPrivateKey());
			param.addValue("repoPassPhrase", repositorySettingModel.getRepoPassPhrase());
			param.addValue("repoName", repositorySettingModel.getRepositoryName());
			if (repositorySettingModel.getPortNumber() != null) {
				param.addValue("portNumber", repositorySettingModel.getPortNumber());
			} else {
				param.addValue("portNumber", null);
			}
			param.addValue("updateDate", new Date());
			param.addValue("updateUser", repositorySettingModel.getUserId());
		}
		// Both branches end in the same WHERE clause, so the service_id check applies whichever
		// columns are set.
		updateSql.append(" where service_id = :serviceId and repo_id = :repoId ");

		param.addValue("serviceId", repositorySettingModel.getServiceId());
		param.addValue("repoId", repositorySettingModel.getRepositoryId());

		namedJdbcTemplate.update(updateSql.toString(), param);

	}

	@Override
	public List<RepoSynchErrorModel> getRepositorySynchErrorDetails(Integer repoId) {

		String queryGetSvnErros = "select * from plugin_mst_repository_error where repo_id = :repoId";
		SqlParameterSource paramSource = new MapSqlParameterSource("repoId", repoId);
		List<RepoSynchErrorModel> listSvnErrorModel = new ArrayList<RepoSynchErrorModel>();
		try {
			// Rows are turned into models by RepoSynchErrorExtractor; the list created above is
			// returned if the query throws EmptyResultDataAccessException.
			listSvnErrorModel =  namedJdbcTemplate.query(queryGetSvnErros, paramSource, new RepoSynchErrorExtractor());
		} catch (EmptyResultDataAccessException e) {
			return listSvnErrorModel;
		}
		return listSvnErrorModel;
	}
	
	@Override
	public void insertRepositorySyncErros(RepoSynchErrorModel svnErrorModel) {

		// Deletes every earlier error row of the repository first, so after this call its only
		// error row is the one inserted here.
		clearRepositorySynchErros(svnErrorModel.getRepoId());
		
		// Each error carries two message texts, stored in the error_info_en and error_info_ja
		// columns.
		final String insertErrorInfoSql = "insert into plugin_mst_repository_error(repo_id, error_id,update_date,error_info_en,error_info_ja) "
				+ " values(:repoId,:errorId,:updateDate,:errorTextEn,:errorTextJa)";
						
		MapSqlParameterSource param = new MapSqlParameterSource();
		param.addValue("repoId", svnErrorModel.getRepoId());
		param.addValue("errorId", svnErrorModel.getErrorId());
		param.addValue("updateDate", new Date());
		param.addValue("errorTextEn", svnErrorModel.getErrorMsgEn());
		param.addValue("errorTextJa", svnErrorModel.getErrorMsgJa());

		namedJdbcTemplate.update(insertErrorInfoSql,param);
	}

	@Override
	public void clearRepositorySynchErros(Integer repositoryId) {
		// Removes all error rows of the repository; insertRepositorySyncErros also calls it before
		// each insert.
		jdbcTemplate.update("delete from plugin_mst_repository_error where repo_id=?",repositoryId);
	}
	
	@Override
	public void updateSyncDate(Integer repoId) {

		MapSqlParameterSource param = new MapSqlParameterSource();
		param.addValue("repoId", repoId);

		// sync_date is set by the database's now(), so it follows the database clock rather than
		// the application's.
		namedJdbcTemplate.update("UPDATE plugin_mst_repository_settings SET sync_date=now() WHERE repo_id=:repoId",param);
	}

	/**
	 * Takes a row lock on the repository's settings row with SELECT ... FOR UPDATE. The lock lasts
	 * until the enclosing transaction ends, so it only guards work done in that same transaction.
	 * A lock error becomes CatPluginException(1), and an unknown repoId surfaces as
	 * EmptyResultDataAccessException from queryForObject.
	 */
	@Override
	public void lockRepo(Integer repositoryId) throws CatPluginException {
		// fail at once instead of waiting when the row is already locked
		try {
			// The session setting reaches the select below only when both templates use one
			// connection, as they do inside a Spring-managed transaction. If this statement fails,
			// the error is dropped and the select waits for the usual timeout.
			jdbcTemplate.update("set session innodb_lock_wait_timeout = 0");
		} catch (Exception e) {
			//no operation
		}
		String sql = "select repo_id from plugin_mst_repository_settings where repo_id=:repoId for update";
		MapSqlParameterSource sqlParameterSource = new MapSqlParameterSource("repoId", repositoryId);
		try {
			// Only the lock matters here; the returned repo_id is discarded.
			namedJdbcTemplate.queryForObject(sql, sqlParameterSource, Integer.class);
		} catch (CannotAcquireLockException e) {
			//lock失敗
			throw new CatPluginException(1);
		} finally {
			try {
				// Puts the session lock wait back to the server-wide default, whether or not the lock
				// was taken, so later statements on this connection wait normally again. A failure
				// here is ignored, like the one above.
				jdbcTemplate.update(" set session  innodb_lock_wait_timeout  = @@global.innodb_lock_wait_timeout");
			} catch (Exception e) {
				//no operation
			}
		}
	}

	@Override
	public void saveRepositorySettingProjectIds(Integer generatedRepoId, List<Integer> projectIds) {
		
		StringBuilder sb = new StringBuilder(" INSERT INTO plugin_mst_repository_using_project(repo_id, project_id) ");
		sb.append(" values(:repoId,:projectId) ");
		
		// Builds one parameter set per project id, all sharing the same repo_id, and sends them as
		// a single batch insert; an empty list gives an empty batch.
		SqlParameterSource[] batchArgs = new SqlParameterSource[projectIds.size()];
		int i = 0;
		for (Integer projectId : projectIds) {
			MapSqlParameterSource parameterSource = new MapSqlParameterSource("projectId", projectId);
			parameterSource.addValue("repoId", generatedRepoId);
			batchArgs[i] = parameterSource;
			i++;
		}
		
		namedJdbcTemplate.batchUpdate(sb.toString(), batchArgs);
	}

	@Override
	public void deleteProjectIdsFromPluginRepository(Integer repoId) {
		MapSqlParameterSource param = new MapSqlParameterSource();
		param.addValue("repoId", repoId);
		// Removes every project link of the repository, matching only repo_id and not the service.
		namedJdbcTemplate.update("DELETE from plugin_mst_repository_using_project WHERE repo_id=:repoId",param);
	}
	
	@Override
	public void deleteRepositorySettings(Integer serviceId, Integer repoId) {
		MapSqlParameterSource param = new MapSqlParameterSource();
		param.addValue("repoId", repoId);
		param.addValue("serviceId", serviceId);
		// Deletes only the settings row; project links and error rows are removed by
		// deleteProjectIdsFromPluginRepository and clearRepositorySynchErros.
		namedJdbcTemplate.update("DELETE from plugin_mst_repository_settings WHERE service_id = :serviceId and repo_id=:repoId",param);
	}

	@Override
	public List<RepositorySettingModel> getRepositorySettingDetailByServiceId(Integer serviceId, final Map<Integer, Project> mapProject) {
		// The left join keeps repositories with no linked project, giving one row per
		// repository-project pair, or a single row with null link columns.
		// RepositorySettingRowExtractor receives mapProject to turn those rows into settings
		// models.
		String queryGetSvnSetting = "SELECT t1.*, t2.* FROM plugin_mst_repository_settings t1 left join plugin_mst_repository_using_project t2 on (t1.repo_id = t2.repo_id) where service_id = :serviceId";
		SqlParameterSource paramSource = new MapSqlParameterSource("serviceId", serviceId);

		try {
			return  namedJdbcTemplate.query(queryGetSvnSetting, paramSource, new RepositorySettingRowExtractor(mapProject));
		}
		catch (EmptyResultDataAccessException e) {
			return null;
		}
	}

	@Override
	public Integer getRepositoryEnableForService(Integer serviceId,
			Integer projectId) {
		// Counts the enabled repositories of the service that are linked to the project, so a
		// result above 0 means the project has at least one. COUNT returns one row even when
		// nothing matches.
		String query = "SELECT COUNT(*) FROM plugin_mst_repository_settings pmrs "
						+ "JOIN plugin_mst_repository_using_project pmrup "
						+ "ON(pmrs.repo_id = pmrup.repo_id)"
						+ "WHERE pmrs.service_id = :serviceId AND pmrup.project_id = :projectId "
						+ "AND pmrs.setting_enable = 1";
		
		MapSqlParameterSource paramSource = new MapSqlParameterSource("serviceId",serviceId);
		paramSource.addValue("projectId", projectId);
		
		try {
			return	namedJdbcTemplate.queryForObject(query, paramSource, Integer.class);
		} catch (EmptyResultDataAccessException e) {
			return 0;
		}
		
		
	}

	@Override
	public List<RepoProjectListModel> getProjectsListOfRepository(Integer repoId, Integer serviceId) {
		String query = "SELECT pmrs.service_id, pmrs.repo_id, pmrup.project_id FROM plugin_mst_repository_settings pmrs "
						+ " JOIN plugin_mst_repository_using_project pmrup "
						+ " ON (pmrs.repo_id = pmrup.repo_id)"
						+ " WHERE pmrs.service_id = :serviceId AND pmrs.repo_id = :repoId";
		
		MapSqlParameterSource paramSource = new MapSqlParameterSource("serviceId",serviceId);
		paramSource.addValue("repoId", repoId);
		
		try {
			// Builds one RepoProjectListModel per project linked to the repository. The list is
			// empty when the repository has no links or does not belong to the service.
			return  namedJdbcTemplate.query(query, paramSource, new ResultSetExtractor<List<RepoProjectListModel>>(){

				@Override
				public List<RepoProjectListModel> extractData(ResultSet rs) throws SQLException, DataAccessException {

					List<RepoProjectListModel> listRepoProjectListModel = new ArrayList<RepoProjectListModel>();
					while(rs.next()) {
						RepoProjectListModel repoProjectListModel = new RepoProjectListModel();
						
						repoProjectListModel.setProjectId(rs.getInt("pmrup.project_id"));
						repoProjectListModel.setRepoId(rs.getInt("pmrs.repo_id"));
						repoProjectListModel.setServiceId(rs.getInt("pmrs.service_id"));
						
						listRepoProjectListModel.add(repoProjectListModel);
					}
					
					return listRepoProjectListModel;
					
				}
				
			});
		} catch (EmptyResultDataAccessException e) {
			return  new ArrayList<RepoProjectListModel>();
		}

	}
	
}
