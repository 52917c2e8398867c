/*
 * Tests the listeners that run around pack installation: JRE upgrade, licence file check, start
 * script rewrite, backup and cleanup. Each test prepares files under a temporary folder, sets the
 * install path and the variables that listener reads on the shared install data, and calls its
 * hook directly, passing null for the handler. It then checks the file tree, the variables, or the
 * exception that was thrown. The cleanup test reads its rules from the spec XML under
 * src/main/izpack relative to the working directory, so it expects to run from the project root.
 */
package com.quabelor.installer

import com.izforge.izpack.LocaleDatabase
import com.izforge.izpack.Pack
import com.izforge.izpack.installer.AutomatedInstallData
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ListenersTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder()

    // the installer holds one install data a process
    AutomatedInstallData data = (AutomatedInstallData.getInstance() ?: new AutomatedInstallData()).with {
        variables.clear(); it
    }

    static Pack pack(String name) {
        // The name is passed as both the first and second argument, and the listeners here are
        // given only these packs.
        return new Pack(name, name, "", null, null, false, true, false, null, true)
    }

    @Test
    void jreUpgradeFlagsX64AndReplacesJre() {
        File dir = tmp.newFolder()
        new File(dir, "jre/bin").mkdirs()
        data.installPath = dir.path
        // Option "64" sets the x64 upgrade flag, and REPLACE_JRE "true" makes the listener remove
        // the existing jre folder.
        data.setVariable(VariableNames.UPGRADE_JRE_OPTION, "64")
        data.setVariable(VariableNames.REPLACE_JRE, "true")

        new JREUpgradeListener().beforePacks(data, 1, null)
        assert data.getVariable(VariableNames.X64_JRE_UPGRADE) == "true"
        assert !new File(dir, "jre").exists()
    }

    @Test
    void licenseFileIsRefused() {
        // The langpack supplies the text the listener throws, so refusals are compared by message.
        data.langpack = new LocaleDatabase(new ByteArrayInputStream(
                '<langpack><str id="validation.license.not.valid" txt="Licence file not valid"/></langpack>'.bytes))
        // A node pack is selected so that the listener checks the licence file.
        data.selectedPacks = [pack(VariableNames.NODE_PACK_NAME)]
        File licence = tmp.newFile()
        data.setVariable(VariableNames.CUSTOM_LICENSE_FILE, licence.path)
        def listener = new LicenseFileValidationListener()

        licence.text = "# keys\nKEY1\nKEY2\n"
        assertRefused(listener)

        // A VERSION 2 header followed by one key fewer than LICENSED_COMPONENT_COUNT is still
        // refused.
        licence.text = "VERSION 2\n" + (2..LicenseFileValidationListener.LICENSED_COMPONENT_COUNT).collect { "KEY$it\n" }.join()
        assertRefused(listener)

        // no node or webserver pack: the file is not checked
        data.selectedPacks = [pack("other")]
        // Passes by not throwing, although the file is still invalid.
        listener.beforePacks(data, 1, null)
    }

    void assertRefused(LicenseFileValidationListener listener) {
        try {
            listener.beforePacks(data, 1, null)
            // assert false throws an AssertionError, which is not a RuntimeException, so the catch
            // cannot swallow it.
            assert false, "licence file accepted"
        } catch (RuntimeException e) {
            assert e.message == "Licence file not valid"
        }
    }

    @Test
    void macJreHackRewritesScripts() {
        File dir = tmp.newFolder()
        File script = new File(dir, "start.sh")
        script.text = "#!/bin/sh\nunset CLASSPATH\nJAVAEXEC=java\n"
        data.installPath = dir.path

        // The plain JAVAEXEC=java line is replaced by one that uses JAVA_HOME, which is exported
        // as the bundled jre under INSTALL_DIR.
        new MacJREHackInstallerListener().afterPacks(data, null)
        String text = script.text
        assert text.contains('JAVAEXEC=""${JAVA_HOME}/bin/java""')
        assert text.contains('export JAVA_HOME="${INSTALL_DIR}/jre"')
        assert !text.contains("JAVAEXEC=java")
    }

    @Test
    void patchBackupCopiesToNextFreeFolder() {
        File dir = tmp.newFolder("app")
        new File(dir, "node").mkdirs()
        new File(dir, "node/a.txt").text = "a"
        data.installPath = dir.path
        def listener = new PatchBackupListener()

        // Without BACKUP_INSTALLATION no copy is made.
        listener.beforePacks(data, 1, null)
        assert !new File(dir.path + ".bak.1").exists()

        data.setVariable(VariableNames.BACKUP_INSTALLATION, "true")
        listener.beforePacks(data, 1, null)
        // The second call finds .bak.1 taken and copies the folder to .bak.2.
        listener.beforePacks(data, 1, null)
        assert new File(dir.path + ".bak.1/node/a.txt").text == "a"
        assert new File(dir.path + ".bak.2/node/a.txt").text == "a"
    }

    @Test
    void patchCleanupRemovesLogsWorkAndSpecFiles() {
        File dir = tmp.newFolder()
        ["a.log", "keep.txt", "logs/x.out", "node/b.log", "node/work/c.txt", "node/work/d.txt",
         "node/lib/old.jar", "node/lib/keep.txt", "webserver/temp/e.tmp", "webserver/work/f"].each {
            File f = new File(dir, it)
            f.parentFile.mkdirs()
            f.text = it
        }
        data.installPath = dir.path
        data.setVariable(VariableNames.CLEANUP_WORK_LOG_FILES, "true")
        def listener = new PatchCleanupListener()
        listener.setCleanupSpecXML(new XmlSlurper().parse(new File("src/main/izpack/patchCleanupSpec.xml")))

        // The cleanup starts in beforePacks and continues in beforePack for each selected pack, so
        // both hooks are called in installer order.
        listener.beforePacks(data, 2, null)
        listener.beforePack(pack(VariableNames.NODE_PACK_NAME), 2, null)
        listener.beforePack(pack(VariableNames.WEBSERVER_PACK_NAME), 2, null)
        def left = []
        dir.eachFileRecurse { left << dir.toPath().relativize(it.toPath()).toString() }
        // Logs, work and temp content and the old jar are gone, while keep.txt files and the
        // now-empty logs, node/lib and webserver folders remain.
        assert left.sort() == ["keep.txt", "logs", "node", "node/lib", "node/lib/keep.txt", "webserver"]
    }
}
