/*
 * Shared fixture for the repository plugin's integration tests. startHost builds one static Spring
 * context, host and JdbcTemplate per JVM, and every subclass reuses them. Each test then starts
 * from emptied tables, seeded with two projects of service 1. Tests drive the plugin through call,
 * which builds a mock POST request under /plugin/CATSVNPlugin/ and records the response status in
 * lastStatus; save also waits for the asynchronous sync the plugin starts. createRepository and
 * commit build real local Subversion repositories in a per-test temporary folder, so a test can
 * commit history, register it with save and then check the rows the sync wrote through count and
 * repoId.
 */
package plugin.repository;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.sql.DataSource;

import net.catcloud.host.HostConfig;
import net.catcloud.host.HostMain;
import net.catcloud.plugin.async.AsyncContextFactory;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNProperty;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.io.diff.SVNDeltaGenerator;

/**
 * The host stand-in's Spring configuration against the test database (host.db.url), the plugin
 * started as the host starts it, and Subversion repositories made with SVNKit.
 */
public abstract class HostTestSupport {

    /**
     * The first six names are the plugin's tables, which StartTest reads by index 0 to 5. The last
     * three are host tables that tests fill themselves. emptyTables deletes their rows in this
     * order.
     */
    static final String[] TABLES = { "plugin_mst_repository_settings", "plugin_mst_repository_using_project",
        "plugin_mst_repository_error", "plugin_tran_repository_revision", "plugin_tran_repository_file", "plugin_tran_bug",
        "host_project", "tran_bug", "tran_service_bug" };

    /**
     * These fields are static so one context, one database pool and one started plugin serve all
     * test classes in the JVM. The null check in startHost makes later classes reuse them.
     */
    static AnnotationConfigApplicationContext spring;
    static HostMain host;
    static JdbcTemplate db;

    /**
     * Each test gets a fresh folder that is deleted afterwards, so repositories made by
     * createRepository do not carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set after each call returns, from the status the plugin left on the mock response.
     */
    int lastStatus;

    @BeforeClass
    public static void startHost() {
        // JUnit runs this once per test class, so the guard keeps a second class from dropping the
        // tables and starting the plugin again.
        if (spring == null) {
            spring = new AnnotationConfigApplicationContext(HostConfig.class);
            db = new JdbcTemplate(spring.getBean("dataSourceCust", DataSource.class));
            // Dropping every table before the first start means the plugin meets an empty schema
            // and no recorded version, as on a first install.
            dropAllTables();
            host = new HostMain(spring);
            host.startPlugin();
        }
    }

    static void dropAllTables() {
        // DATABASE() limits the list to the schema of the current connection, so only tables of
        // the configured test database are dropped.
        for (String table : db.queryForList("SELECT table_name FROM information_schema.tables WHERE table_schema = DATABASE()", String.class)) {
            db.execute("DROP TABLE " + table);
        }
    }

    /** Empty tables, with service 1 (key SVC) holding projects KEY (1) and OTH (2). */
    @Before
    public void emptyTables() {
        // Rows are deleted rather than tables dropped, so the schema the plugin created at start
        // stays in place.
        for (String table : TABLES) {
            db.update("DELETE FROM " + table);
        }
        // Values follow host_project's column order (service_id, project_id, project_key,
        // project_name), so KEY is project 1 and OTH is project 2 of service 1.
        db.update("INSERT INTO host_project VALUES (1, 1, 'KEY', 'Project one'), (1, 2, 'OTH', 'Project two')");
    }

    /** Calls an action as the host does, in English; params are name, value pairs. */
    String call(String action, String... params) throws Exception {
        // The path matches what HostMain's servlet routes to the plugin, and the action is also
        // handed to the context, so the plugin sees the same action as through that servlet.
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/plugin/CATSVNPlugin/" + action);
        // English is fixed so assertions can match the message texts of the English bundle.
        request.addPreferredLocale(Locale.ENGLISH);
        // params must have even length; an odd count fails with ArrayIndexOutOfBoundsException on
        // the last name.
        for (int i = 0; i < params.length; i += 2) {
            request.addParameter(params[i], params[i + 1]);
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        // The plugin may set status or headers on the response, but only the returned string
        // becomes the body here.
        String body = host.getPlugin().action(host.context(request, response, action));
        lastStatus = response.getStatus();
        return body;
    }

    /** The parameters that saveSetting and validateSvnSetting read, for service 1. */
    static String[] setting(int repoId, String name, String path, int enable, String projectIdsJson) {
        // Credentials, private key, pass phrase and port are sent empty and repoType is always 1.
        // projectIdsJson is passed through as a JSON array of id strings, for example ["1","0"]
        // for project 1 and project 0.
        return new String[] { "serviceId", "1", "serviceKey", "SVC", "scmRepoId", String.valueOf(repoId), "repoType", "1",
            "scmEnable", String.valueOf(enable), "scmRepoName", name, "scmRepoPath", path, "scmUname", "", "scmPass", "",
            "scmPivateKey", "", "scmPassPhrase", "", "portNumber", "", "scmCollaborationProject", projectIdsJson };
    }

    /** saveSetting for service 1, then waits for the initial sync. */
    String save(int repoId, String name, String path, int enable, String projectIdsJson) throws Exception {
        String result = call("saveSetting", setting(repoId, name, path, enable, projectIdsJson));
        // saveSetting can return before its sync finishes. Waiting on the factory's tasks makes
        // the synced rows visible to the assertions that follow.
        spring.getBean(AsyncContextFactory.class).awaitTasks();
        return result;
    }

    int repoId(String name) {
        // queryForObject throws when no row, or more than one row, has this name, so the name must
        // match exactly one saved setting.
        return db.queryForObject("SELECT repo_id FROM plugin_mst_repository_settings WHERE repository_name = ?", Integer.class, name);
    }

    int count(String sql, Object... args) {
        // sql is everything after FROM: a table plus an optional join and WHERE clause, e.g.
        // count("plugin_tran_bug WHERE repo_id = ?", id).
        return db.queryForObject("SELECT COUNT(*) FROM " + sql, Integer.class, args);
    }

    SVNURL createRepository() throws Exception {
        return SVNRepositoryFactory.createLocalRepository(tmp.newFolder(), true, false);
    }

    /** Commits one file, at most one folder deep, as alice: added or changed to content, or deleted when content is null. */
    long commit(SVNURL url, String message, String path, String content, String mimeType) throws Exception {
        SVNRepository repository = SVNRepositoryFactory.create(url);
        repository.setAuthenticationManager(BasicAuthenticationManager.newInstance("alice", new char[0]));
        // checkPath at revision -1 looks at HEAD; the result picks openFile or addFile below.
        boolean exists = repository.checkPath(path, -1) != SVNNodeKind.NONE;
        // Only the part before the last slash becomes the folder and just one addDir or openDir is
        // issued, so a path like docs/a.txt works, but x/y/a.txt needs x to exist already.
        String dir = path.contains("/") ? path.substring(0, path.lastIndexOf('/')) : null;
        boolean dirExists = dir != null && repository.checkPath(dir, -1) != SVNNodeKind.NONE;
        ISVNEditor editor = repository.getCommitEditor(message, null);
        // Editor calls must nest: open the root, open or add the folder, change the file, then
        // close the folder and the root in reverse order before closeEdit.
        editor.openRoot(-1);
        if (dir != null && !dirExists) {
            editor.addDir(dir, null, -1);
        } else if (dir != null) {
            editor.openDir(dir, -1);
        }
        if (content == null) {
            editor.deleteEntry(path, -1);
        } else {
            if (exists) {
                editor.openFile(path, -1);
            } else {
                editor.addFile(path, null, -1);
            }
            if (mimeType != null) {
                // Setting the property before the text puts the mime type into the same revision;
                // a null mimeType leaves the file without one.
                editor.changeFileProperty(path, SVNProperty.MIME_TYPE, SVNPropertyValue.create(mimeType));
            }
            // With a null base checksum no old text is checked. sendDelta streams the whole new
            // content, and its true flag makes it return the MD5 checksum that closeFile uses to
            // verify the text.
            editor.applyTextDelta(path, null);
            String checksum = new SVNDeltaGenerator().sendDelta(path,
                    new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), editor, true);
            editor.closeFile(path, checksum);
        }
        // Closes the folder opened or added above; the next closeDir closes the root.
        if (dir != null) {
            editor.closeDir();
        }
        editor.closeDir();
        // closeEdit performs the commit. Its new revision number, 1 for the first commit in a
        // fresh repository, is what tests compare with ext_revision.
        long revision = editor.closeEdit().getNewRevision();
        repository.closeSession();
        return revision;
    }
}
