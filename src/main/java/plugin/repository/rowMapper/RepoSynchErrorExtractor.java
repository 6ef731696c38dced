/*
 * Turns every row of an error query into a RepoSynchErrorModel and returns them in the order the
 * query gives them.
 */
package plugin.repository.rowMapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

import plugin.repository.model.RepoSynchErrorModel;

/**
 * This is a custom Result extractor to map the error rows of a repository to error models.
 */
public class RepoSynchErrorExtractor implements
		ResultSetExtractor<List<RepoSynchErrorModel>> {

	@Override
	public List<RepoSynchErrorModel> extractData(ResultSet rs)
			throws SQLException, DataAccessException {
		// An empty result gives an empty list, never null.
		List<RepoSynchErrorModel> listSynchError = new ArrayList<RepoSynchErrorModel>();
		while (rs.next()) {
			RepoSynchErrorModel synchErrorModel = new RepoSynchErrorModel();
			synchErrorModel.setRepoId(rs.getInt("repo_id"));
			// getInt returns 0 for a NULL repo_id or error_id, so the model never holds null in
			// those fields.
			synchErrorModel.setErrorId(rs.getInt("error_id"));
			// getTimestamp keeps the time of day, and a NULL update_date leaves the date null.
			synchErrorModel.setErrorUpdateDate(rs.getTimestamp("update_date"));
			synchErrorModel.setErrorMsgEn(rs.getString("error_info_en"));
			synchErrorModel.setErrorMsgJa(rs.getString("error_info_ja"));
			listSynchError.add(synchErrorModel);
		}
		return listSynchError;
	}

}
