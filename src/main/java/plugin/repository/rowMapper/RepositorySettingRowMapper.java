/*
 * Maps the current result set row into one RepositorySettingModel by column name, leaving the
 * project list, project ids, update date and user id unset for the caller.
 */
package plugin.repository.rowMapper;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

import plugin.repository.model.RepositorySettingModel;

public class RepositorySettingRowMapper implements RowMapper<RepositorySettingModel> {

	@Override
	public RepositorySettingModel mapRow(ResultSet rs, int rowNum) throws SQLException {
		RepositorySettingModel svnSettingModel = new RepositorySettingModel();
		// Numeric columns read with getInt become 0 on SQL NULL, while string columns such as the
		// password stay null.
		svnSettingModel.setRepositoryId(rs.getInt("repo_id"));
		svnSettingModel.setServiceId(rs.getInt("service_id"));
		svnSettingModel.setRepoSettingEnable(rs.getInt("setting_enable"));
		svnSettingModel.setRepoType(rs.getInt("repository_type"));
		svnSettingModel.setRepositoryName(rs.getString("repository_name"));
		svnSettingModel.setRepositoryPath(rs.getString("repository_path"));
		svnSettingModel.setRepoUserName(rs.getString("username"));
		svnSettingModel.setRepoPassword(rs.getString("password"));
		svnSettingModel.setRepoPrivateKey(rs.getString("private_key"));
		svnSettingModel.setRepoPassPhrase(rs.getString("passphrase"));
		svnSettingModel.setPortNumber(rs.getInt("port_number"));
		return svnSettingModel;
	}


}
