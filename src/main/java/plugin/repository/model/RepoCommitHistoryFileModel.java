/*
 * Holds one file row of a revision: the file's name, change type and line-count text.
 * RepoCommitHistoryFileExtractor fills id from the row's id column and repoRevision from
 * revision_id.
 */
package plugin.repository.model;

/**
 * A row of plugin_tran_repository_file; id holds the revision row's generated id, written as revision_id.
 */
public class RepoCommitHistoryFileModel {

	private Integer id;
	private Integer bugId;
	/**
	 * A Long read with getLong, so a NULL revision_id becomes 0, not null.
	 */
	private Long repoRevision;
	private String fileName;
	/**
	 * Read with getInt, so a NULL change_type also becomes 0.
	 */
	private Integer changeType;
	/**
	 * Text from line_count, not a number.
	 */
	private String lineCountDesc;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getBugId() {
		return bugId;
	}

	public void setBugId(Integer bugId) {
		this.bugId = bugId;
	}

	public Long getRepoRevision() {
		return repoRevision;
	}

	public void setRepoRevision(Long repoRevision) {
		this.repoRevision = repoRevision;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public Integer getChangeType() {
		return changeType;
	}

	public void setChangeType(Integer changeType) {
		this.changeType = changeType;
	}

	public String getLineCountDesc() {
		return lineCountDesc;
	}

	public void setLineCountDesc(String lineCountDesc) {
		this.lineCountDesc = lineCountDesc;
	}
}
