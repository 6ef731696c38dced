/*
 * Copies Subversion commit history into the database and serves it back for display.
 * getUpdatedRepositoryData locks the repository row and connects through RepositorySVNAPIUtility,
 * recording or clearing connection errors. It reads the log from a start revision and keeps only
 * commits whose message contains an issue key such as "ABC-12". It then stores those commits with
 * their changed files, rebuilds the commit-to-bug relations and stamps the sync date. The read
 * methods load stored commits with per-revision file lists, or fetch one file's contents at a
 * revision and the revision before it for a diff view.
 */
package plugin.repository.service;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.catcloud.plugin.CATLogger;
import net.catcloud.plugin.Project;
import net.catcloud.plugin.ProjectManager;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNProperty;
import org.tmatesoft.svn.core.io.SVNRepository;

import plugin.repository.converter.PluginRepositoryConverter;
import plugin.repository.dao.SvnRepoCommitHistoryDao;
import plugin.repository.dao.SvnRepositorySettingsDao;
import plugin.repository.dto.RepoCommitHistoryDto;
import plugin.repository.dto.RepoCommitHistoryFileDto;
import plugin.repository.dto.RepoSettingDto;
import plugin.repository.dto.RepoSynchErrorDto;
import plugin.repository.model.RepoCommitHistoryFileModel;
import plugin.repository.model.RepoCommitHistoryModel;
import plugin.repository.model.RepoProjectListModel;
import plugin.repository.util.CommonUtils;
import plugin.repository.util.LimitOverException;
import plugin.repository.util.LimitedByteArrayOutputStream;
import plugin.repository.util.RepositoryPluginConstant;
import plugin.repository.util.RepositorySVNAPIUtility;

/**
 * This class is used for getting and setting Repository Commit Records
 */
@Service
public class SvnRepoCommitHistoryServiceImpl implements SvnRepoCommitHistoryService {
	
	/**
	 * Holds commit records, changed-file records and commit-to-bug relation rows.
	 */
	@Autowired
	private SvnRepoCommitHistoryDao svnHistoryDao;
	@Autowired
	private SvnRepositorySettingsService svnSettingsService;
	/**
	 * Used for the repository row lock, sync error records and the repository's mapped projects.
	 */
	@Autowired
	private SvnRepositorySettingsDao svnSettingsDao;
	@Autowired private CATLogger catLogger;
	/**
	 * Supplies the service's projects, whose keys are used to rebuild bug relations.
	 */
	@Autowired private ProjectManager projectManager;

	@Override
	public Long getLatestRevisionIdForRepository(Integer repoId) {
		// The result feeds initialIntegration as the start revision of the log fetch.
		return svnHistoryDao.getLastRevisionIdFromDB(repoId);
	}

	@Override
	@Transactional
	public void insertRepositoryCommitHistory(List<RepoCommitHistoryDto> listCommitHistoryDto) {
		// A null or empty list writes nothing, so no commit or file insert is attempted.
		if (null != listCommitHistoryDto && listCommitHistoryDto.size() > 0) {
			List<RepoCommitHistoryModel> listcommitHistoryModel = PluginRepositoryConverter.convertListRepoCommitHistoryDtoToModelWithFile(listCommitHistoryDto);
			// Commits are inserted before files, and the file list is gathered from the converted
			// models rather than the DTOs.
			svnHistoryDao.insertRepositoryCommitHistory(listcommitHistoryModel);
			List<RepoCommitHistoryFileModel> listcommitHistoryFileModel = new ArrayList<RepoCommitHistoryFileModel>();
			
			for (RepoCommitHistoryModel commitHistoryModel : listcommitHistoryModel) {
				listcommitHistoryFileModel.addAll(commitHistoryModel.getListCommitHistoryFileModel());
			}
			// One call stores the files of every commit together, and it runs even when that
			// combined list is empty.
			svnHistoryDao.insertRepositoryCommitHistoryFile(listcommitHistoryFileModel);
		}
	}

	@Override
	public List<RepoCommitHistoryDto> getRepositoryCommitHistory(Integer repoId, Integer serviceId, Integer projectId, Integer bugId, Locale locale) {
		List<RepoCommitHistoryModel> svnHistoryModels = svnHistoryDao.getRepositoryCommitRecords(repoId, serviceId, projectId, bugId);
		List<RepoCommitHistoryDto> listRepoCommitHistoryDto = PluginRepositoryConverter.convertRepoCommitHistoryModelToDto(svnHistoryModels);
		// Each commit triggers its own file query by repository and revision, so N commits cost
		// N+1 DAO calls.
		for (RepoCommitHistoryDto repoCommitHistoryDto : listRepoCommitHistoryDto) {
			List<RepoCommitHistoryFileModel> pluginTranSvnFileModels = svnHistoryDao.getRepositoryCommitFileRecords(repoCommitHistoryDto.getRepositoryId(), repoCommitHistoryDto.getRevision()); 
			List<RepoCommitHistoryFileDto> listCommitHistoryFileDto = PluginRepositoryConverter.convertRepoCommitHistoryFileModeltoDto(pluginTranSvnFileModels);
			repoCommitHistoryDto.setListRepoCommitFileDto(listCommitHistoryFileDto);
			// The label is the file count, a space and a word from CommonUtils, for example "3 "
			// followed by that word.
			repoCommitHistoryDto.setFileSizeLabel(listCommitHistoryFileDto.size() + " " + CommonUtils.getFileLabel(listCommitHistoryFileDto, locale));
		}
		return listRepoCommitHistoryDto;
	}

	@Override
	@Transactional
	public void initialIntegration(RepoSettingDto svnSettingDto, Locale locale) throws Exception {
		Long startRevision = getLatestRevisionIdForRepository(svnSettingDto.getRepoId()); 
		// Starts from the newest stored revision with projectId 0 and bugId null. The service key
		// is the key of service-level bugs; insertPluginTranBug adds the "-" of the "KEY-123" form.
		getUpdatedRepositoryData(svnSettingDto, 0, svnSettingDto.getServicekey(), startRevision, null, locale);
	}

	@Override
	@Transactional
	public boolean isIntegrationIsRunning(Integer repoId) {
		// A null or non-positive id skips locking and reports not running.
		if (repoId != null && repoId > 0) {
			try {
				// Any exception from lockRepo counts as a running integration, including failures
				// that are not lock conflicts.
				svnSettingsDao.lockRepo(repoId);
			} catch (Exception e) {
				// Could not get lock. Integraion is running.
				return true;
			}
		}
		return false;
	}

	@Override
	@Transactional
	public void getUpdatedRepositoryData(RepoSettingDto svnSettingDto, 
		Integer projectId, String serviceKey, Long startRevision, Integer bugId, Locale locale) throws Exception {

		Logger logger = catLogger.getLogger();
		Integer serviceId = svnSettingDto.getServiceId();
		Integer repoId = svnSettingDto.getRepoId();
		// lock row to exclusive run.
		svnSettingsDao.lockRepo(repoId);

		logger.info("[SVNPlugin] project=" + serviceId + " Update repository data start. ready to flag... startRevision=" + startRevision);

		long t1 = System.currentTimeMillis();
		logger.info("[SVNPlugin] project=" + serviceId + " Update repository data start. got sync flag. time=" + (System.currentTimeMillis() - t1) + "[ms]");
		t1 = System.currentTimeMillis();

		RepoSynchErrorDto repoErrorDto = new RepoSynchErrorDto();
		
		// Library setup is repeated on every sync, before the repository is opened.
		RepositorySVNAPIUtility.setupLibrary(svnSettingDto, logger);
		long endRevision = -1;
		SVNRepository repository = RepositorySVNAPIUtility.setSvnRepository(repoErrorDto, svnSettingDto, startRevision, locale, logger);
		
		// The error is recorded or cleared before the null check below, so a failed connection
		// still leaves an error row.
		if (repoErrorDto.getErrorId() != null) {
			svnSettingsDao.insertRepositorySyncErros(PluginRepositoryConverter.convertRepoSynchErrorDtoToModel(repoErrorDto));
		} else {
			svnSettingsDao.clearRepositorySynchErros(repoId);
		}
		
		// Both early returns skip the commit insert, the relation rebuild and the sync date
		// update.
		if (repository == null) {
			return;
		}

		Collection logEntries = RepositorySVNAPIUtility.getSvnLogEntries(svnSettingDto, repository, startRevision, endRevision, logger);
		
		if (logEntries == null) {
			return;
		}

		List<RepoCommitHistoryDto> listRepoCommitHistoryDto = new ArrayList<RepoCommitHistoryDto>();
		for (Iterator entries = logEntries.iterator(); entries.hasNext();) {
			RepoCommitHistoryDto repoCommitHistoryDto = new RepoCommitHistoryDto();
			SVNLogEntry logEntry = (SVNLogEntry) entries.next();
		
			if (startRevision.equals(logEntry.getRevision())) {
				//initial ignore for last revision id in DB
				continue;
			}
			String revisionComment = logEntry.getMessage();
			// find() accepts a key anywhere in the message, with optional trailing spaces, pipes
			// or colons. For example, "fix ABC-12: typo" matches, while lowercase "abc-12" and
			// "ABC-" do not. Commits without a match are not stored.
			Pattern bugKeyPattern = Pattern.compile("[A-Z0-9]+[-][0-9]+[ |:]*");    
			Matcher match = bugKeyPattern.matcher(revisionComment);  
			if (match.find()) {
				logger.info("Found bug Id with Revision :: "+logEntry.getRevision()+" "+ logEntry.getMessage());
				repoCommitHistoryDto.setRepositoryId(repoId);
				repoCommitHistoryDto.setRevision(logEntry.getRevision());
				repoCommitHistoryDto.setAuthor(logEntry.getAuthor());
							
				repoCommitHistoryDto.setDate(logEntry.getDate());
				// The stored message is cut to COMMIT_MESSAGE_LIMIT characters; shorter messages
				// are kept whole.
				if (revisionComment.length() > RepositoryPluginConstant.COMMIT_MESSAGE_LIMIT) {
					repoCommitHistoryDto.setMessage(revisionComment.substring(0, RepositoryPluginConstant.COMMIT_MESSAGE_LIMIT));
				} else {
					repoCommitHistoryDto.setMessage(revisionComment);
				}
				
				ArrayList<RepoCommitHistoryFileDto> listPluginTranSvnFileDto = new ArrayList<RepoCommitHistoryFileDto>();
				
				if (logEntry.getChangedPaths().size() > 0) {
					Set changedPathsSet = logEntry.getChangedPaths().keySet(); // file details
					Iterator changedPaths = changedPathsSet.iterator();
					while (changedPaths.hasNext()) {
						SVNLogEntryPath entryPath = logEntry.getChangedPaths().get(changedPaths.next());
						SVNNodeKind nodeKind = entryPath.getKind();// retrieves node type from the change of field 
						// Only directories and entries of kind NONE are skipped, so FILE and any
						// other kind are recorded.
						if (nodeKind == SVNNodeKind.NONE || nodeKind == SVNNodeKind.DIR) {
							continue;
						}
						
						RepoCommitHistoryFileDto repoCommitHistoryFileDto = new RepoCommitHistoryFileDto();
						
						repoCommitHistoryFileDto.setRepositoryRevision(logEntry.getRevision());

						// A null path is stored as "", and a path longer than FILE_PATH_LIMIT is
						// cut to that length after a warning.
						String path = entryPath.getPath();
						if (path == null) {
							path = "";
						}
						if (path.length() > RepositoryPluginConstant.FILE_PATH_LIMIT) {
							logger.warn("[SVNPlugin] Truncate long file path. Original length=" + path.length() + " '" + path + "'");
							path = path.substring(0, RepositoryPluginConstant.FILE_PATH_LIMIT);
						}
						repoCommitHistoryFileDto.setFileName(path); 

						// The change type char from the log entry is passed as a one-character
						// string.
						CommonUtils.setFileTypeDetails(Character.toString(entryPath.getType()), repoCommitHistoryFileDto);
						// The line count is not computed during sync and is stored as "0".
						repoCommitHistoryFileDto.setLineCountDetailed("0");
						listPluginTranSvnFileDto.add(repoCommitHistoryFileDto);
					}
				}
				// A matching commit is kept even if all its changed paths were directories, in
				// which case its file list is empty.
				repoCommitHistoryDto.setListRepoCommitFileDto(listPluginTranSvnFileDto);
				listRepoCommitHistoryDto.add(repoCommitHistoryDto);
			}
		}


		logger.info("[SVNPlugin] project=" + serviceId + " Got latest commit size=" + listRepoCommitHistoryDto.size() + ". time=" + (System.currentTimeMillis() - t1) + "[ms]");
		
		if (listRepoCommitHistoryDto.size() > 0) {
			logger.info("[SVNPlugin] project=" + serviceId + " Start: insert commit logs, logs=" + listRepoCommitHistoryDto.size());
			t1 = System.currentTimeMillis();
			insertRepositoryCommitHistory(listRepoCommitHistoryDto);
		}

		logger.info("[SVNPlugin] project=" + serviceId + " Finished: insert commit logs, time=" + (System.currentTimeMillis() - t1) + "[ms]");

		logger.info("[SVNPlugin] project=" + serviceId + " Start: insert bug relation");
		t1 = System.currentTimeMillis();

		// Relations are rebuilt even when no new commit was stored, because with bugId null every
		// relation of the repository is deleted and recreated.
		int insertCount = insertPluginTranBug(repoId, serviceKey, serviceId, projectId, bugId);

		logger.info("[SVNPlugin] project=" + serviceId + " Finished: insert bug relation, insert=" + insertCount + ", time=" + (System.currentTimeMillis() - t1) + "[ms]");

		// The sync date is updated only when the run reaches this point.
		svnSettingsService.updateSyncDate(repoId);
		logger.info("[SVNPlugin] project=" + serviceId + " Update repository data finished.");
	}
	
	@Override
	@Transactional
	public RepoCommitHistoryFileDto getRepositoryCommitFileContents(Integer repoId, Integer serviceId, Long endRevision, Integer projectId, String filePath, Integer fileType, Locale locale) {
		Logger logger = catLogger.getLogger();
		
		RepoSynchErrorDto repoErrorDto = new RepoSynchErrorDto();
		RepoSettingDto svnSettingDto = svnSettingsService.getRepositorySettingByRepoId(repoId, serviceId);
		// Unknown settings give an empty DTO with no file name or contents.
		if (null == svnSettingDto) {
			return new RepoCommitHistoryFileDto();
		}
		// Unlike the sync, a connection error here is recorded and ends the call with an empty
		// DTO.
		SVNRepository repository = RepositorySVNAPIUtility.setSvnRepository(repoErrorDto, svnSettingDto, 0L, locale, logger);
		if (repoErrorDto.getErrorId() != null) {
			svnSettingsDao.insertRepositorySyncErros(PluginRepositoryConverter.convertRepoSynchErrorDtoToModel(repoErrorDto));
			return new RepoCommitHistoryFileDto();
		}
	
		RepoCommitHistoryFileDto svnFileDto = new RepoCommitHistoryFileDto();
		// The previous revision is endRevision minus one, floored at -1. For example, 5 gives 4
		// and 0 gives -1.
		long prevRevision  = endRevision-1>-1?endRevision-1:-1;
		readDiffFileContents(svnFileDto, repository,filePath, fileType, endRevision,prevRevision);
		
		return svnFileDto;
	}

	/**
	 * Defaults are set first, so every exit leaves a file name, empty contents and a previous
	 * revision of 0 unless replaced. Added and updated files are read at targetRevision, while
	 * updated and deleted files are read at prevRevision. One size-limited buffer is reused for
	 * both reads.
	 */
	private void readDiffFileContents(RepoCommitHistoryFileDto svnFileDto, SVNRepository repository, String fileNameWithPath, Integer fileType, long targetRevision,long prevRevision) {
		String CHARSET = "UTF-8";
		// Only the last path segment is kept. For example, "/trunk/src/A.java" becomes "A.java",
		// and a path ending in "/" becomes "".
		svnFileDto.setFileName(substringAfterLast(fileNameWithPath,"/"));
		svnFileDto.setNewFileContents("");
		svnFileDto.setOldFileContents("");
		svnFileDto.setRepositoryRevision(targetRevision);
		svnFileDto.setPreviousRepoRevision(0L);
		try {
			LimitedByteArrayOutputStream out = new LimitedByteArrayOutputStream(RepositoryPluginConstant.MAX_FILE_SIZE);
			boolean isNewText = true;
			if ((fileType.equals(RepositoryPluginConstant.ADD_NEW_FILE))
					|| (fileType.equals(RepositoryPluginConstant.UDATE_FILE))) {
				SVNProperties fileProp = new SVNProperties();
				RepositorySVNAPIUtility.getRevisionIdFileContets(repository,
						fileNameWithPath, fileProp, targetRevision, out);
				// Text detection relies on the svn:mime-type property returned with the contents,
				// and non-text contents are left as "".
				String mimeType = fileProp.getStringValue(SVNProperty.MIME_TYPE);
				isNewText = SVNProperty.isTextMimeType(mimeType);
				if (isNewText) {
					svnFileDto.setNewFileContents(out.toString(CHARSET));
				}
			}
		
			boolean isOldText = true;
			if ((fileType.equals(RepositoryPluginConstant.UDATE_FILE))
					|| (fileType.equals(RepositoryPluginConstant.DELETE_FILE))) {
				// The buffer still holds the new contents for an update, so it is cleared before
				// the old ones are written.
				out.reset();
				SVNProperties fileProp = new SVNProperties();
				RepositorySVNAPIUtility.getRevisionIdFileContets(repository,
						fileNameWithPath, fileProp, prevRevision, out);
				String mimeType = fileProp.getStringValue(SVNProperty.MIME_TYPE);
				isOldText = SVNProperty.isTextMimeType(mimeType);
				if (isOldText) {
					svnFileDto.setOldFileContents(out.toString(CHARSET));
				}
				svnFileDto.setPreviousRepoRevision(prevRevision);
			}
			
			// A side that was not fetched stays true. For example, a deleted binary file fails
			// only on the old side, and is still marked invalid.
			if (isNewText && isOldText) {
				svnFileDto.setValidFileFormatFlg(RepositoryPluginConstant.FILE_FORMAT_VALID);
			} else {
				svnFileDto.setValidFileFormatFlg(RepositoryPluginConstant.FILE_FORMAT_INVALID);
			}
		}
		catch (LimitOverException e) {
			// The flag is set to oversize, but contents already set by the first read stay in the
			// DTO.
			svnFileDto.setValidFileFormatFlg(RepositoryPluginConstant.FILE_OVERSIZE);
		} catch (UnsupportedEncodingException e) {
			Logger logger = catLogger.getLogger();
			logger.error("[SVNPlugin] UnsupportedEncoding for diff. rev=" + targetRevision + ", path=" + fileNameWithPath, e);
			svnFileDto.setValidFileFormatFlg(RepositoryPluginConstant.FILE_FORMAT_INVALID);
		}
	}
	
	@Override
	@Transactional
	public void insertRepositoryError(RepoSynchErrorDto repoSynchErrorDto) {
		svnSettingsDao.insertRepositorySyncErros(PluginRepositoryConverter.convertRepoSynchErrorDtoToModel(repoSynchErrorDto));
	}

	@Override
	@Transactional
	public int insertPluginTranBug(Integer repoId, String projectKey, Integer serviceId, Integer projectId, Integer bugId) {
		int rowcnt = 0;
		// With bugId null, all relations of the repository are deleted and rebuilt per mapped
		// project, using that project's key plus "-". The result is the sum of the projects'
		// counts, or 0 when the repository has no projects. With a bugId, one insert is made using
		// the given key and project.
		if (bugId == null) {
			svnHistoryDao.deletePluginTranBug(repoId);
			
			//get project's keys from server
			List<Project> projectList =  projectManager.getProjects(serviceId);
			Map<Integer, String> projectListMap =  convertProjectIdsIntoMap(projectList, projectKey);
			
			List<RepoProjectListModel> listRepoProjectListModel = 	svnSettingsDao.getProjectsListOfRepository(repoId, serviceId);
			//Spliting bugid against multiple project id
			for(RepoProjectListModel repoProjectListModel : listRepoProjectListModel) {			
			  // Each mapped project gets its own insert with that project's key plus "-". Project
			  // id 0 resolves to the key passed in through the map's default entry.
			  rowcnt += svnHistoryDao.insertPluginTranBug(repoId, projectListMap.get(repoProjectListModel.getProjectId())+"-", serviceId, repoProjectListModel.getProjectId(), bugId);
			}
			return rowcnt;
		} else {
			return svnHistoryDao.insertPluginTranBug(repoId, projectKey, serviceId, projectId, bugId);
		}
	}

	/* Returns the part of the string after the last separator, or "" if there is none.
	 * 
	 */
	public static String substringAfterLast(final String str, final String separator) {
        // The search uses the last occurrence. For example, "a/b/c" with "/" gives "c", while
        // "a/b/" gives "" because the separator ends the string.
        final int pos = str.lastIndexOf(separator);
        if (pos == -1 || pos == str.length() - separator .length()) {
            return "";
        }
        return str.substring(pos + separator.length());
    }
	
	 public static Map<Integer, String> convertProjectIdsIntoMap(List<Project> listOfProject,String serviceKey) {
		 Map<Integer, String> projectListMap = new HashMap<Integer, String>();
		 // Entry 0 maps service-level links to the given key. A listed project with id 0 would
		 // overwrite it, and a later duplicate id replaces an earlier one.
		 projectListMap.put(0, serviceKey);
		for(Project project : listOfProject) {
			 projectListMap.put(project.getProjectId(), project.getProjectKey());
		}
		 
		 return projectListMap;
		 
	 }

	
}
