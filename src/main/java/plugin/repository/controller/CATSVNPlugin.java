/*
 * Serves the plugin's HTTP actions and host callbacks for repository integration. `action` routes
 * each action string to a private handler. Some handlers merge Velocity templates into HTML: the
 * settings form, the repository table, and the issue tab's shell and body. Others return short
 * JSON or "0"/"1" strings for save, delete, connection test, validation and file comparison.
 * Settings are read and written through the settings service and commit data through the history
 * service, and saving an enabled setting also hands it to the async entry point for an initial
 * integration. The issue tab loads in two steps: "initView" renders a shell, then "loadSvnTabBody"
 * updates and lists commits for each enabled repository linked to the project. Migration hooks
 * compare semantic versions to decide whether tables are migrated and created.
 */
package plugin.repository.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.catcloud.plugin.BtsReferenceActivityPlugin;
import net.catcloud.plugin.CATLogger;
import net.catcloud.plugin.EventScreen;
import net.catcloud.plugin.Migration;
import net.catcloud.plugin.PluginBase;
import net.catcloud.plugin.PluginContext;
import net.catcloud.plugin.Project;
import net.catcloud.plugin.ProjectManager;
import net.catcloud.plugin.Service;
import net.catcloud.plugin.ServiceManager;
import net.catcloud.plugin.ServiceSettingMenu;
import net.catcloud.plugin.ServiceSettingPlugin;
import net.catcloud.plugin.annotation.CATPlugin;
import net.catcloud.plugin.async.AsyncContext;
import net.catcloud.plugin.async.AsyncContextFactory;
import net.catcloud.plugin.util.SemanticVersion;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import plugin.repository.asyncEntry.SvnRepoCommitHistoryAsyncEntryPoint;
import plugin.repository.dto.MultipleRepoCommitRecordDto;
import plugin.repository.dto.RepoCommitHistoryDto;
import plugin.repository.dto.RepoCommitHistoryFileDto;
import plugin.repository.dto.RepoSettingDto;
import plugin.repository.dto.RepoSynchErrorDto;
import plugin.repository.service.CreateInitialSvnTablesService;
import plugin.repository.service.SvnRepoCommitHistoryService;
import plugin.repository.service.SvnRepositorySettingsService;
import plugin.repository.util.CatPluginException;
import plugin.repository.util.CommonUtils;
import plugin.repository.util.RepositoryPluginConstant;

/**
 * Spring component registered with the host as a plugin. It provides the issue tab, the service
 * setting menu and the migration hooks. All request data is read from the PluginContext passed
 * into each call, and the only fields are the injected collaborators, so no state is kept between
 * requests.
 */
@CATPlugin(name = "CATSVNPlugin", version = "1.2.1")
@Component
public class CATSVNPlugin extends PluginBase implements BtsReferenceActivityPlugin, ServiceSettingPlugin, Migration{
    /**
     * Loads templates by classpath-style names under "velocity/"; each screen handler fetches its
     * own template per call.
     */
    @Autowired
    private VelocityEngine velocityEngine;
    @Autowired
    private SvnRepositorySettingsService svnSettingsService;
    /**
     * Used both to pull new commits from a repository and to read back stored history, file
     * contents and the integration-running state.
     */
    @Autowired
    private SvnRepoCommitHistoryService commitHistoryService;
    /**
     * Table creation and migration; only the migration hooks call it.
     */
    @Autowired
    private CreateInitialSvnTablesService createInitialSvnTablesService;
    @Autowired
    private CATLogger catLogger;
    /**
     * Called only from createSvnRepoSetting, and only when the saved setting is enabled.
     */
    @Autowired
    private SvnRepoCommitHistoryAsyncEntryPoint svnRepoCommitHistoryAsyncEntryPoint;
    /**
     * Builds the AsyncContext from the live request context, so the background integration is
     * started with this request's context.
     */
    @Autowired
    private AsyncContextFactory asyncContextFactory;
    /**
     * Supplies the service's project list, serialized to JSON for the settings form's project
     * picker.
     */
    @Autowired
    private ProjectManager projectManager;
    /**
     * Looked up only to pass the service's old-type flag to the settings template.
     */
    @Autowired
    private ServiceManager serviceManager;
    /**
     * Tab label comes from the message bundle in the caller's locale; no per-service variation.
     */
    @Override
    public String getTabName(Locale locale) {
        return CommonUtils.getMessage("plugin.svn.htmlLabel.btsReferenceActivity.pluginTabName", locale);
    }
    /**
     * Hides the tab when the settings service counts zero enabled repositories for this service
     * and project. Any nonzero count shows it, and processId plays no part in the decision.
     */
    @Override
    public boolean isHiddenTab(int serviceId, int projectId, int processId) {
        Integer repoEnableCount = svnSettingsService.getRepositoryEnableForService(serviceId, projectId);
        if(repoEnableCount.equals(0)) {
            return true;
        }
        return false;
    }

    /**
     * Only logs the plugin name and parsed version; no resources are prepared here.
     */
    @Override
    public void init(PluginContext context) {
        SemanticVersion version = new SemanticVersion(context.getPluginVersion());
        catLogger.getLogger().info("# " + context.getPluginName() + "(" + version + ") init.");
    }

    /**
     * Content type is set to HTML before dispatch, so the JSON and "0"/"1" handlers also go out
     * with this header. Actions match by exact string equality. Exceptions from handlers that
     * declare them propagate to the host.
     */
    @Override
    public String action(PluginContext context) throws Exception {
        context.getResponse().setContentType("text/html; charset=UTF-8");

        String action = context.getAction();

        if ("jspHandler/svnSettingScreen".equals(action)) {
            return svnRepoMainSettingAction(context);
        } else if("saveSetting".equals(action)) {
            return createSvnRepoSetting(context);
        } else if("jspHandler/svnAllRepo".equals(action)){
            return svnRepoTableSettingAction(context);
        } else if("svnDeleteRepo".equals(action)){
            return svnRepoDeleteSettingAction(context);
        } else if("testSvnRepo".equals(action)){
            return testSvnRepoSetting(context);
        } else if("initView".equals(action)) {
            return initSvnRepoBtsTab(context);
        } else if("loadSvnTabBody".equals(action)) {
            return svnRepoBtsTab(context);
        } else if("getFileComparison".equals(action)) {
            return getFilesForComparison(context);
        } else if("validateSvnSetting".equals(action)) {
            return validateSvnSetting(context);
        }
        else {
            // Unmatched actions get a 404 with a plain-text body naming the action, rather than an
            // exception.
            context.getResponse().setStatus(HttpServletResponse.SC_NOT_FOUND); // sc 404.
            return "Unknown action=" + action;
        }
    }

    /**
     * Returns the stored contents of one file at one revision as JSON of the form
     * {"svnFileDetails": dto}. It returns "0" when the setting is missing or disabled, or when
     * serialization fails. The six ids are parsed straight from parameters, so a missing or
     * non-numeric value throws NumberFormatException before any lookup.
     */
    private String getFilesForComparison(PluginContext context) {
        HttpServletRequest request = context.getRequest();
        Locale locale = context.getLocale();

        Integer repoId = Integer.parseInt(request.getParameter("repositoryId"));
        Integer serviceId = Integer.parseInt(request.getParameter("serviceId"));
        Integer projectId = Integer.parseInt(request.getParameter("projectId"));
        Long revisionId = Long.valueOf(request.getParameter("revisionId"));
        String filePath = request.getParameter("filePath");
        Integer fileType = Integer.valueOf(request.getParameter("fileType"));
        String requestId  = request.getParameter("requestId");

        RepoSettingDto svnSettingDto = svnSettingsService.getRepositorySettingByRepoId(repoId, serviceId);
        // The null test comes first so a missing setting returns "0" instead of failing on
        // getSettingEnableFlag.
        if (null == svnSettingDto || svnSettingDto.getSettingEnableFlag().equals(RepositoryPluginConstant.SYNC_FLAG_DISABLE)) {
            return "0";
        }

        Map<String, RepoCommitHistoryFileDto> json = new HashMap<>();
        RepoCommitHistoryFileDto pluginTranSvnFileDto = commitHistoryService.getRepositoryCommitFileContents(repoId, serviceId,
                revisionId, projectId, filePath, fileType, locale);
        // The caller's requestId is copied into the DTO so the JSON response carries it back with
        // the file details.
        pluginTranSvnFileDto.setRequestId(requestId);

        json.put("svnFileDetails", pluginTranSvnFileDto);
        try {
            return new ObjectMapper().writeValueAsString(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after a serialization failure, which is printed and then reported to the
        // client as "0", the same as a disabled repository.
        return "0";
    }

    /**
     * Tests a connection with form values held in a transient DTO; nothing is saved. The result is
     * JSON with "testResponce" set to "1" on success or "0" on failure, plus a localized
     * "testMsg". For example, an error text "timeout" gives testResponce "0" and testMsg "<fail
     * label>:timeout".
     */
    private String testSvnRepoSetting(PluginContext context) throws IOException {
        HttpServletRequest req = context.getRequest();
        // Encoding must be set before the first getParameter call, otherwise the container may
        // already have decoded multibyte form values with its default charset.
        req.setCharacterEncoding("UTF-8");
        Locale locale = context.getLocale();
        RepoSettingDto svnSettingDto = new RepoSettingDto();

        // An svnId of -1 marks a not-yet-saved repository, so repoId stays unset on the DTO in
        // that case.
        if(req.getParameter("svnId")!=null && Integer.parseInt(req.getParameter("svnId")) != -1) {
            svnSettingDto.setRepoId(Integer.parseInt(req.getParameter("svnId")));
        }

        svnSettingDto.setRepositoryPath(String.valueOf(req.getParameter("scmRepoPath")));
        svnSettingDto.setRepoUserName(req.getParameter("scmUname"));
        svnSettingDto.setRepoPassword(req.getParameter("scmPass"));
        svnSettingDto.setRepoPrivateKeyString(req.getParameter("scmPivateKey"));
        svnSettingDto.setRepoPassPhrase(req.getParameter("scmPassPhrase"));
        // A blank port becomes 0 and is passed on as-is, so the settings service receives 0
        // instead of a parse error.
        if(!(req.getParameter("portNumber").equals(""))) {
            svnSettingDto.setPortNumber(Integer.valueOf(req.getParameter("portNumber")));
        } else {
            svnSettingDto.setPortNumber(0);
        }

        String errorMsg = svnSettingsService.testRepositoryWithErros(svnSettingDto, locale);
        Map<String, String> mapObject = new HashMap<>();

        // The test service signals success with an empty string; any other text is treated as a
        // failure message.
        if ("".equals(errorMsg)) {
            mapObject.put("testResponce", "1");
            mapObject.put("testMsg", CommonUtils.getMessage("plugin.svn.testConnectionMessage.sucessMsg", locale));
        } else {
            mapObject.put("testResponce", "0");
            mapObject.put("testMsg", CommonUtils.getMessage("plugin.svn.testConnectionMessage.testConnectionResultFail.errorLabel", locale)
            + ":" + errorMsg);
        }
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            // errorMsg is reused to hold the JSON. If serialization fails, the raw error text (or
            // "" on success) is returned instead.
            errorMsg = objectMapper.writeValueAsString(mapObject);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return errorMsg;
    }

    /**
     * Pre-save check for the settings form, building the same DTO as createSvnRepoSetting without
     * persisting it. Checks run only for an enabled setting, so a disabled one always yields "{}".
     * Error code "1" means the repository name is already used in the service. Code "2" means the
     * project-count rule failed, and it carries the service's message under
     * "validateErrorMessage".
     */
    private String validateSvnSetting(PluginContext context) throws IOException {
        HttpServletRequest req = context.getRequest();
        Locale locale = context.getLocale();
        Integer serviceId = Integer.valueOf(req.getParameter("serviceId"));
        String serviceKey = req.getParameter("serviceKey");
        // A missing scmRepoId leaves repoId null, which the name and project checks receive to
        // describe a new repository.
        Integer repoId = null;
        if (req.getParameter("scmRepoId") != null) {
            repoId = Integer.valueOf(req.getParameter("scmRepoId"));
        }
        String project = req.getParameter("scmCollaborationProject");

        ObjectMapper mapperObj = new ObjectMapper();
        // scmCollaborationProject holds a JSON array whose elements are converted with
        // Integer.valueOf. For example, ["3","7"] becomes [3, 7].
        List<String> list = mapperObj.readValue(project, List.class);
        List<Integer> projectIdList = new ArrayList<>();
        projectIdList.addAll(list.stream().map(Integer::valueOf).collect(Collectors.toList()));

        Integer repoEnable = Integer.valueOf(req.getParameter("scmEnable"));
        RepoSettingDto svnSettingDto = new RepoSettingDto();
        svnSettingDto.setSettingEnableFlag(repoEnable);
        svnSettingDto.setServiceId(serviceId);
        svnSettingDto.setServicekey(serviceKey);
        svnSettingDto.setRepoId(repoId);
        svnSettingDto.setProjectIds(projectIdList);
        svnSettingDto.setUserId(context.getLoginUser().getUserId());
        svnSettingDto.setRepositoryType(Integer.valueOf(req.getParameter("repoType")));
        svnSettingDto.setRepositoryPath(req.getParameter("scmRepoPath"));
        svnSettingDto.setRepoUserName(req.getParameter("scmUname"));
        svnSettingDto.setRepoPassword(req.getParameter("scmPass"));
        svnSettingDto.setRepoPrivateKeyString(req.getParameter("scmPivateKey"));
        svnSettingDto.setRepoPassPhrase(req.getParameter("scmPassPhrase"));
        svnSettingDto.setRepositoryName(req.getParameter("scmRepoName"));

        if (req.getParameter("scmRepoId") != null) {
            svnSettingDto.setRepoId(Integer.parseInt(req.getParameter("scmRepoId")));
        }

        if(!"".equals(req.getParameter("portNumber"))) {
            svnSettingDto.setPortNumber(Integer.valueOf(req.getParameter("portNumber")));
        } else {
            svnSettingDto.setPortNumber(0);
        }

        Map<String, String> mapObject = new HashMap<>();

        // Disabled settings skip both checks, so they can be saved even with a duplicate name.
        if (repoEnable.equals(RepositoryPluginConstant.SYNC_FLAG_ENABLE)) {
            if (svnSettingDto.getRepositoryName() != null && !svnSettingDto.getRepositoryName().isEmpty()) {
                boolean svnSettingNameAlreadyPresent = svnSettingsService.validateRepositoryNameAlreadyExist(serviceId, repoId,
                        svnSettingDto.getRepositoryName());
                if (svnSettingNameAlreadyPresent) {
                    mapObject.put("validateError", "1");
                }
            }

            // The project check runs only when the name check added nothing, so at most one error
            // code is reported per request.
            if( mapObject.size() == 0) {
                String errorMsg = svnSettingsService.validateProjectsInMaximumFiveRepositories(projectIdList,
                        serviceId, locale, repoId);
                if (errorMsg != null) {
                    mapObject.put("validateError", "2");
                    mapObject.put("validateErrorMessage", errorMsg);
                }
            }
        }
        String errorMsg = "";
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            errorMsg = objectMapper.writeValueAsString(mapObject);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return errorMsg;
    }

    /**
     * Renders the tab shell. It sets repositorySettingFlag to 1 with a loading text when at least
     * one setting for the service and project is enabled. Otherwise it sets 0 with the "settings
     * off" message. No repository is contacted here; the body is rendered later by svnRepoBtsTab.
     */
    private String initSvnRepoBtsTab(PluginContext context) {
        Locale locale = context.getLocale();
        HttpServletRequest request = context.getRequest();

        Integer serviceId = Integer.parseInt(request.getParameter("serviceId"));
        Integer projectId = Integer.parseInt(request.getParameter("projectId"));
        Integer bugId = Integer.parseInt(request.getParameter("bugId"));

        // Colons are stripped and the result trimmed before being passed to the template as
        // pluginKey. For example, "ABC: " becomes "ABC".
        String filter = request.getParameter("bts_id");
        if (null != filter && filter.contains(":")) {
            filter = filter.replace(":", "").trim();
        }
        EventScreen eventScreen = context.getSourceEventScreen();

        String basePath = context.getPluginContextPath();
        VelocityContext vmContext = new VelocityContext();

        vmContext.put("locale", locale);
        vmContext.put("basePath", basePath); // for icon image and js file
        vmContext.put("pluginContextJson", context.toJson());
        vmContext.put("pluginKey", filter);
        vmContext.put("bugId", bugId);
        vmContext.put("serviceId", serviceId);
        vmContext.put("projectId", projectId);
        vmContext.put("eventScreen", eventScreen);

        // Uses the per-project lookup, unlike the body handler, which loads all settings for the
        // service and filters by project itself.
        List<RepoSettingDto> listRepoSettingDto = svnSettingsService.getRepositorySetting(serviceId, projectId);

        boolean enableRepoFlag = false;

        for (RepoSettingDto repoSettingDto : listRepoSettingDto) {
            //If plugin is disabled for repository..
            if(null != repoSettingDto && !repoSettingDto.getSettingEnableFlag().equals(RepositoryPluginConstant.SYNC_FLAG_ENABLE)) {
                continue;
            }
            enableRepoFlag = true;
        }

        if(!enableRepoFlag) {
            vmContext.put("repositorySettingFlag", 0);
            vmContext.put("repoSettingOffMessage", CommonUtils.getMessage("plugin.svnTab.repoSettingsOffLabel", locale));
        } else {
            vmContext.put("loadingRepo", CommonUtils.getMessage("plugin.svnTab.loadingRepo",
                    locale));
            vmContext.put("repositorySettingFlag", 1);
        }
        StringWriter writer = new StringWriter();
        Template template = velocityEngine.getTemplate("velocity/repoTabInitScreen.vm");
        template.merge(vmContext, writer);

        return writer.toString();
    }

    /**
     * Renders the tab body. Each enabled repository whose project list contains projectId is first
     * brought up to date from its latest stored revision, then its stored commit history and
     * integration errors are read. Each yields one MultipleRepoCommitRecordDto. Repositories that
     * are disabled or not linked to the project are left out of the list entirely.
     */
    private String svnRepoBtsTab(PluginContext context) {
        Locale locale = context.getLocale();
        HttpServletRequest request = context.getRequest();

        Integer serviceId = Integer.parseInt(request.getParameter("serviceId"));
        Integer projectId = Integer.parseInt(request.getParameter("projectId"));
        Integer bugId = Integer.parseInt(request.getParameter("bugId"));
        String projectKey = request.getParameter("projectKey");
        String searchText = request.getParameter("filter");

        String basePath = context.getPluginContextPath();

        // String.valueOf turns a missing parameter into "null", so screenType is never null. Any
        // value other than "SCOPE" selects the default template.
        String screenType = String.valueOf(request.getParameter("repoPluginEventScreen"));
        String fileName = "repoTabScreen.vm";
        if("SCOPE".equals(screenType)) {
            fileName = "repoTabScreenForScope.vm";
        }

        Template template = velocityEngine.getTemplate("velocity/" + fileName);
        VelocityContext vmContext = new VelocityContext();
        vmContext.put("locale", locale);
        vmContext.put("basePath", basePath); // for icon image and js file
        vmContext.put("pluginContextJson", context.toJson());
        vmContext.put("bugId", bugId);
        vmContext.put("filter", searchText);
        vmContext.put("projectId", projectId);
        vmContext.put("serviceId", serviceId);
        vmContext.put("pluginScreenType", screenType);

        List<RepoSettingDto> listRepoSettingDto = svnSettingsService.getRepositorySettingByServiceId(serviceId, locale);

        List<MultipleRepoCommitRecordDto> listMultipleRepoCommitRecordDto  = new ArrayList<>();

        for (RepoSettingDto repoSettingDto : listRepoSettingDto ) {

            if(null == listRepoSettingDto ) {
                throw new IllegalAccessError("Repository setting does not exist.");
            }
            List<Project> listOfProjects = repoSettingDto.getSelectedProjectList();

            // A repository is skipped unless it is both enabled and linked to the requested
            // project.
            boolean checkSettingsForProjectId = checkProjectIdForRepository(listOfProjects,projectId);
            if (!(repoSettingDto.getSettingEnableFlag().equals(RepositoryPluginConstant.SYNC_FLAG_ENABLE)) || !(checkSettingsForProjectId)) {
                continue;
            }

            List<RepoCommitHistoryDto> listCommitHistoryDto = new ArrayList<>();
            List<RepoSynchErrorDto> listSvnErrorMsg = new ArrayList<>();
            MultipleRepoCommitRecordDto multipleRepoCommitRecordDto = new MultipleRepoCommitRecordDto();
            multipleRepoCommitRecordDto.setRepositoryId(repoSettingDto.getRepoId());
            multipleRepoCommitRecordDto.setRepositoryName(repoSettingDto.getRepositoryName());
            multipleRepoCommitRecordDto.setRepoSettingEnableFlg(true);

            // The latest stored revision is passed as the starting point of the update below.
            Long startRevision = commitHistoryService.getLatestRevisionIdForRepository(repoSettingDto.getRepoId());
            try {
                // The project key is passed with a trailing hyphen. For example, projectKey "ABC"
                // becomes "ABC-".
                commitHistoryService.getUpdatedRepositoryData(repoSettingDto, projectId, projectKey+"-",
                        startRevision, bugId, locale);
            }catch(CatPluginException e) {
                // Error code 1 loads the stored integration errors and marks the record as a sync
                // error. Other codes are only logged, so the tab still shows history without the
                // error flag.
                if(e.getErrorCode() == 1) {
                    listSvnErrorMsg = svnSettingsService.getRepositoryIntegrationErrors(repoSettingDto.getRepoId(), locale);
                    multipleRepoCommitRecordDto.setSyncError(true);
                }else {
                    catLogger.getLogger().error(e);
                }
            }catch (Exception e) {
                catLogger.getLogger().error(e);
                listSvnErrorMsg = svnSettingsService.getRepositoryIntegrationErrors(repoSettingDto.getRepoId(), locale);
                multipleRepoCommitRecordDto.setSyncError(true);
            }
            // History is read whether or not the update succeeded. On success the error list is
            // reloaded and replaces the one set in the catch above. On failure history stays empty
            // and the earlier error list is kept.
            try {
                listCommitHistoryDto = commitHistoryService.getRepositoryCommitHistory(repoSettingDto.getRepoId(),
                        serviceId, projectId, bugId, locale);
                listSvnErrorMsg = svnSettingsService.getRepositoryIntegrationErrors(repoSettingDto.getRepoId(), locale);
            } catch (Exception e) {
                catLogger.getLogger().error(e);
            }

            boolean prevnetRepoAccessErrorLabel = false;
            // A caution is added only when history exists and no integration errors were found. It
            // appears when the first history record's message does not contain the filter text.
            // For example, filter "ABC-12" with message "fix ABC-12" adds nothing, while "fix
            // XYZ-12" adds the caution and sets the flag.
            if (listCommitHistoryDto.size() > 0 && listSvnErrorMsg.size() == 0) {
                RepoCommitHistoryDto commitHistory = listCommitHistoryDto.get(0);
                String logMessage = commitHistory.getMessage();
                if( logMessage != null && logMessage.indexOf(searchText) == -1 ) {
                    listSvnErrorMsg.add(createChangedProjectKeyCaution(screenType, locale));
                    prevnetRepoAccessErrorLabel = true;
                }
            }

            multipleRepoCommitRecordDto.setListCommitHistoryDto(listCommitHistoryDto);
            multipleRepoCommitRecordDto.setListSvnErrorMsg(listSvnErrorMsg);
            multipleRepoCommitRecordDto.setPrevnetRepoAccessErrorLabel(prevnetRepoAccessErrorLabel);
            listMultipleRepoCommitRecordDto.add(multipleRepoCommitRecordDto);
        }
        // The whole list goes to the template, including an empty one when no repository matches.
        // repositorySettingFlag is fixed at 1 on this path.
        vmContext.put("listMultipleRepoCommitRecordDto", listMultipleRepoCommitRecordDto);
        vmContext.put("syncError", CommonUtils.getMessage("plugin.svn.testSVNRepository.errorLockAcquired",
                locale));
        vmContext.put("repositorySettingFlag", 1);
        vmContext.put("multipleRepoSettingOffLabel", CommonUtils.getMessage("plugin.svnTab.multiplerepo.repoSettingsOffLabel", locale));

        vmContext.put("svnTabNoRecordsString", CommonUtils.getMessage("plugin.svnTab.noHistoryRecords", locale));
        vmContext.put("showMoreLabel", CommonUtils.getMessage("plugin.svnTab.showMoreLabel", locale));
        vmContext.put("showLessLabel", CommonUtils.getMessage("plugin.svnTab.showLessLabel", locale));

        vmContext.put("commitTableRevisionLabel", CommonUtils.getMessage("plugin.svnTab.commitTable.revision", locale));
        vmContext.put("commitTableAuthorLabel", CommonUtils.getMessage("plugin.svnTab.commitTable.author", locale));
        vmContext.put("commitTableDateLabel", CommonUtils.getMessage("plugin.svnTab.commitTable.date", locale));
        vmContext.put("commitTableCommentLabel", CommonUtils.getMessage("plugin.svnTab.commitTable.comment", locale));
        vmContext.put("commitTableChangesLabel", CommonUtils.getMessage("plugin.svnTab.commitTable.changes", locale));
        vmContext.put("detailTableChangesLabel", CommonUtils.getMessage("plugin.svnTab.detailTable.changes", locale));
        vmContext.put("detailTableTtypeLabel", CommonUtils.getMessage("plugin.svnTab.detailTable.type", locale));
        vmContext.put("detailTableNameLabel", CommonUtils.getMessage("plugin.svnTab.detailTable.name", locale));
        vmContext.put("detailTablePathLabel", CommonUtils.getMessage("plugin.svnTab.detailTable.path", locale));

        vmContext.put("fileNewLabel", CommonUtils.getMessage("plugin.svnTab.commitTable.fileType.newFile", locale));
        vmContext.put("fileDeleteLabel", CommonUtils.getMessage("plugin.svnTab.commitTable.fileType.deleteFile", locale));
        vmContext.put("fileUpdateLabel", CommonUtils.getMessage("plugin.svnTab.commitTable.fileType.updateFile", locale));
        vmContext.put("btsTabRepositoryError", CommonUtils.getMessage("plugin.svnTab.error.repoConnectError", locale));

        vmContext.put("fileExpand", CommonUtils.getMessage("plugin.svn.htmlLabel.table.Expand", locale));
        vmContext.put("fileCollapse", CommonUtils.getMessage("plugin.svn.htmlLabel.table.Collapse", locale));

        StringWriter writer = new StringWriter();
        template.merge(vmContext, writer);

        return writer.toString();
    }

    /**
     * Builds a caution entry in the same shape as a sync error, stamped with the current server
     * time as "yyyy/MM/dd HH:mm". For example, it may read "2023/04/05 09:30" (illustrative
     * format). A new SimpleDateFormat is created per call because that class is not safe to share
     * across threads.
     */
    private RepoSynchErrorDto createChangedProjectKeyCaution(String screenType, Locale locale) {
        RepoSynchErrorDto error = new RepoSynchErrorDto();
        DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        error.setFormattedUpadteDate(df.format(new Date()));
        String msg = "";
        // Only the exact screen type "PROJECT_BTS" gets the project-key message; every other
        // screen type, including "SCOPE", gets the service-key message.
        if("PROJECT_BTS".equals(screenType)) {
            msg = CommonUtils.getMessage("plugin.svnTab.caution.projectKeyIsChanged", locale);
        }else {
            msg = CommonUtils.getMessage("plugin.svnTab.caution.serviceKeyIsChanged", locale);
        }

        error.setErrorMsg(msg);
        return error;
    }

    /**
     * Saves a setting from the form and returns "1". It parses the same fields as
     * validateSvnSetting but tolerates an empty or null project list, which yields no project ids.
     * Exceptions from parsing or saving propagate out of action, so "1" is returned only after the
     * save call completes.
     */
    private String createSvnRepoSetting(PluginContext context) throws Exception {
        HttpServletRequest req = context.getRequest();
        Locale locale = context.getLocale();
        Integer serviceId = Integer.valueOf(req.getParameter("serviceId"));
        String serviceKey = req.getParameter("serviceKey");
        Integer repoId = null;
        if (req.getParameter("scmRepoId") != null) {
            repoId = Integer.valueOf(req.getParameter("scmRepoId"));
        }
        String project = req.getParameter("scmCollaborationProject");

        ObjectMapper mapperObj = new ObjectMapper();
        List<String> list = mapperObj.readValue(project, List.class);
        List<Integer> projectIdList = new ArrayList<>();
        // A parameter holding JSON null, or an empty array, leaves projectIdList empty rather than
        // failing in the stream.
        if (list != null && !list.isEmpty()) {
            projectIdList.addAll(list.stream().map(Integer::valueOf).collect(Collectors.toList()));
        }
        Integer repoEnable = Integer.valueOf(req.getParameter("scmEnable"));

        RepoSettingDto svnSettingDto = new RepoSettingDto();
        svnSettingDto.setSettingEnableFlag(repoEnable);
        svnSettingDto.setServiceId(serviceId);
        svnSettingDto.setServicekey(serviceKey);
        svnSettingDto.setRepoId(repoId);
        svnSettingDto.setProjectIds(projectIdList);
        svnSettingDto.setUserId(context.getLoginUser().getUserId());
        svnSettingDto.setRepositoryType(Integer.valueOf(req.getParameter("repoType")));
        svnSettingDto.setRepositoryPath(req.getParameter("scmRepoPath"));
        svnSettingDto.setRepoUserName(req.getParameter("scmUname"));
        svnSettingDto.setRepoPassword(req.getParameter("scmPass"));
        svnSettingDto.setRepoPrivateKeyString(req.getParameter("scmPivateKey"));
        svnSettingDto.setRepoPassPhrase(req.getParameter("scmPassPhrase"));
        svnSettingDto.setRepositoryName(req.getParameter("scmRepoName"));

        if (req.getParameter("scmRepoId") != null) {
            svnSettingDto.setRepoId(Integer.parseInt(req.getParameter("scmRepoId")));
        }

        // A blank port is stored as 0, matching the handling in the test and validate handlers.
        if(!"".equals(req.getParameter("portNumber"))) {
            svnSettingDto.setPortNumber(Integer.valueOf(req.getParameter("portNumber")));
        } else {
            svnSettingDto.setPortNumber(0);
        }

        // The save completes before the async integration is started. The background work is
        // handed the same DTO that was just passed to createRepositorySettings.
        svnSettingsService.createRepositorySettings(svnSettingDto, locale);

        // Only enabled settings start an initial integration; saving a disabled setting just
        // persists it.
        if (svnSettingDto.getSettingEnableFlag().equals(RepositoryPluginConstant.SYNC_FLAG_ENABLE)) {
            AsyncContext asyncContext = asyncContextFactory.create(context);
            svnRepoCommitHistoryAsyncEntryPoint.initialIntegration(asyncContext, svnSettingDto, locale);
        }
        return "1";
    }

    /**
     * Deletes by service and repository id and returns "1" once the service call returns; a
     * missing or non-numeric id throws NumberFormatException first.
     */
    private String svnRepoDeleteSettingAction(PluginContext context) throws Exception {
        Integer serviceId = Integer.valueOf(context.getRequest().getParameter("serviceId"));
        Integer repoId = Integer.valueOf(context.getRequest().getParameter("repoId"));
        svnSettingsService.deleteRepositorySettings(serviceId, repoId);
        return "1";
    }

    /**
     * Renders the repository list for a service, passing every setting returned by the service
     * lookup plus localized table labels.
     */
    private String svnRepoTableSettingAction(PluginContext context) throws Exception {
        String basePath = context.getPluginContextPath();

        Integer serviceId = Integer.valueOf(context.getRequest().getParameter("serviceId"));
        String serviceKey = context.getRequest().getParameter("serviceKey");

        Template template = velocityEngine.getTemplate("velocity/repositoryTableScreen.vm");
        VelocityContext vmContext = new VelocityContext();

        Locale locale = context.getLocale();
        vmContext.put("locale", locale);
        vmContext.put("basePath", basePath);
        vmContext.put("pluginContextJson", context.toJson());
        vmContext.put("serviceId", serviceId);
        vmContext.put("serviceKey", serviceKey);

        List<RepoSettingDto> repoSettingDtoList = svnSettingsService.getRepositorySettingByServiceId(serviceId, locale);
        vmContext.put("repoSettingDtoList", repoSettingDtoList);
        vmContext.put("headerLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.headerLabel", locale));
        vmContext.put("newRegLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.newRegLabel", locale));
        vmContext.put("repoListLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.table.repoListLabel", locale));
        vmContext.put("repoPathLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.table.repoPathLabel", locale));
        vmContext.put("projectsLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.table.projectsLabel", locale));
        vmContext.put("statusLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.table.statusLabel", locale));
        vmContext.put("operationLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.table.operationLabel", locale));
        vmContext.put("enableLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.table.enableLabel", locale));
        vmContext.put("disableLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.table.disableLabel", locale));
        vmContext.put("deleteLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.table.deleteLabel", locale));
        vmContext.put("noDataLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.table.noDataLabel", locale));
        vmContext.put("backToServiceButtonLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.backToServiceLabel", locale));

        StringWriter writer = new StringWriter();
        template.merge(vmContext, writer);

        return writer.toString();
    }

    /**
     * Renders the settings form in EDIT mode when a setting exists for repoId, otherwise in NEW
     * mode. A missing repoId or -1 leaves repoId null, so the lookup runs with null and NEW mode
     * is expected.
     */
    private String svnRepoMainSettingAction(PluginContext context) throws Exception {
        String basePath = context.getPluginContextPath();

        Integer serviceId = Integer.valueOf(context.getRequest().getParameter("serviceId"));
        String serviceKey = context.getRequest().getParameter("serviceKey");
        Integer repoId = null;

        if(context.getRequest().getParameter("repoId")!=null && Integer.parseInt(context.getRequest().getParameter("repoId")) != -1) {
            repoId = Integer.parseInt(context.getRequest().getParameter("repoId"));
        }

        Template template = velocityEngine.getTemplate("velocity/repositorySettingScreen.vm");
        VelocityContext vmContext = new VelocityContext();

        Locale locale = context.getLocale();
        vmContext.put("locale", locale);
        vmContext.put("basePath", basePath);
        vmContext.put("pluginContextJson", context.toJson());
        vmContext.put("serviceId", serviceId);
        vmContext.put("serviceKey", serviceKey);

        Service service = serviceManager.getService(serviceId);
        vmContext.put("isOldService", service.isOldType());

        // Defaults to 0 and becomes 1 only if the history service reports an integration in
        // progress for this repoId.
        vmContext.put("integrationRunning", 0);
        if(commitHistoryService.isIntegrationIsRunning(repoId)) {
            vmContext.put("integrationRunning", 1);
        }

        RepoSettingDto repoSettingDto = svnSettingsService.getRepositorySettingByRepoId(repoId, serviceId);
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            // If serialization fails, the error is printed and projectListJSON is simply absent
            // from the template context.
            vmContext.put("projectListJSON", objectMapper.writeValueAsString(projectManager.getProjects(serviceId)));
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        // EDIT mode passes the setting both as an object and as JSON, along with its project ids
        // serialized as a JSON array for preselection.
        if (repoSettingDto != null) {
            vmContext.put("svnOnOff", repoSettingDto.getSettingEnableFlag());
            vmContext.put("svnSettingDto", repoSettingDto);
            vmContext.put("repositoryType", repoSettingDto.getRepositoryType());
            vmContext.put("isNewOrEdit", "EDIT");
            ObjectMapper mapperObj = new ObjectMapper();
            try {
                String jsonStr = mapperObj.writeValueAsString(repoSettingDto);
                vmContext.put("svnSettingDtoJSON", jsonStr);
                vmContext.put("selectedProjectIds", mapperObj.writeValueAsString(repoSettingDto.getProjectIds()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // NEW mode uses -1 for the on/off value and a placeholder DTO with repoId -1. That -1
            // is the marker the other handlers treat as "not yet saved".
            vmContext.put("svnOnOff", -1);
            vmContext.put("selectedProjectIds", "");
            vmContext.put("isNewOrEdit", "NEW");
            RepoSettingDto dto = new RepoSettingDto();
            dto.setRepoId(-1);
            vmContext.put("svnSettingDto", dto);
        }
        vmContext.put("settingHeaderLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.settingHeaderLabel", locale));
        vmContext.put("onOffLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.onOffLabel", locale));
        vmContext.put("reponameLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.reponameLabel", locale));
        vmContext.put("repositoryLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.repositoryLabel", locale));
        vmContext.put("usernameLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.usernameLabel", locale));
        vmContext.put("passwordLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.passwordLabel", locale));
        vmContext.put("testButtonLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.testButtonLabel", locale));
        vmContext.put("saveButtonLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.saveButtonLabel", locale));
        vmContext.put("cancelButtonLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.cancelButtonLabel", locale));
        vmContext.put("repositoryTypeLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.repoTypeLabel", locale));
        vmContext.put("repoSVNName", CommonUtils.getMessage("plugin.svn.htmlLabel.repoSelection.svnLabel", locale));
        vmContext.put("privateKeyLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.privateKeyLabel", locale));
        vmContext.put("portNumberLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.portNumberLabel", locale));
        vmContext.put("loadingText", CommonUtils.getMessage("plugin.svn.label.common.pageloading", locale));
        vmContext.put("sshPassphraseLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.sshPassphraseLabel", locale));
        vmContext.put("svnUrlDesc", CommonUtils.getMessage("plugin.svn.htmlLabel.svnUrlDesc", locale));
        vmContext.put("optionLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.optionLabel", locale));
        vmContext.put("showOptionLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.showOptionLabel", locale));
        vmContext.put("privateKeyDesc", CommonUtils.getMessage("plugin.svn.htmlLabel.privateKeyDesc", locale));
        vmContext.put("sshPassphraseDesc", CommonUtils.getMessage("plugin.svn.htmlLabel.sshPassphraseDesc", locale));
        vmContext.put("portNumberDesc", CommonUtils.getMessage("plugin.svn.htmlLabel.portNumberDesc", locale));
        vmContext.put("editButtonLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.editButtonLabel", locale));
        vmContext.put("closeImgTitle", CommonUtils.getMessage("plugin.svn.htmlLabel.CloseEditPrivatekey.title", locale));
        vmContext.put("projectListLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.CollaborationProject.title", locale));
        StringWriter writer = new StringWriter();
        template.merge(vmContext, writer);
        return writer.toString();
    }

    /**
     * The settings menu entry text is taken from the message bundle in the caller's locale.
     */
    @Override
    public ServiceSettingMenu getServiceSettingMenu(Locale locale) {
        ServiceSettingMenu serviceSettingMenu = new ServiceSettingMenu();
        serviceSettingMenu.setDescription(CommonUtils.getMessage("plugin.svn.htmlLabel.projectSettingMenuList.description", locale));
        serviceSettingMenu.setTitle(CommonUtils.getMessage("plugin.svn.htmlLabel.projectSettingMenuList.title", locale));

        return serviceSettingMenu;
    }

    /**
     * The 0.1 → 1.0 upgrade never needs migration. Otherwise migration is needed when the major or
     * minor number grew, with each compared independently. For example, 1.1.0 → 1.2.1 needs it
     * (minor 2 > 1), 1.2.0 → 1.2.1 does not (patch only), and 1.5.0 → 2.0.0 does (major 2 > 1).
     */
    @Override
    public boolean needMigration(PluginContext context, String previousVersion) {
        SemanticVersion curVersion = new SemanticVersion(context.getPluginVersion());
        SemanticVersion prevVersion = new SemanticVersion(previousVersion);

        boolean need = false;
        if (prevVersion.getMajor() == 0 && prevVersion.getMinor() == 1 && curVersion.getMajor() == 1 && curVersion.getMinor() == 0) {
            need = false;
        } else {
            if (curVersion.getMajor() > prevVersion.getMajor() || curVersion.getMinor() > prevVersion.getMinor()) {
                need = true;
            }
        }

        catLogger.getLogger().info("needMigration " + need + " (" + curVersion + ") <- (" + prevVersion + "). ");
        return need;
    }

    /**
     * Runs migrateTables only when the current version is 1.2.x, passing the version string. It
     * then always calls createInitTables, so table creation runs after any migration on every
     * call.
     */
    @Override
    public void doMigration(PluginContext context, String previousVersion) {
        SemanticVersion curVersion = new SemanticVersion(context.getPluginVersion());
        SemanticVersion prevVersion = new SemanticVersion(previousVersion);

        catLogger.getLogger().info("doMigration (" + curVersion + ") <- (" + prevVersion + "). ");

        if (curVersion.getMajor() == 1 && curVersion.getMinor() == 2) {
            createInitialSvnTablesService.migrateTables(curVersion.toString());
        }
        createInitialSvnTablesService.createInitTables();
    }

    /**
     * Linear scan that returns true on the first project whose id equals projectId; an empty list
     * gives false.
     */
    private boolean checkProjectIdForRepository(List<Project> listOfProject, Integer projectId) {
        for (Project project : listOfProject) {
            if (projectId.equals(project.getProjectId())) {
                return true;
            }
        }
        return false;
    }
}
