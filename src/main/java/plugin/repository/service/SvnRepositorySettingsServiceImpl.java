/*
 * Manages repository integration settings for a service by translating between settings DTOs and
 * models and delegating persistence to the settings DAO and the commit history DAO. Saving a
 * setting either inserts it with its project links or updates it, and in some cases clears the
 * repository's synced history, files and linked bug rows. Read methods build a map of the
 * service's projects, plus a synthetic entry 0, for the DAO to resolve project names. Other
 * methods run a connection test through the SVN utility, format sync errors and check per-project
 * repository limits and duplicate names.
 */
package plugin.repository.service;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;

import net.catcloud.plugin.CATLogger;
import net.catcloud.plugin.Project;
import net.catcloud.plugin.ProjectManager;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import plugin.repository.converter.PluginRepositoryConverter;
import plugin.repository.dao.SvnRepoCommitHistoryDao;
import plugin.repository.dao.SvnRepositorySettingsDao;
import plugin.repository.dto.RepoSettingDto;
import plugin.repository.dto.RepoSynchErrorDto;
import plugin.repository.model.RepoSynchErrorModel;
import plugin.repository.model.RepositorySettingModel;
import plugin.repository.util.CommonUtils;
import plugin.repository.util.RepositoryPluginConstant;
import plugin.repository.util.RepositorySVNAPIUtility;

@Service
public class SvnRepositorySettingsServiceImpl implements SvnRepositorySettingsService {
	
	@Autowired
	private SvnRepositorySettingsDao svnSettingsDao;
	
	@Autowired
	private SvnRepoCommitHistoryDao svnHistoryDao;
	
	@Autowired
	private CATLogger catLogger;
	
	@Autowired
	private ProjectManager projectManager;
	
	@Override
	@Transactional
	public void createRepositorySettings(RepoSettingDto svnSettingDto, Locale locale) throws Exception {	
		// A null lookup by repository id and service id means no stored setting exists, which
		// selects the insert branch; otherwise the stored model is kept to compare the old enable
		// flag and path with the incoming ones.
		RepositorySettingModel repoSettingModel=
			svnSettingsDao.getRepositorySettingDetailByRepoId(svnSettingDto.getRepoId(),svnSettingDto.getServiceId());
					
		if (repoSettingModel == null) {
			Integer generatedRepoId=
				svnSettingsDao.saveRepositorySetting(PluginRepositoryConverter.convertRepoSettingDtoToModel(svnSettingDto));

			// The DAO-generated id is written back into the caller's DTO, and project links are
			// saved only after the insert because they need that id.
			svnSettingDto.setRepoId(generatedRepoId);
			svnSettingsDao.saveRepositorySettingProjectIds(generatedRepoId, svnSettingDto.getProjectIds());
			
		} else {
			RepositorySettingModel repositorySettingModel=PluginRepositoryConverter.convertRepoSettingDtoToModel(svnSettingDto);
			
			svnSettingsDao.updateRepositorySetting(repositorySettingModel);
			
			// Project links are replaced (delete then re-insert) only when the converted incoming
			// model is enabled; a disabled update leaves the stored links as they were.
			if(repositorySettingModel.getRepoSettingEnable().equals(RepositoryPluginConstant.SYNC_FLAG_ENABLE)) {
				svnSettingsDao.deleteProjectIdsFromPluginRepository(svnSettingDto.getRepoId());
				svnSettingsDao.saveRepositorySettingProjectIds(svnSettingDto.getRepoId(), svnSettingDto.getProjectIds());
			}
			
			// History is cleared when the new flag is disabled, when a disabled setting is
			// re-enabled, or when the repository path changes. Otherwise, for example an enabled
			// setting saved again with the same path, the existing history is kept.
			if(svnSettingDto.getSettingEnableFlag().equals(RepositoryPluginConstant.SYNC_FLAG_DISABLE)){
				// This is a call on the same instance, so under Spring's proxy-based transactions
				// it runs inside this method's transaction rather than a separate one.
				deleteRepositoryHistoryAndFiles(repoSettingModel.getRepositoryId());
			}else if( (repoSettingModel.getRepoSettingEnable().equals(RepositoryPluginConstant.SYNC_FLAG_DISABLE) 
					&& svnSettingDto.getSettingEnableFlag().equals(RepositoryPluginConstant.SYNC_FLAG_ENABLE)) 
					||  !repoSettingModel.getRepositoryPath().equals(svnSettingDto.getRepositoryPath())
					) {
				deleteRepositoryHistoryAndFiles(repoSettingModel.getRepositoryId());
			}
		}
	}

	@Override
	@Transactional
	public List<RepoSettingDto> getRepositorySetting(Integer serviceId,
			Integer projectId) {
		// The projectId argument is not used; every setting of the service is converted, and an
		// empty list is returned when there are none.
		List<RepositorySettingModel> listRepoModelSetting = svnSettingsDao.getRepositorySettingDetail(serviceId);
		List<RepoSettingDto> listRepoSettingDto = new ArrayList<RepoSettingDto>();
		if (!listRepoModelSetting.isEmpty() && listRepoModelSetting.size()>0) {
			for (RepositorySettingModel repoSettingModel : listRepoModelSetting) {	
				listRepoSettingDto.add(PluginRepositoryConverter.convertRepoSettingModelToDto(repoSettingModel));
			}
			return listRepoSettingDto;
		}
		return listRepoSettingDto;
	}
	
	@Override
	@Transactional
	public List<RepoSettingDto> getRepositorySettingByServiceId(Integer serviceId,Locale locale) {
		List<Project> projectList=projectManager.getProjects(serviceId);	
		Map<Integer, Project> mapProject=createProjectMap(projectList,locale);
		// The project map lets the DAO resolve project ids, including the synthetic id 0, into
		// Project objects.
		List<RepositorySettingModel> repositorySettingModelList = svnSettingsDao.getRepositorySettingDetailByServiceId(serviceId,mapProject);
		if (repositorySettingModelList != null) {
			return PluginRepositoryConverter.convertRepoSettingModelToDtoList(repositorySettingModelList);
		}
		// Callers get null rather than an empty list when the DAO returns null.
		return null;
	}

	/**
	 * Keys each project by its id, then adds a synthetic project with id 0, a localized label and
	 * an empty key. Because it is put last, it replaces any real project with id 0.
	 */
	private Map<Integer, Project> createProjectMap(List<Project> projectList,Locale locale) {
		Map<Integer, Project> map=new HashMap<>();
		for(Project p:projectList) {
			map.put(p.getProjectId(), p);
		}
		// Entry with id 0 stands for service issue management
		Project p=new Project() {	
			@Override
			public String getProjectName() {
				return CommonUtils.getMessage("plugin.svn.htmlLabel.serviceIssueManagementLabel",locale);
			}
			@Override
			public int getProjectId() {
				return 0;
			}
			@Override
			public String getProjectKey() {
				return "";
			}
		};
		map.put(0, p);
		return map;
	}
	
	@Override
	@Transactional
	 public RepoSettingDto getRepositorySettingByRepoId(Integer repoId,Integer serviceId) {
		   RepositorySettingModel repoSettingModel=svnSettingsDao.getRepositorySettingDetailByRepoId(repoId,serviceId);
			if (repoSettingModel != null) {
				// Selected project ids are loaded separately and attached before conversion, so
				// the returned DTO carries the repository's project links.
				repoSettingModel.setSelectedProjectIds(svnSettingsDao.getSelectedProjectIdsByRepoId(repoId, serviceId));
				return PluginRepositoryConverter.convertRepoSettingModelToDto(repoSettingModel);
			}
			return null;
		
	 }
	
	@Override
	@Transactional
	public void updateRepositorySetting(RepoSettingDto svnSettingDto) {
	      svnSettingsDao.updateRepositorySetting(PluginRepositoryConverter.convertRepoSettingDtoToModel(svnSettingDto));
	}
	
	@Override
	@Transactional
	public List<RepoSynchErrorDto> getRepositoryIntegrationErrors(Integer repoId,Locale locale) {
			List<RepoSynchErrorModel> listSvnErrorModel = svnSettingsDao.getRepositorySynchErrorDetails(repoId);
			List<RepoSynchErrorDto> listSvnErrorDto = new ArrayList<RepoSynchErrorDto>();
			for(RepoSynchErrorModel svnErrorModel: listSvnErrorModel){
			 RepoSynchErrorDto svnErrorDto=PluginRepositoryConverter.convertRepoSynchErrorModelToDto(svnErrorModel,locale);
			 // The pattern gives a four-digit year, two-digit month and day, and a 24-hour hour
			 // and minute, separated by slashes and a colon.
			 DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm");
			 svnErrorDto.setFormattedUpadteDate(df.format(svnErrorDto.getUpdateDate()));
			 listSvnErrorDto.add(svnErrorDto);
			}	
			return listSvnErrorDto;
	}
	
    @Override
	@Transactional
	public String testRepositoryWithErros(RepoSettingDto svnSettingDto,Locale locale) {
		final Logger logger = catLogger.getLogger();
		logger.info("Test SVN Setting starts for repository :"+svnSettingDto.getRepositoryPath());
		String errorMsg="";
		RepoSynchErrorDto repoErrorDto=new RepoSynchErrorDto();
		// The library setup must run before the connection attempt. setSvnRepository fills
		// repoErrorDto when it fails, and an error id that is still null means the test passed.
		RepositorySVNAPIUtility.setupLibrary(svnSettingDto,logger);
		RepositorySVNAPIUtility.setSvnRepository(repoErrorDto, svnSettingDto, 0L, locale,logger);
		if(repoErrorDto.getErrorId()!=null) {
			// Only the language code "en" selects the English message; every other locale gets the
			// Japanese one. An empty return string means no error.
			if(locale.getLanguage().equals("en")) {
				  errorMsg=repoErrorDto.getErrorMsgEn();
			}else {
				  errorMsg=repoErrorDto.getErrorMsgJa();
			}
		}		
		return errorMsg;
	}
	
    @Override
    @Transactional
    public void deleteRepositoryHistoryAndFiles(Integer repositoryId) { 
		svnHistoryDao.deleteRepositoryCommitHistoryFile(repositoryId);
		svnHistoryDao.deleteRepositoryCommitHistory(repositoryId);
		svnHistoryDao.deletePluginTranBug(repositoryId);
	}

	@Override
	@Transactional
	public void deleteRepositorySettings(Integer serviceId, Integer repoId) {
		// Removes the setting, its project links and all of its synced data together in one
		// transaction.
		svnSettingsDao.deleteRepositorySettings(serviceId, repoId);
		svnSettingsDao.deleteProjectIdsFromPluginRepository(repoId);
		deleteRepositoryHistoryAndFiles(repoId);
	}

	@Override
	public void updateSyncDate(Integer repoId) {
		svnSettingsDao.updateSyncDate(repoId);
	}
	
	@Override
	public Integer getRepositoryEnableForService(Integer serviceId,Integer projectId) {
		return svnSettingsDao.getRepositoryEnableForService(serviceId,projectId);
	}

	@Override
	public String validateProjectsInMaximumFiveRepositories(List<Integer> selectedProjectIdList, Integer serviceId,Locale locale,Integer repoId) {		
		List<Project> projectList=projectManager.getProjects(serviceId);	
		Map<Integer, Project> mapProject=createProjectMap(projectList,locale);
		// The repoId is passed to the DAO with the selected ids, and the project map turns the
		// returned rows into named projects.
		List<Project> projectIdsWhoseRepositoryCountGreaterThanFive=svnSettingsDao.getProjectIdsWhoseRepositoryCountGreaterThanFive(selectedProjectIdList,serviceId,mapProject,repoId);
		if(projectIdsWhoseRepositoryCountGreaterThanFive!=null && !projectIdsWhoseRepositoryCountGreaterThanFive.isEmpty()) {
			  StringJoiner join=new StringJoiner(",");
			  // Names are joined with a bare comma, so projects named Alpha and Beta give
			  // "Alpha,Beta". A null return means no project is over the limit.
			  projectIdsWhoseRepositoryCountGreaterThanFive.forEach(x->join.add(x.getProjectName()));
			  return join.toString();
		}
		return null;
	}

    @Override
    public boolean validateRepositoryNameAlreadyExist(Integer serviceId, 
                                                      Integer repoId, 
                                                      String repoSettingName) {
        return svnSettingsDao.isSvnNameAlreadyExist(serviceId,repoId,repoSettingName);
    }
}
