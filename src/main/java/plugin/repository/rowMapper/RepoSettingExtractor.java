/*
 * Turns a JDBC result set of repository setting rows into a list of RepositorySettingModel
 * objects, one per row, reading columns by name with the same mapping as
 * RepositorySettingRowMapper but leaving the project lists unset.
 */
package plugin.repository.rowMapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

import plugin.repository.model.RepositorySettingModel;

/**
 * This is a custom Result extractor to map SVN Setting DB Result to the SVN Model Object.
 * 
 *
 */
public class RepoSettingExtractor implements
		ResultSetExtractor<List<RepositorySettingModel>> {

	@Override
	public List<RepositorySettingModel> extractData(ResultSet rs)
			throws SQLException, DataAccessException {
		// Returns null rather than an empty list when the result set itself is null, while a
		// result set with no rows gives an empty list.
		List<RepositorySettingModel> listRepoSetting = null;
		if (rs != null) {
			listRepoSetting = new ArrayList<RepositorySettingModel>();
			while (rs.next()) {
				RepositorySettingModel svnSettingModel = new RepositorySettingModel();
				// getInt returns 0 for a SQL NULL, so a null id, service, enable flag, type or
				// port column becomes 0 in the model rather than null.
				svnSettingModel.setRepositoryId(rs.getInt("repo_id"));
				svnSettingModel.setServiceId(rs.getInt("service_id"));
				svnSettingModel.setRepoSettingEnable(rs
						.getInt("setting_enable"));
				svnSettingModel.setRepoType(rs.getInt("repository_type"));
				svnSettingModel.setRepositoryName(rs.getString("repository_name"));
				svnSettingModel
						.setRepositoryPath(rs.getString("repository_path"));
				svnSettingModel.setRepoUserName(rs.getString("username"));
				svnSettingModel.setRepoPassword(rs.getString("password"));
				svnSettingModel.setRepoPrivateKey(rs.getString("private_key"));
				svnSettingModel
						.setRepoPassPhrase(rs.getString("passphrase"));
				svnSettingModel.setPortNumber(rs.getInt("port_number"));
				listRepoSetting.add(svnSettingModel);
			}

		}
		return listRepoSetting;
	}

}
