package plugin.repository.converter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringJoiner;

import org.apache.commons.lang.StringEscapeUtils;

import plugin.repository.dto.RepoCommitHistoryDto;
import plugin.repository.dto.RepoCommitHistoryFileDto;
import plugin.repository.dto.RepoSettingDto;
import plugin.repository.dto.RepoSynchErrorDto;
import plugin.repository.model.RepoCommitHistoryFileModel;
import plugin.repository.model.RepoCommitHistoryModel;
import plugin.repository.model.RepoSynchErrorModel;
import plugin.repository.model.RepositorySettingModel;
import plugin.repository.util.CommonUtils;
import plugin.repository.util.RepositoryPluginConstant;

/**
 * <PRE>
 * <b>Convert Repository DTO To Model.</b>
 * This class is used to convert repository DTO To model.
 * </PRE>
 */

public class PluginRepositoryConverter {

    /**
     * <PRE>
     * <b>get & set list repository Commit History Dto To Model With File.</b>
     * This function is used to get repository Commit History Dto to Model with file.
     * </PRE>
     *
     * @param listRepoHistoryDto listRepoHistoryDto
     * @return List<RepoCommitHistoryModel> List<RepoCommitHistoryModel>
     */
    public static List<RepoCommitHistoryModel> convertListRepoCommitHistoryDtoToModelWithFile(List<RepoCommitHistoryDto> listRepoHistoryDto) {
        List<RepoCommitHistoryModel> listcommitHistoryModel = new ArrayList<>();
        for (RepoCommitHistoryDto repoCommitHistoryDto : listRepoHistoryDto) {
            RepoCommitHistoryModel commitHistoryModel = new RepoCommitHistoryModel();
            if (repoCommitHistoryDto.getRepositoryId() != null) {
                commitHistoryModel.setRepositoryId(repoCommitHistoryDto.getRepositoryId());
            }
            commitHistoryModel.setBugId(repoCommitHistoryDto.getBugId());
            commitHistoryModel.setRevision(repoCommitHistoryDto.getRevision());
            commitHistoryModel.setAuthor(repoCommitHistoryDto.getAuthor());
            commitHistoryModel.setMessage(repoCommitHistoryDto.getMessage());
            commitHistoryModel.setDate(repoCommitHistoryDto.getDate());
            List<RepoCommitHistoryFileModel> listCommitHistoryFileModel = new ArrayList<>();
            for (RepoCommitHistoryFileDto repoCommitHistoryFileDto : repoCommitHistoryDto.getListRepoCommitFileDto()) {
                listCommitHistoryFileModel.add(convertCommitHistoryFileDtoToModel(repoCommitHistoryFileDto));
            }
            commitHistoryModel.setListCommitHistoryFileModel(listCommitHistoryFileModel);
            listcommitHistoryModel.add(commitHistoryModel);
        }
        return listcommitHistoryModel;
    }
    /**
     * <PRE>
     * <b>get & set commit History File Dto To Model.</b>
     * This function is used to get commit History File Dto to Model.
     * </PRE>
     *
     * @param commitHistoryFileDto commitHistoryFileDto
     * @return RepoCommitHistoryFileModel RepoCommitHistoryFileModel
     */
    public static RepoCommitHistoryFileModel convertCommitHistoryFileDtoToModel(RepoCommitHistoryFileDto commitHistoryFileDto) {
        RepoCommitHistoryFileModel commitHistoryFileModel = new RepoCommitHistoryFileModel();
        commitHistoryFileModel.setFileName(commitHistoryFileDto.getFileName());
        commitHistoryFileModel.setChangeType(commitHistoryFileDto.getChangeType());
        commitHistoryFileModel.setLineCountDesc(commitHistoryFileDto.getLineCountDetailed());
        return commitHistoryFileModel;
    }

    /**
     * <PRE>
     * <b>get and convert repository commit History Model To Dto.</b>
     * This function is used to get repository commit History Model and convert to Dto.
     * </PRE>
     *
     * @param svnHistoryModels svnHistoryModels
     * @return List<RepoCommitHistoryDto> List<RepoCommitHistoryDto>
     */
    public static List<RepoCommitHistoryDto> convertRepoCommitHistoryModelToDto(List<RepoCommitHistoryModel> svnHistoryModels) {
        List<RepoCommitHistoryDto> btsSvnDtos = new ArrayList<>();
        for (RepoCommitHistoryModel svnHistoryModel : svnHistoryModels) {
            RepoCommitHistoryDto btsSvnDto = new RepoCommitHistoryDto();
            btsSvnDto.setRepositoryId(svnHistoryModel.getRepositoryId());
            btsSvnDto.setRevision(svnHistoryModel.getRevision());
            btsSvnDto.setAuthor(StringEscapeUtils.escapeXml(svnHistoryModel.getAuthor()));
            btsSvnDto.setDate(svnHistoryModel.getDate());
            btsSvnDto.setMessage(StringEscapeUtils.escapeXml(svnHistoryModel.getMessage()));
            btsSvnDtos.add(btsSvnDto);
        }
        return btsSvnDtos;
    }

    /**
     * <PRE>
     * <b>get and convert repository Comit History File Model to Dto.</b>
     * This function is used to get repository Comit History File Model to Dto.
     * </PRE>
     *
     * @param pluginTranSvnFileModels pluginTranSvnFileModels
     * @return List<RepoCommitHistoryFileDto> List<RepoCommitHistoryFileDto>
     */
    public static List<RepoCommitHistoryFileDto> convertRepoCommitHistoryFileModeltoDto(List<RepoCommitHistoryFileModel> pluginTranSvnFileModels) {
        List<RepoCommitHistoryFileDto> pluginTranSvnFileDtos = new ArrayList<>();
        for (RepoCommitHistoryFileModel pluginTranSvnFileModel : pluginTranSvnFileModels) {
            RepoCommitHistoryFileDto commitFileDto = new RepoCommitHistoryFileDto();
            commitFileDto.setBugId(pluginTranSvnFileModel.getBugId());
            commitFileDto.setRepositoryRevision(pluginTranSvnFileModel.getRepoRevision());
            commitFileDto.setId(pluginTranSvnFileModel.getId());
            String fullFilePath = pluginTranSvnFileModel.getFileName();
            String fileName = fullFilePath.substring(fullFilePath.lastIndexOf("/") + 1);
            commitFileDto.setFileName(StringEscapeUtils.escapeXml(fileName));
            commitFileDto.setFileFullpath(StringEscapeUtils.escapeXml(fullFilePath));
            commitFileDto.setPath(fullFilePath.lastIndexOf("/") > -1 ? fullFilePath.substring(0, fullFilePath.lastIndexOf("/")) : fullFilePath);
            commitFileDto.setChangeType(pluginTranSvnFileModel.getChangeType());
            if (pluginTranSvnFileModel.getChangeType().equals(RepositoryPluginConstant.ADD_NEW_FILE)) {
                commitFileDto.setDisplayChangeType(RepositoryPluginConstant.ADD_NEW_FILE_STRING);
            } else if (pluginTranSvnFileModel.getChangeType().equals(RepositoryPluginConstant.UDATE_FILE)) {
                commitFileDto.setDisplayChangeType(RepositoryPluginConstant.UPDATE_FILE_STRING);
            } else if (pluginTranSvnFileModel.getChangeType().equals(RepositoryPluginConstant.DELETE_FILE)) {
                commitFileDto.setDisplayChangeType(RepositoryPluginConstant.DELETE_FILE_STRING);
            }
            commitFileDto.setLineCountDetailed(pluginTranSvnFileModel.getLineCountDesc());
            pluginTranSvnFileDtos.add(commitFileDto);
        }
        return pluginTranSvnFileDtos;
    }

    /**
     * <PRE>
     * <b>get and convert repository repository Setting Model To Dto.</b>
     * This function is used to get repository repository Setting Model to Dto.
     * </PRE>
     *
     * @param repositorySettingModel repositorySettingModel
     * @return RepoSettingDto RepoSettingDto
     */
    public static RepoSettingDto convertRepoSettingModelToDto(RepositorySettingModel repositorySettingModel) {
        RepoSettingDto svnSettingDto = new RepoSettingDto();
        svnSettingDto.setRepoId(repositorySettingModel.getRepositoryId());
        svnSettingDto.setServiceId(repositorySettingModel.getServiceId());
        svnSettingDto.setSettingEnableFlag(repositorySettingModel.getRepoSettingEnable());
        svnSettingDto.setRepositoryType(repositorySettingModel.getRepoType());
        svnSettingDto.setRepositoryName(repositorySettingModel.getRepositoryName());
        if (repositorySettingModel.getRepositoryPath() != null) {
            svnSettingDto.setRepositoryPath(repositorySettingModel.getRepositoryPath());
        }
        if (repositorySettingModel.getRepoUserName() != null) {
            svnSettingDto.setRepoUserName(repositorySettingModel.getRepoUserName());
        }
        if (repositorySettingModel.getRepoPassword() != null && !repositorySettingModel.getRepoPassword().isEmpty()) {
            svnSettingDto.setRepoPassword(CommonUtils.base64Decode(repositorySettingModel.getRepoPassword()));
        } else {
            svnSettingDto.setRepoPassword("");
        }
        if (repositorySettingModel.getRepoPrivateKey() != null && !repositorySettingModel.getRepoPrivateKey().isEmpty()) {
            svnSettingDto.setRepoPrivateKeyString(CommonUtils.base64Decode(repositorySettingModel.getRepoPrivateKey()));
        } else {
            svnSettingDto.setRepoPrivateKeyString("");
        }
        if (repositorySettingModel.getRepoPassPhrase() != null && !repositorySettingModel.getRepoPassPhrase().isEmpty()) {
            svnSettingDto.setRepoPassPhrase(CommonUtils.base64Decode(repositorySettingModel.getRepoPassPhrase()));
        } else {
            svnSettingDto.setRepoPassPhrase("");
        }
        if (repositorySettingModel.getSelectedProjectList() != null && !repositorySettingModel.getSelectedProjectList().isEmpty()) {
            svnSettingDto.setSelectedProjectList(repositorySettingModel.getSelectedProjectList());
        }
        svnSettingDto.setPortNumber(repositorySettingModel.getPortNumber());
        svnSettingDto.setSettingDatetime(repositorySettingModel.getSettingUpdateDate());
        svnSettingDto.setUserId(repositorySettingModel.getUserId());
        if (repositorySettingModel.getSelectedProjectList() != null) {
            StringJoiner projectNameList = new StringJoiner(", ");
            repositorySettingModel.getSelectedProjectList().forEach((x) -> projectNameList.add(String.valueOf(x.getProjectName())));
            svnSettingDto.setProjectNames(projectNameList.toString().isEmpty() ? "-" : projectNameList.toString());
        } else {
            svnSettingDto.setProjectNames("-");
        }
        svnSettingDto.setProjectIds(repositorySettingModel.getSelectedProjectIds());
        return svnSettingDto;
    }

    /**
     * <PRE>
     * <b>get and convert repository RepoSettingDto To Model.</b>
     * This function is used to get repository RepoSettingDto to model.
     * </PRE>
     *
     * @param repositorySettingDto repositorySettingDto
     * @return RepositorySettingModel RepositorySettingModel
     */
    public static RepositorySettingModel convertRepoSettingDtoToModel(RepoSettingDto repositorySettingDto) {
        RepositorySettingModel repoSettingModel = new RepositorySettingModel();
        repoSettingModel.setServiceId(repositorySettingDto.getServiceId());
        repoSettingModel.setRepoType(repositorySettingDto.getRepositoryType());
        repoSettingModel.setRepoSettingEnable(repositorySettingDto.getSettingEnableFlag());
        repoSettingModel.setRepositoryName(repositorySettingDto.getRepositoryName());
        if (repositorySettingDto.getRepositoryPath() != null) {
            repoSettingModel.setRepositoryPath(repositorySettingDto.getRepositoryPath());
        } else {
            repoSettingModel.setRepositoryPath("");
        }
        if (repositorySettingDto.getRepoUserName() != null) {
            repoSettingModel.setRepoUserName(repositorySettingDto.getRepoUserName());
        } else {
            repoSettingModel.setRepoUserName("");
        }
        if (repositorySettingDto.getRepoPassword() != null && !repositorySettingDto.getRepoPassword().isEmpty()) {
            repoSettingModel.setRepoPassword(CommonUtils.base64Encode(repositorySettingDto.getRepoPassword()));
        } else {
            repoSettingModel.setRepoPassword("");
        }
        if (repositorySettingDto.getRepoPrivateKeyString() != null && !repositorySettingDto.getRepoPrivateKeyString().isEmpty()) {
            repoSettingModel.setRepoPrivateKey(CommonUtils.base64Encode(repositorySettingDto.getRepoPrivateKeyString()));
        } else {
            repoSettingModel.setRepoPrivateKey("");
        }
        if (repositorySettingDto.getRepoPassPhrase() != null && !repositorySettingDto.getRepoPassPhrase().isEmpty()) {
            repoSettingModel.setRepoPassPhrase(CommonUtils.base64Encode(repositorySettingDto.getRepoPassPhrase()));
        } else {
            repoSettingModel.setRepoPassPhrase("");
        }
        if (repositorySettingDto.getPortNumber() != null) {
            repoSettingModel.setPortNumber(repositorySettingDto.getPortNumber());
        } else {
            repoSettingModel.setPortNumber(null);
        }
        repoSettingModel.setSettingUpdateDate(new Date());
        repoSettingModel.setUserId(repositorySettingDto.getUserId());
        repoSettingModel.setRepositoryId(repositorySettingDto.getRepoId());
        return repoSettingModel;
    }

    /**
     * <PRE>
     * <b>get and convert repository RepoSynchErrorModel To Dto.</b>
     * This function is used to get repository RepoSynchErrorModel and then converts to Dto
     * </PRE>
     *
     * @param svnErrorModel svnErrorModel
     * @param locale locale
     * @return RepoSynchErrorDto RepoSynchErrorDto
     */

    public static RepoSynchErrorDto convertRepoSynchErrorModelToDto(RepoSynchErrorModel svnErrorModel, Locale locale) {
        RepoSynchErrorDto svnErrorDto = new RepoSynchErrorDto();
        svnErrorDto.setRepoId(svnErrorModel.getRepoId());
        svnErrorDto.setErrorId(svnErrorModel.getErrorId());
        svnErrorDto.setUpdateDate(svnErrorModel.getErrorUpdateDate());
        svnErrorDto.setErrorMsgEn(svnErrorModel.getErrorMsgEn());
        svnErrorDto.setErrorMsgJa(svnErrorModel.getErrorMsgJa());
        if (locale.getLanguage().equals("en")) {
            svnErrorDto.setErrorMsg(svnErrorModel.getErrorMsgEn());
        } else {
            svnErrorDto.setErrorMsg(svnErrorModel.getErrorMsgJa());
        }
        return svnErrorDto;
    }

    /**
     * <PRE>
     * <b>get and convert repository RepoSynchErrorDto To Model.</b>
     * This function is used to get repository RepoSynchErrorDto and then converts to Model
     * </PRE>
     *
     * @param svnErrorDto svnErrorDto
     * @return RepoSynchErrorModel RepoSynchErrorModel
     */

    public static RepoSynchErrorModel convertRepoSynchErrorDtoToModel(RepoSynchErrorDto svnErrorDto) {
        RepoSynchErrorModel svnErrorModel = new RepoSynchErrorModel();
        svnErrorModel.setRepoId(svnErrorDto.getRepoId());
        svnErrorModel.setErrorId(svnErrorDto.getErrorId());
        svnErrorModel.setErrorMsgEn(svnErrorDto.getErrorMsgEn());
        svnErrorModel.setErrorMsgJa(svnErrorDto.getErrorMsgJa());
        return svnErrorModel;
    }

    /**
     * <PRE>
     * <b>get and convert repository List RepositorySettingModel to List RepoSettingDto.</b>
     * This function is used to get repository List RepositorySettingModel to List RepoSettingDto
     * </PRE>
     *
     * @param repositorySettingModelList repositorySettingModelList
     * @return List<RepoSettingDto> List<RepoSettingDto>
     */
    public static List<RepoSettingDto> convertRepoSettingModelToDtoList(List<RepositorySettingModel> repositorySettingModelList) {
        List<RepoSettingDto> returnList = new ArrayList<>();
        for (RepositorySettingModel model : repositorySettingModelList) {
            returnList.add(convertRepoSettingModelToDto(model));
        }
        return returnList;
    }
}
