/*
 * Checks the plugin's start-up against the shared host. A first start creates the tables and
 * records the version; a restart keeps the data; an older recorded version triggers migration of
 * its schema. Further tests cover needMigration's version rule and the bundle labels of the
 * settings menu and bug tab.
 */
package plugin.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import net.catcloud.plugin.BtsReferenceActivityPlugin;
import net.catcloud.plugin.Migration;
import net.catcloud.plugin.PluginContext;
import net.catcloud.plugin.ServiceSettingMenu;
import net.catcloud.plugin.ServiceSettingPlugin;

import org.junit.Test;

public class StartTest extends HostTestSupport {

    @Test
    public void startCreatesTheTablesAndLaterStartsKeepOrMigrateThem() throws Exception {
        // Dropping everything makes the next start a first install, which must record 1.2.1 and
        // create the six plugin tables empty; count fails on a missing table.
        dropAllTables();
        host.startPlugin();
        assertEquals("1.2.1", db.queryForObject("SELECT version FROM host_plugin_version", String.class));
        for (int i = 0; i < 6; i++) {
            assertEquals(0, count(TABLES[i]));
        }
        // The restart recreated host_project empty, so the seed rows are added again before
        // saving.
        emptyTables();
        save(-1, "kept", createRepository().toString(), 0, "[\"1\"]");

        host.startPlugin();
        assertTrue(call("jspHandler/svnAllRepo", "serviceId", "1", "serviceKey", "SVC").contains("kept"));

        // an install of 1.1 had no repository names
        db.execute("ALTER TABLE plugin_mst_repository_settings DROP COLUMN repository_name");
        // With 1.1.0 recorded, the next start migrates from it. The old row must get
        // repository_name back as NULL and keep its one project link.
        db.update("UPDATE host_plugin_version SET version = '1.1.0'");
        host.startPlugin();
        assertEquals(1, count("plugin_mst_repository_settings WHERE repository_name IS NULL"));
        assertEquals(1, count("plugin_mst_repository_using_project"));
    }

    @Test
    public void migrationIsNeededForANewerMajorOrMinorVersionOnly() {
        Migration migration = (Migration) host.getPlugin();
        PluginContext context = host.context(null, null, "");
        // Versions below 1.2 need migration; any 1.2.x, whatever its patch level, does not.
        assertTrue(migration.needMigration(context, "0.0.0"));
        assertTrue(migration.needMigration(context, "1.1.9"));
        assertFalse(migration.needMigration(context, "1.2.0"));
        assertFalse(migration.needMigration(context, "1.2.1"));
    }

    @Test
    public void menuAndTabLabelsComeFromTheBundle() {
        // Requested for Locale.JAPANESE, the menu is still expected to give the English texts.
        ServiceSettingMenu menu = ((ServiceSettingPlugin) host.getPlugin()).getServiceSettingMenu(Locale.JAPANESE);
        assertEquals("Subversion repositories", menu.getTitle());
        assertEquals("Register Subversion repositories and link their commits to bugs.", menu.getDescription());
        assertEquals("Subversion", ((BtsReferenceActivityPlugin) host.getPlugin()).getTabName(Locale.ENGLISH));
    }
}
