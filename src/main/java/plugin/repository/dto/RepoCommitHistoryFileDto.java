/*
 * Holds one changed file of a commit. It serves both for the bug tab's list and as the JSON answer
 * of a file comparison, where the two sides of the file, a format flag and the caller's request id
 * travel together. Every field is a nullable wrapper or string with a plain getter and setter, so
 * an unset field stays null.
 */
package plugin.repository.dto;

/**
 * One changed file of a commit; Jackson writes it for the file comparison.
 */
public class RepoCommitHistoryFileDto {

	private Integer id;
	private Integer bugId;
	private Integer changeType;
	private Long repositoryRevision;
	private Long previousRepoRevision;
	private String fileName;
	private String fileFullpath;
	private String path;
	private String displayChangeType;
	private String lineCountDetailed;
	/**
	 * Echoed back to the caller; the test sends r1 and expects "requestId":"r1" in the answer.
	 */
	private String requestId;
	/**
	 * In the tests, an added file gives its contents here and an empty oldFileContents. A deleted
	 * one gives an empty string here and its last contents in oldFileContents. An update fills
	 * both sides.
	 */
	private String newFileContents;
	private String oldFileContents;
	/**
	 * A string flag, not a boolean. The tests expect VALID for plain text, OVERSIZE for a
	 * 1024*1024+1-byte file, and INVALID for an application/octet-stream file, whose two sides
	 * then both come back empty.
	 */
	private String validFileFormatFlg;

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

	public Integer getChangeType() {
		return changeType;
	}

	public void setChangeType(Integer changeType) {
		this.changeType = changeType;
	}

	public Long getRepositoryRevision() {
		return repositoryRevision;
	}

	public void setRepositoryRevision(Long repositoryRevision) {
		this.repositoryRevision = repositoryRevision;
	}

	public Long getPreviousRepoRevision() {
		return previousRepoRevision;
	}

	public void setPreviousRepoRevision(Long previousRepoRevision) {
		this.previousRepoRevision = previousRepoRevision;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileFullpath() {
		return fileFullpath;
	}

	public void setFileFullpath(String fileFullpath) {
		this.fileFullpath = fileFullpath;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getDisplayChangeType() {
		return displayChangeType;
	}

	public void setDisplayChangeType(String displayChangeType) {
		this.displayChangeType = displayChangeType;
	}

	public String getLineCountDetailed() {
		return lineCountDetailed;
	}

	public void setLineCountDetailed(String lineCountDetailed) {
		this.lineCountDetailed = lineCountDetailed;
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public String getNewFileContents() {
		return newFileContents;
	}

	public void setNewFileContents(String newFileContents) {
		this.newFileContents = newFileContents;
	}

	public String getOldFileContents() {
		return oldFileContents;
	}

	public void setOldFileContents(String oldFileContents) {
		this.oldFileContents = oldFileContents;
	}

	public String getValidFileFormatFlg() {
		return validFileFormatFlg;
	}

	public void setValidFileFormatFlg(String validFileFormatFlg) {
		this.validFileFormatFlg = validFileFormatFlg;
	}
}
