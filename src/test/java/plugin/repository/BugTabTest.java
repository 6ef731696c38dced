package plugin.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;

import javax.sql.DataSource;

import net.catcloud.plugin.BtsReferenceActivityPlugin;

import org.apache.commons.lang.StringUtils;
import org.junit.Test;
import org.tmatesoft.svn.core.SVNURL;

public class BugTabTest extends HostTestSupport {

    private String load(String filter, String screen) throws Exception {
        return call("loadSvnTabBody", "serviceId", "1", "projectId", "1", "bugId", "10", "projectKey", filter.split("-")[0],
                "filter", filter, "repoPluginEventScreen", screen);
    }

    private String compare(String revision, String path, int fileType) throws Exception {
        return call("getFileComparison", "repositoryId", String.valueOf(repoId("main")), "serviceId", "1", "projectId", "1",
                "revisionId", revision, "filePath", path, "fileType", String.valueOf(fileType), "requestId", "r1");
    }

    @Test
    public void tabIsHiddenUnlessAnEnabledRepositoryIsLinkedToTheProject() throws Exception {
        BtsReferenceActivityPlugin tab = (BtsReferenceActivityPlugin) host.getPlugin();
        assertTrue(tab.isHiddenTab(1, 1, 0));
        save(-1, "main", createRepository().toString(), 1, "[\"1\"]");
        assertFalse(tab.isHiddenTab(1, 1, 0));
        assertTrue(tab.isHiddenTab(1, 2, 0));
        save(repoId("main"), "main", "file:///x", 0, "[\"1\"]");
        assertTrue(tab.isHiddenTab(1, 1, 0));
    }

    @Test
    public void initViewShowsTheOffMessageOrLoadsTheBody() throws Exception {
        String[] params = { "serviceId", "1", "projectId", "1", "bugId", "10", "bts_id", "KEY-12:", "eventScreen", "SCOPE" };
        assertTrue(call("initView", params).contains("No enabled repository is linked to this project."));
        save(-1, "main", createRepository().toString(), 1, "[\"1\"]");
        String init = call("initView", params);
        assertTrue(init.contains("Loading commits..."));
        assertTrue(init.contains("loadSvnTabBody?serviceId=1&amp;projectId=1&amp;bugId=10&amp;projectKey=KEY&amp;filter=KEY-12&amp;repoPluginEventScreen=SCOPE"));
    }

    @Test
    public void tabListsThisBugsCommitsNewestFirstWithNewOnesStoredOnce() throws Exception {
        db.update("INSERT INTO tran_bug VALUES (1, 1, 10, 12), (1, 1, 11, 13)");
        SVNURL url = createRepository();
        commit(url, "KEY-12 first", "dir/a.txt", "a", null);
        commit(url, "KEY-13 other", "b.txt", "b", null);
        save(-1, "main", url.toString(), 1, "[\"1\"]");
        String first = load("KEY-12", "PROJECT_BTS");
        assertTrue(first.contains("<pre>KEY-12 first</pre>"));
        assertTrue(first.contains("1 file"));

        commit(url, "KEY-12 second", "dir/a.txt", null, null);
        String tab = load("KEY-12", "PROJECT_BTS");
        assertTrue(tab.indexOf("KEY-12 second") < tab.indexOf("KEY-12 first"));
        assertFalse(tab.contains("KEY-13"));
        assertTrue(tab.contains("<td>Delete</td>"));
        assertTrue(tab.contains("data-path=\"/dir/a.txt\""));
        assertTrue(tab.contains("<td>/dir</td>"));
        assertEquals(tab, load("KEY-12", "SCOPE"));
        assertEquals(2, count("plugin_tran_bug WHERE bug_id = 10"));
        assertEquals(3, count("plugin_tran_repository_revision"));
    }

    @Test
    public void tabShowsStoredErrorsARunningSyncAndAChangedKey() throws Exception {
        save(-1, "main", "file:///no/such/repository", 1, "[\"1\"]");
        String broken = load("KEY-12", "PROJECT_BTS");
        assertTrue(broken.contains("Could not read the repository."));
        assertTrue(broken.contains("No repository was found at this location."));

        db.update("INSERT INTO tran_bug VALUES (1, 1, 10, 12)");
        SVNURL url = createRepository();
        commit(url, "KEY-12 first", "a.txt", "a", null);
        save(repoId("main"), "main", url.toString(), 1, "[\"1\"]");
        String renamed = load("NEW-12", "PROJECT_BTS");
        assertTrue(renamed.contains("KEY-12 first"));
        assertTrue(renamed.contains("the project key may have changed"));
        assertFalse(renamed.contains("Could not read the repository."));
        assertTrue(load("NEW-12", "SCOPE").contains("the service key may have changed"));

        try (Connection sync = spring.getBean("dataSourceCust", DataSource.class).getConnection()) {
            sync.setAutoCommit(false);
            sync.createStatement().executeQuery("SELECT * FROM plugin_mst_repository_settings FOR UPDATE");
            assertTrue(load("KEY-12", "PROJECT_BTS").contains("The repository is being synchronized. Please wait."));
            sync.rollback();
        }
    }

    @Test
    public void fileComparisonGivesTheSidesOfEachChangeType() throws Exception {
        SVNURL url = createRepository();
        commit(url, "KEY-1 add", "a.txt", "old\n", null);
        commit(url, "KEY-1 update", "a.txt", "new\n", null);
        commit(url, "KEY-1 delete", "a.txt", null, null);
        commit(url, "KEY-1 big", "big.txt", StringUtils.repeat("x", 1024 * 1024 + 1), null);
        commit(url, "KEY-1 binary", "b.bin", "\u0001\u0002", "application/octet-stream");
        save(-1, "main", url.toString(), 1, "[\"1\"]");

        String added = compare("1", "/a.txt", 0);
        assertTrue(added.contains("\"newFileContents\":\"old\\n\",\"oldFileContents\":\"\",\"validFileFormatFlg\":\"VALID\""));
        assertTrue(added.contains("\"requestId\":\"r1\""));
        assertTrue(compare("2", "/a.txt", 1).contains("\"newFileContents\":\"new\\n\",\"oldFileContents\":\"old\\n\""));
        assertTrue(compare("3", "/a.txt", 2).contains("\"newFileContents\":\"\",\"oldFileContents\":\"new\\n\""));
        assertTrue(compare("4", "/big.txt", 0).contains("\"validFileFormatFlg\":\"OVERSIZE\""));
        assertTrue(compare("5", "/b.bin", 0).contains("\"newFileContents\":\"\",\"oldFileContents\":\"\",\"validFileFormatFlg\":\"INVALID\""));
    }

    @Test
    public void unknownActionAnswers404() throws Exception {
        assertEquals("Unknown action=nothing", call("nothing"));
        assertEquals(404, lastStatus);
    }
}
