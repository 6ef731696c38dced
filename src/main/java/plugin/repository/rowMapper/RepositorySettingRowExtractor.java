/*
 * Builds one RepositorySettingModel per repository from rows that pair a repository with a project
 * id, attaching the matching Project objects from the map given to the constructor. The first row
 * of each repo_id is mapped by RepositorySettingRowMapper and given a new project list, and later
 * rows for that id only add their project. For rows (1,10), (1,11), (2,10) with all projects in
 * the map, the result is repo 1 with projects 10 and 11, then repo 2 with project 10.
 */
package plugin.repository.rowMapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.catcloud.plugin.Project;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

import plugin.repository.model.RepositorySettingModel;

public class RepositorySettingRowExtractor implements
		ResultSetExtractor<List<RepositorySettingModel>> {

	/**
	 * Project ids absent from this map are skipped rather than failing, so a repository can end
	 * with an empty project list.
	 */
	private Map<Integer, Project> mapProject;

	public RepositorySettingRowExtractor(Map<Integer, Project> mapProject) {
		this.mapProject = mapProject;
	}

	/**
	 * Groups the rows of each repository into one setting model that holds
	 * the projects linked to it.
	 */
	@Override
	public List<RepositorySettingModel> extractData(ResultSet rs)
			throws SQLException, DataAccessException {

		RepositorySettingRowMapper rowMapper = new RepositorySettingRowMapper();
		List<RepositorySettingModel> repositorySettingModelList = new ArrayList<RepositorySettingModel>();
		Map<Integer, List<Project>> repoIds = new HashMap<Integer, List<Project>>();
		RepositorySettingModel model = null;
		List<Project> selectedProjectList = null;
		int rowNum = 0;
		while (rs.next()) {
			Integer repoId = rs.getInt("repo_id");
			// A SQL NULL project_id reads as 0, which finds no project unless the map holds key 0.
			Integer projectId = rs.getInt("project_id");
			if (repoIds.containsKey(repoId)) {
				Project project = this.mapProject.get(projectId);
				selectedProjectList = repoIds.get(repoId);
				if (project != null) {
					selectedProjectList.add(project);
				}
			} else {
				// A repository's model is only finished when the next repo_id appears, so rows for
				// one repository need to arrive together, in the order its models should be
				// listed.
				if (model != null) {
					model.setSelectedProjectList(selectedProjectList);
					repositorySettingModelList.add(model);
				}
				model = rowMapper.mapRow(rs, rowNum);
				selectedProjectList = new ArrayList<Project>();
				Project project = mapProject.get(projectId);
				if (project != null) {
					selectedProjectList.add(project);
				}
				repoIds.put(repoId, selectedProjectList);

			}
			rowNum++;
		}

		// The last repository has no later row to trigger the add above, so it is added here; with
		// no rows at all the list stays empty.
		if (model != null) {
			model.setSelectedProjectList(selectedProjectList);
			repositorySettingModelList.add(model);
		}

		return repositorySettingModelList;
	}

}
