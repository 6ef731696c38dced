package plugin.repository.rowMapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

import plugin.repository.model.RepoCommitHistoryModel;

/**
 * This is a custom Result extractor to map the revision rows of a repository to commit history
 * models. The file lists are not set here.
 */
public class RepoCommitHistoryExtractor implements
		ResultSetExtractor<List<RepoCommitHistoryModel>> {

	@Override
	public List<RepoCommitHistoryModel> extractData(ResultSet rs)
			throws SQLException, DataAccessException {
		List<RepoCommitHistoryModel> listCommitHistory = new ArrayList<RepoCommitHistoryModel>();
		while (rs.next()) {
			RepoCommitHistoryModel commitHistoryModel = new RepoCommitHistoryModel();
			commitHistoryModel.setRepositoryId(rs.getInt("repo_id"));
			commitHistoryModel.setRevision(rs.getLong("ext_revision"));
			commitHistoryModel.setAuthor(rs.getString("author"));
			commitHistoryModel.setMessage(rs.getString("message"));
			commitHistoryModel.setDate(rs.getTimestamp("date"));
			listCommitHistory.add(commitHistoryModel);
		}
		return listCommitHistory;
	}

}
