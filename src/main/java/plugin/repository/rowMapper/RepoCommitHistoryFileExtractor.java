package plugin.repository.rowMapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

import plugin.repository.model.RepoCommitHistoryFileModel;

/**
 * This is a custom Result extractor to map the file rows of a revision to file models: id is the
 * file row's id and repoRevision the id of its revision row.
 */
public class RepoCommitHistoryFileExtractor implements
		ResultSetExtractor<List<RepoCommitHistoryFileModel>> {

	@Override
	public List<RepoCommitHistoryFileModel> extractData(ResultSet rs)
			throws SQLException, DataAccessException {
		List<RepoCommitHistoryFileModel> listCommitHistoryFile = new ArrayList<RepoCommitHistoryFileModel>();
		while (rs.next()) {
			RepoCommitHistoryFileModel commitHistoryFileModel = new RepoCommitHistoryFileModel();
			commitHistoryFileModel.setId(rs.getInt("id"));
			commitHistoryFileModel.setRepoRevision(rs.getLong("revision_id"));
			commitHistoryFileModel.setFileName(rs.getString("ext_file_name"));
			commitHistoryFileModel.setChangeType(rs.getInt("change_type"));
			commitHistoryFileModel.setLineCountDesc(rs.getString("line_count"));
			listCommitHistoryFile.add(commitHistoryFileModel);
		}
		return listCommitHistoryFile;
	}

}
