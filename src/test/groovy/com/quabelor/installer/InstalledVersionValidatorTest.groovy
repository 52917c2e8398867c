/*
 * Tests the validator that inspects an install folder before patching. It reads component versions
 * from model jars under node, webserver and epic-server, compares them with a required minimum,
 * and records its findings as string variables on the install data for later panels and listeners.
 * Each test builds a folder under a temporary directory, runs validate, and then checks the
 * returned Status, the validator's errorMessageId and the variables. The install data is a
 * per-process singleton whose variables are cleared only when a test instance is created, so a
 * test sees its own earlier calls but not other tests.
 */
package com.quabelor.installer

import com.izforge.izpack.installer.AutomatedInstallData
import com.izforge.izpack.installer.DataValidator.Status
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class InstalledVersionValidatorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder()

    InstalledVersionValidator validator = new InstalledVersionValidator()
    // the installer holds one install data a process
    AutomatedInstallData data = (AutomatedInstallData.getInstance() ?: new AutomatedInstallData()).with {
        // with returns the closure's last value, so the trailing it makes the field hold the
        // install data itself rather than the result of clear().
        variables.clear(); it
    }

    /** Writes a jar holding the given entry, as an installed component's model jar. */
    static void modelJar(File jar, String entry, String text) {
        // Parent folders are created first so nested paths such as node/lib can be written
        // directly.
        jar.parentFile.mkdirs()
        // withStream closes the zip even if a write fails, and closing writes the central
        // directory, without which the jar could not be read back.
        new ZipOutputStream(new FileOutputStream(jar)).withStream {
            it.putNextEntry(new ZipEntry(entry))
            it.write(text.bytes)
        }
    }

    /**
     * Both the path and the required version 4.5.0 are set on every call, so a test can validate
     * the same folder several times after changing it.
     */
    Status validate(File dir) {
        data.installPath = dir.path
        data.setVariable(VariableNames.REQUIRED_INSTALLED_VERSION, "4.5.0")
        return validator.validateData(data)
    }

    @Test
    void freshInstallIntoEmptyFolder() {
        assert validate(tmp.newFolder()) == Status.OK
        // An empty folder counts as a fresh install, not as a refusal.
        assert data.getVariable(VariableNames.PATCH_INSTALLATION) == "false"
    }

    @Test
    void patchOfInstalledNodeAndWebserver() {
        File dir = tmp.newFolder()
        // 4.5.40 meets the required 4.5.0, so node is marked for patching.
        modelJar(new File(dir, "node/lib/com.invoqsystems.ape3.model.jar"), "version.properties", "version=4.5.40\n")
        modelJar(new File(dir, "webserver/webapps/cocoon/WEB-INF/lib/com.invoqsystems.ape3.model.jar"),
                "version.properties", "version=4.5.31-SNAPSHOT\n")
        data.setVariable(VariableNames.LATEST_JVM_X64_VERSION, "1.8.0_292")
        data.setVariable(VariableNames.LATEST_JVM_X32_VERSION, "1.8.0_291")

        assert validate(dir) == Status.OK
        assert data.getVariable(VariableNames.PATCH_INSTALLATION) == "true"
        assert data.getVariable(VariableNames.PATCH_TO_UPDATE_NODE) == "true"
        assert data.getVariable(VariableNames.PATCH_TO_UPDATE_WEBSERVER) == "true"
        // No epic-server folder exists here, so its flag is "false" rather than unset.
        assert data.getVariable(VariableNames.PATCH_TO_UPDATE_EPICSERVER) == "false"
        assert data.getVariable(VariableNames.PATCH_TO_UPDATE_COMMON) == "true"
        assert data.getVariable(InstalledVersionValidator.INSTALLED_NODE_VERSION) == "4.5.40"
        // the webserver is below sprint 32
        assert data.getVariable(VariableNames.PATCH_UPDATE_FOR_SPRINT32) == "true"
        // no jre/bin/java, so the bundled JRE is replaced
        assert data.getVariable(VariableNames.REPLACE_JRE) == "true"
        // the model jars are closed again
        assert !new File("/proc/self/fd").listFiles().any { it.canonicalPath.endsWith(".model.jar") }
    }

    @Test
    void epicserverVersionFromFileNameOrManifestDecidesSprint32() {
        File dir = tmp.newFolder()
        new File(dir, "epic-server/conf").mkdirs()
        // The manifest's Implementation-Version gives 4.5.33, which is at or above sprint 32, so
        // the sprint 32 flag is "false".
        modelJar(new File(dir, "epic-server/lib/com.quabelor.model.jar"), "META-INF/MANIFEST.MF",
                "Implementation-Version: 4.5.33\n")
        assert validate(dir) == Status.OK
        assert data.getVariable(InstalledVersionValidator.INSTALLED_EPICSERVER_VERSION) == "4.5.33"
        assert data.getVariable(VariableNames.PATCH_UPDATE_FOR_SPRINT32) == "false"

        // With an empty model-4.5.20.jar next to the manifest jar, the version comes from the file
        // name: 4.5.20 is below sprint 32, so the flag turns "true".
        new File(dir, "epic-server/lib/model-4.5.20.jar").text = ""
        assert validate(dir) == Status.OK
        assert data.getVariable(InstalledVersionValidator.INSTALLED_EPICSERVER_VERSION) == "4.5.20"
        assert data.getVariable(VariableNames.PATCH_UPDATE_FOR_SPRINT32) == "true"
    }

    @Test
    void currentBundledJreIsKept() {
        File dir = tmp.newFolder()
        modelJar(new File(dir, "node/lib/com.invoqsystems.ape3.model.jar"), "version.properties", "version=4.5.40\n")
        File java = new File(dir, "jre/bin/java")
        java.parentFile.mkdirs()
        // The script writes a java -version style line to stderr, and 1.8.0_292 equals
        // LATEST_JVM_X64_VERSION, so REPLACE_JRE is never set.
        java.text = '#!/bin/sh\necho \'java version "1.8.0_292"\' >&2\n'
        java.setExecutable(true)
        data.setVariable(VariableNames.LATEST_JVM_X64_VERSION, "1.8.0_292")
        data.setVariable(VariableNames.LATEST_JVM_X32_VERSION, "1.8.0_291")

        assert validate(dir) == Status.OK
        assert data.getVariable(VariableNames.REPLACE_JRE) == null
    }

    @Test
    void refusals() {
        // A blank path is refused before any folder is looked at.
        data.installPath = " "
        assert validator.validateData(data) == Status.ERROR
        assert validator.errorMessageId == VariableNames.PATCH_INVALID_INSTALLPATH

        // Even with FORCE_PATCH set, a folder that does not exist is refused with the same message
        // id.
        data.setVariable(VariableNames.FORCE_PATCH, "TRUE")
        assert validate(new File(tmp.root, "missing")) == Status.ERROR
        assert validator.errorMessageId == VariableNames.PATCH_INVALID_INSTALLPATH
        data.setVariable(VariableNames.FORCE_PATCH, "false")

        File dir = tmp.newFolder()
        // A folder holding files but no model jar is refused, unlike the empty folder that counts
        // as a fresh install.
        new File(dir, "other.txt").text = "x"
        assert validate(dir) == Status.ERROR
        assert validator.errorMessageId == VariableNames.PATCH_INVALID_NO_INSTALLED_COMPONENTS

        File jar = new File(dir, "node/lib/com.invoqsystems.ape3.model.jar")
        // 4.4.99 is below the required 4.5.0.
        modelJar(jar, "version.properties", "version=4.4.99\n")
        assert validate(dir) == Status.ERROR
        assert validator.errorMessageId == VariableNames.PATCH_INVALID_NOT_REQUIRED_VERSION

        // A non-numeric part yields the invalid-version id instead of a comparison result.
        modelJar(jar, "version.properties", "version=4.x\n")
        assert validate(dir) == Status.ERROR
        assert validator.errorMessageId == VariableNames.PATCH_INVALID_INSTALLED_VERSION

        new File(dir, "node/lib").setWritable(false)
        // The permission case is checked only when the write protection took effect.
        if (!new File(dir, "node/lib").canWrite()) { // root writes anyway
            assert validate(dir) == Status.ERROR
            assert validator.errorMessageId == VariableNames.PATCH_INVALID_FILE_PERMISSION
        }
    }

    @Test
    void versionComparison() {
        // Parts compare as numbers: 10 is greater than 9, although "10" sorts before "9" as text.
        assert validator.meetsMinimumVersionRequirement("4.5.10", "4.5.9")
        assert validator.meetsMinimumVersionRequirement("4.5", "4.5")
        // "4.5" has two parts, while "4.5.0" has three, so it does not meet it.
        assert !validator.meetsMinimumVersionRequirement("4.5", "4.5.0")
        // An empty required version is not met.
        assert !validator.meetsMinimumVersionRequirement("4.5.0", "")
        // Only the leading dotted number is split, and text after the space is dropped.
        assert validator.getVersionParts("4.5.31 build 7") == ["4", "5", "31"] as String[]
    }
}
