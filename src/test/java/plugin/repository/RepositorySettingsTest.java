package plugin.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;

import javax.sql.DataSource;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.junit.Test;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.tmatesoft.svn.core.SVNURL;

import plugin.repository.dao.SvnRepositorySettingsDao;
import plugin.repository.util.CatPluginException;

public class RepositorySettingsTest extends HostTestSupport {

    private String test(String path, String user, String password) throws Exception {
        return test(path, user, password, "");
    }

    /**
     * Private key and pass phrase are always empty here, so the svn+ssh cases rest on user name
     * and password alone.
     */
    private String test(String path, String user, String password, String port) throws Exception {
        return call("testSvnRepo", "svnId", "-1", "scmRepoPath", path, "scmUname", user, "scmPass", password,
                "scmPivateKey", "", "scmPassPhrase", "", "portNumber", port);
    }

    private String validate(int repoId, String name, int enable, String projectIdsJson) throws Exception {
        return call("validateSvnSetting", setting(repoId, name, "file:///x", enable, projectIdsJson));
    }

    /**
     * Binding port 0 lets the operating system pick an unused port. Closing the socket right away
     * frees it, so nothing listens there when the port is returned.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void listShowsEachRepositoryOrTheNoDataLabel() throws Exception {
        assertTrue(call("jspHandler/svnAllRepo", "serviceId", "1", "serviceKey", "SVC").contains("No repository is registered."));
        // Projects 1 and 0 appear in the list as "Service issue management, Project one", and
        // enable 0 appears as Disabled.
        save(-1, "main", "file:///nowhere", 0, "[\"1\",\"0\"]");
        String list = call("jspHandler/svnAllRepo", "serviceId", "1", "serviceKey", "SVC");
        assertTrue(list.contains(">main</a>"));
        assertTrue(list.contains("file:///nowhere"));
        assertTrue(list.contains("Service issue management, Project one"));
        assertTrue(list.contains("Disabled"));
        // Each row links with its stored repo_id, and a link with repoId=-1 must also be present.
        assertTrue(list.contains("repoId=" + repoId("main") + "\""));
        assertTrue(list.contains("repoId=-1"));
    }

    @Test
    public void settingScreenShowsTheStoredValuesAndARunningSync() throws Exception {
        // repoId -1 gives an empty form whose id field is -1, yet the project choices still
        // include OTH of service 1.
        String empty = call("jspHandler/svnSettingScreen", "serviceId", "1", "serviceKey", "SVC", "repoId", "-1");
        assertTrue(empty.contains("name=\"scmRepoId\" value=\"-1\""));
        assertTrue(empty.contains("\"projectKey\":\"OTH\""));
        save(-1, "main", "file:///nowhere", 0, "[\"2\"]");
        String id = String.valueOf(repoId("main"));
        String edit = call("jspHandler/svnSettingScreen", "serviceId", "1", "serviceKey", "SVC", "repoId", id);
        assertTrue(edit.contains("value=\"main\""));
        assertTrue(edit.contains("value=\"file:///nowhere\""));
        // The stored project ids come back as a JavaScript array of numbers: [2] for the saved
        // ["2"].
        assertTrue(edit.contains("var selected = [2]"));
        assertFalse(edit.contains("is running"));

        // A second connection from the same DataSource takes a row lock with SELECT ... FOR
        // UPDATE. It holds the lock until rollback, as a running sync would.
        try (Connection sync = spring.getBean("dataSourceCust", DataSource.class).getConnection()) {
            sync.setAutoCommit(false);
            sync.createStatement().executeQuery("SELECT * FROM plugin_mst_repository_settings WHERE repo_id = " + id + " FOR UPDATE");
            long start = System.currentTimeMillis();
            // With the row locked, the screen must report the running sync within 5 seconds
            // instead of waiting for the lock.
            assertTrue(call("jspHandler/svnSettingScreen", "serviceId", "1", "serviceKey", "SVC", "repoId", id).contains("is running"));
            assertTrue(System.currentTimeMillis() - start < 5000);
            // TransactionTemplate binds one connection to the thread, and both the DAO call and
            // db's query join it. The @@session comparison therefore reads the same session
            // lockRepo used, and gives 1 when the session and global timeouts are equal.
            assertEquals(Integer.valueOf(1), new TransactionTemplate(spring.getBean(PlatformTransactionManager.class)).execute(status -> {
                try {
                    spring.getBean(SvnRepositorySettingsDao.class).lockRepo(Integer.valueOf(id));
                } catch (CatPluginException e) {
                    // the held lock is refused; the connection must wait normally again
                }
                return db.queryForObject("SELECT @@session.innodb_lock_wait_timeout = @@global.innodb_lock_wait_timeout", Integer.class);
            }));
            // Rolling back releases the row lock before the connection closes.
            sync.rollback();
        }
    }

    @Test
    public void testSvnRepoTellsEachErrorKind() throws Exception {
        SVNURL url = createRepository();
        // A fresh local repository with no credentials connects. The whole JSON, including the key
        // spelling testResponce, is compared exactly.
        assertEquals("{\"testResponce\":\"1\",\"testMsg\":\"Connected to the repository.\"}", test(url.toString(), "", ""));
        assertTrue(test("file:///no/such/repository", "", "").endsWith("No repository was found at this location.\"}"));
        assertTrue(test("svn://127.0.0.1:" + freePort() + "/repo", "", "").contains("Could not connect to the repository server."));
        // svn+ssh with an empty user and password gets its own message rather than a connection
        // error.
        assertTrue(test("svn+ssh://127.0.0.1/repo", "", "").contains("svn+ssh needs a user name and a private key or password."));

        // svnserve -r is given the repository's parent folder, so the repository is reached by its
        // folder name, as built in served below.
        File root = new File(url.getPath()).getParentFile();
        File conf = new File(url.getPath(), "conf");
        Files.write(new File(conf, "svnserve.conf").toPath(),
                "[general]\nanon-access = none\nauth-access = write\npassword-db = passwd\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(conf, "passwd").toPath(), "[users]\nalice = secret\n".getBytes(StandardCharsets.UTF_8));
        int port = freePort();
        // --foreground keeps svnserve running as this child process, so destroy in the finally
        // block stops it; inheritIO sends its output to the test log.
        Process svnserve = new ProcessBuilder("svnserve", "-d", "--foreground", "-r", root.getPath(), "--listen-host", "127.0.0.1",
                "--listen-port", String.valueOf(port)).inheritIO().start();
        try {
            // Polls up to 50 times, 100 ms apart (about 5 seconds), until svnserve accepts a
            // connection. If it never does, the loop just ends and the assertions below fail.
            for (int i = 0; i < 50; i++) {
                try (Socket socket = new Socket("127.0.0.1", port)) {
                    break;
                } catch (Exception e) {
                    Thread.sleep(100);
                }
            }
            String served = "svn://127.0.0.1:" + port + "/" + new File(url.getPath()).getName();
            assertTrue(test(served, "alice", "secret").contains("\"testResponce\":\"1\""));
            assertTrue(test(served, "alice", "wrong").contains("Authentication failed."));
        } finally {
            svnserve.destroy();
        }
    }

    @Test
    public void testSvnRepoOverSvnSshTellsAWrongPassword() throws Exception {
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPasswordAuthenticator((user, password, session) -> "secret".equals(password));
        sshd.setCommandFactory(ProcessShellCommandFactory.INSTANCE);
        sshd.start();
        try {
            // The repository's local file path follows the host, because the SSH server runs on
            // this machine and sees the same paths.
            String path = "svn+ssh://127.0.0.1" + createRepository().getPath();
            // The port goes in portNumber because the server listens on the port it picked rather
            // than the SSH default.
            String port = String.valueOf(sshd.getPort());
            assertTrue(test(path, "alice", "secret", port).contains("\"testResponce\":\"1\""));
            assertTrue(test(path, "alice", "wrong", port).contains("SSH authentication failed."));
        } finally {
            sshd.stop();
        }
    }

    @Test
    public void validateRefusesAUsedNameAndAProjectInFiveRepositories() throws Exception {
        // Five disabled settings all use projects 1 and 0; the refusal below shows that disabled
        // settings still count toward the project limit.
        for (int i = 1; i <= 5; i++) {
            save(-1, "repo" + i, "file:///nowhere", 0, "[\"1\",\"0\"]");
        }
        // A new setting (id -1) that reuses an existing name gets validateError 1. The same name
        // under its own id passes.
        assertEquals("{\"validateError\":\"1\"}", validate(-1, "repo1", 1, "[\"2\"]"));
        assertEquals("{}", validate(repoId("repo1"), "repo1", 1, "[\"2\"]"));
        // With enable 0 the duplicate name passes, so the test expects the name check only when
        // enabling.
        assertEquals("{}", validate(-1, "repo1", 0, "[\"2\"]"));
        // Projects 0 and 1 are already in five settings, so enabling a sixth lists both, the
        // service first, joined by a bare comma. Project 2 is in none and is not listed.
        String refused = validate(-1, "repo6", 1, "[\"0\",\"1\",\"2\"]");
        assertTrue(refused.contains("\"validateError\":\"2\""));
        assertTrue(refused.contains("\"validateErrorMessage\":\"Service issue management,Project one\""));
        // repo3 passes with project 1 because its own row is not counted, leaving four other
        // settings with that project.
        assertEquals("{}", validate(repoId("repo3"), "repo3", 1, "[\"1\"]"));
    }

    @Test
    public void saveStoresTheKeyedCommitsAndLinksThemToTheBugsOfItsProjects() throws Exception {
        // Rows are (service, project, bug id, alias): KEY-12 is bug 10, KEY-120 is bug 11, OTH-12
        // is project 2's bug 20, and service alias 12 is bug 30 under project 0.
        db.update("INSERT INTO tran_bug VALUES (1, 1, 10, 12), (1, 1, 11, 120), (1, 2, 20, 12)");
        db.update("INSERT INTO tran_service_bug VALUES (1, 0, 30, 12)");
        SVNURL url = createRepository();
        // Revisions 1 to 4 carry KEY-12, no key, OTH-12 with SVC-12, and KEY-120 as the deletion
        // of a.txt.
        commit(url, "KEY-12 first", "a.txt", "a", null);
        commit(url, "no key", "a.txt", "b", null);
        commit(url, "OTH-12 and SVC-12", "b.txt", "c", null);
        commit(url, "KEY-120", "a.txt", null, null);

        // Only projects 1 and 0 are linked, so OTH-12 gives no link while SVC-12 does. Unkeyed
        // revision 2 is not stored, which leaves 3 revisions, one file row each, and 3 bug links.
        assertEquals("1", save(-1, "main", url.toString(), 1, "[\"1\",\"0\"]"));
        int id = repoId("main");
        assertEquals(3, count("plugin_tran_repository_revision WHERE repo_id = ?", id));
        assertEquals(3, count("plugin_tran_repository_file"));
        assertEquals(3, count("plugin_tran_bug WHERE repo_id = ?", id));
        // Each link is checked against its revision's ext_revision, so KEY-120 must resolve to
        // alias 120 (bug 11, revision 4) and not to the prefix 12.
        assertEquals(1, count("plugin_tran_bug b JOIN plugin_tran_repository_revision r ON r.id = b.repo_revision_id"
                + " WHERE b.project_id = 1 AND b.bug_id = 10 AND r.ext_revision = 1"));
        assertEquals(1, count("plugin_tran_bug b JOIN plugin_tran_repository_revision r ON r.id = b.repo_revision_id"
                + " WHERE b.project_id = 1 AND b.bug_id = 11 AND r.ext_revision = 4"));
        assertEquals(1, count("plugin_tran_bug b JOIN plugin_tran_repository_revision r ON r.id = b.repo_revision_id"
                + " WHERE b.project_id = 0 AND b.bug_id = 30 AND r.ext_revision = 3"));
    }

    @Test
    public void editingThePathOrDisablingClearsTheHistory() throws Exception {
        SVNURL first = createRepository();
        commit(first, "KEY-1 one", "a.txt", "a", null);
        SVNURL second = createRepository();
        commit(second, "KEY-2 two", "a.txt", "a", null);
        commit(second, "KEY-3 three", "a.txt", "b", null);
        save(-1, "main", first.toString(), 1, "[\"1\"]");
        int id = repoId("main");

        // Renaming with the same path keeps the one synced revision of the first repository.
        save(id, "renamed", first.toString(), 1, "[\"1\"]");
        assertEquals(1, count("plugin_tran_repository_revision"));

        // A new path replaces the history with the second repository's two revisions; the LIKE
        // pattern matches both 'KEY-2 two' and 'KEY-3 three'.
        save(id, "renamed", second.toString(), 1, "[\"1\"]");
        assertEquals(2, count("plugin_tran_repository_revision WHERE message LIKE 'KEY-_ t%'"));
        assertEquals(2, count("plugin_tran_repository_revision"));

        // Disabling keeps the setting row, now with setting_enable 0, but its revisions and files
        // must be gone.
        save(id, "renamed", second.toString(), 0, "[\"1\"]");
        assertEquals(0, count("plugin_tran_repository_revision"));
        assertEquals(0, count("plugin_tran_repository_file"));
        assertEquals(1, count("plugin_mst_repository_settings WHERE setting_enable = 0"));
    }

    @Test
    public void deleteRemovesTheSettingItsProjectsAndItsHistory() throws Exception {
        // Alias 1 makes KEY-1 point to bug 10 of project 1. Both settings sync the same
        // repository, so there are two bug rows, one per setting.
        db.update("INSERT INTO tran_bug VALUES (1, 1, 10, 1)");
        SVNURL url = createRepository();
        commit(url, "KEY-1 one", "a.txt", "a", null);
        save(-1, "gone", url.toString(), 1, "[\"1\"]");
        save(-1, "stays", url.toString(), 1, "[\"1\"]");
        assertEquals(2, count("plugin_tran_bug"));

        // The two settings share one path, so every count below checks that deletion removes rows
        // by setting and leaves those of "stays".
        assertEquals("1", call("svnDeleteRepo", "serviceId", "1", "repoId", String.valueOf(repoId("gone"))));
        int stays = repoId("stays");
        assertEquals(1, count("plugin_mst_repository_settings"));
        assertEquals(1, count("plugin_mst_repository_using_project WHERE repo_id = ?", stays));
        assertEquals(1, count("plugin_tran_repository_revision WHERE repo_id = ?", stays));
        // This count has no repo_id filter; the single remaining row must be the file of "stays".
        assertEquals(1, count("plugin_tran_repository_file"));
        assertEquals(1, count("plugin_tran_bug WHERE repo_id = ?", stays));
    }
}
