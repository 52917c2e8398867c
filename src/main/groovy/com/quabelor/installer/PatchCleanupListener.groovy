/*
 * Clears leftovers from an existing installation before IzPack installs packs into it. The
 * constructor, or else beforePacks, loads a cleanup spec from the installer resources.
 * beforePacks records the install
 * path and, if the cleanup variable is true, deletes log files and "work" directories across the
 * whole tree. beforePack then deletes the files and directories that the spec lists for the
 * matching pack id, relative to that path. installPath is only set in beforePacks, so beforePack
 * relies on running after it.
 */
package com.quabelor.installer

import com.izforge.izpack.Pack
import com.izforge.izpack.event.SimpleInstallerListener
import com.izforge.izpack.installer.AutomatedInstallData
import com.izforge.izpack.installer.ResourceManager
import com.izforge.izpack.util.AbstractUIProgressHandler
import groovy.util.slurpersupport.GPathResult
import java.util.regex.Pattern
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class PatchCleanupListener extends SimpleInstallerListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(PatchCleanupListener.class)
    private static final String PATCH_CLEANUP_SPEC = "patchCleanupSpec.xml"
    private String installPath
    private GPathResult cleanupXML

    /**
     * Only direct children of dir whose names match nameFilter are deleted, and a missing dir is
     * skipped.
     */
    def deleteFileWithPattern = { File dir, def nameFilter ->
        if (dir.exists()) {
            dir.eachFileMatch(nameFilter) {
                LOGGER.info("[delete] Deleting file ${it.getCanonicalPath()}")
                it.delete()
            }
        }

    }

    /**
     * Deletes immediate subdirectories named exactly "work", with their contents.
     */
    def deleteWorkDirectory = { File curFolder ->
        curFolder.eachDirMatch(~"work", {
            new AntBuilder().delete(dir: it.canonicalPath)
        })
    }

    PatchCleanupListener() {
        super()
        readCleanupSpecXML()
    }

    @Override
    void beforePacks(AutomatedInstallData data, Integer packCount, AbstractUIProgressHandler progressHandler) throws Exception {
        installPath = data.installPath
        // The installer creates its listeners before its resources, so the constructor finds none.
        if (cleanupXML == null) {
            readCleanupSpecXML()
        }
        File installationPath = new File(data.installPath)
        if (installationPath.exists()) {
            cleanupWorkAndLogFiles(data, installationPath)
        }
    }

    @Override
    void beforePack(Pack pack, Integer packCount, AbstractUIProgressHandler progressHandler) throws Exception {
        // Without a spec or a pack id there is nothing to match, so no cleanup runs.
        if (pack.id == null || this.cleanupXML == null) {
            return
        }
        this.cleanupXML.beforePack.pack.each {
            if (pack.id.equals(it.@id.text())) {
                // The path attribute is appended to installPath as it stands, so "/opt/app" plus
                // "/lib" gives "/opt/app/lib".
                it.deleteFile.each { task ->
                    deleteFileWithPattern(new File(installPath + task.@path), Pattern.compile(task.@namePattern.text()))
                }
                AntBuilder builder = new AntBuilder()
                it.deleteDir.each { task ->
                    builder.delete(dir: installPath + task.@path)
                }
            }
        }
    }

    /**
     * Replaces any spec loaded by the constructor.
     */
    void setCleanupSpecXML(GPathResult cleanupSpec) {
        this.cleanupXML = cleanupSpec
    }

    /**
     * If the resource is absent or fails to parse, cleanupXML stays null and beforePack does
     * nothing; the stream is closed either way.
     */
    protected void readCleanupSpecXML() {
        InputStream input = null
        try {
            input = ResourceManager.getInstance().getInputStream(PATCH_CLEANUP_SPEC)
            if (input != null) {
                def slurper = new XmlSlurper()
                // keep the parser from resolving external entities
                slurper.setFeature("http://xml.org/sax/features/external-general-entities", false)
                slurper.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
                this.cleanupXML = slurper.parse(input)
            }
        } catch (Exception e) {
            LOGGER.warn("Invalid format for " + PATCH_CLEANUP_SPEC, e)
        } finally {
            if (input != null) {
                input.close()
            }
        }
    }

    private void cleanupWorkAndLogFiles(AutomatedInstallData data, File installationPath) {
        // Boolean.valueOf is true only for "true" in any case, so an unset variable skips all
        // cleanup.
        if (Boolean.valueOf(data.getVariable(VariableNames.CLEANUP_WORK_LOG_FILES))) {
            //Remove log files
            this.deleteFileWithPattern(installationPath, ~".*\\.log")
            // eachDirRecurse reaches every subdirectory at any depth.
            installationPath.eachDirRecurse {
                this.deleteFileWithPattern(it, ~".*\\.log")
            }

            File logsFolder = new File(data.installPath + "/logs")
            if (logsFolder.exists()) {
                // Every entry is removed whatever its name, but File.delete removes a subdirectory
                // only if it is empty.
                logsFolder.eachFile {
                    LOGGER.info("[delete] Deleting file ${it.getCanonicalPath()}")
                    it.delete()
                }
            }

            //Remove work folder
            this.deleteWorkDirectory(installationPath)
            // Together with the call above, this removes "work" directories at any depth.
            installationPath.eachDirRecurse {
                this.deleteWorkDirectory(it)
            }
        }
    }
}
