/*
 * Decides whether the IzPack target directory gets a fresh install or a patch of an existing
 * installation, and records the outcome as install variables. validateData is the entry point: a
 * missing or empty directory means a fresh install (on Windows it also requires that no
 * CTADE-named files sit in the Windows directory), while a populated one means a patch. For a
 * patch, it detects which components are present, reads each one's installed version from its jar,
 * and compares it with the required minimum. Order matters: determinePacksToUpdate sets the
 * PATCH_TO_UPDATE flags that the version validators and checkForSprint32Update read, and the
 * validators store the INSTALLED_* versions that checkForSprint32Update reads back. On ERROR the
 * caller reads the reason through getErrorMessageId.
 */
package com.quabelor.installer

import com.izforge.izpack.installer.AutomatedInstallData
import com.izforge.izpack.installer.DataValidator
import com.izforge.izpack.util.OsVersion
import java.util.zip.ZipFile
import org.apache.commons.lang3.StringUtils

class InstalledVersionValidator implements DataValidator {

	/**
	 * These lib paths start with a slash and are appended directly to the install path, e.g.
	 * "/opt/app" + NODE_LIBPATH + MODEL_JAR gives
	 * "/opt/app/node/lib/com.invoqsystems.ape3.model.jar".
	 */
	static final String WEBSERVER_LIBPATH = "/webserver/webapps/cocoon/WEB-INF/lib/"
	static final String NODE_LIBPATH = "/node/lib/"
	static final String MODEL_JAR = "com.invoqsystems.ape3.model.jar"
	static final String EPICSERVER_PROPERTY_PATH = "/epic-server/conf/"
	static final String EPICSERVER_PROPERTY_FILE = "epic.properties"
	static final String EPICSERVER_LIBPATH = "/epic-server/lib/"
	static final String EPICSERVER_MODEL_JAR = "com.quabelor.model.jar"
    static final String EPICSERVER_VERSION_FILE = "META-INF/MANIFEST.MF"
    static final String IMPLEMENTATION_VERSION = "Implementation-Version"
    /**
     * The colon and space are part of the prefix, so after a startsWith match, substring leaves
     * only the manifest value.
     */
    static final String EPICSERVER_VERSION_PROPERTY = IMPLEMENTATION_VERSION + ": "
    static final String VERSION_FILE = "version.properties"
    static final String VERSION_PROPERTY = "version="
    /**
     * These are install-variable keys under which the validators store each component's detected
     * version for checkForSprint32Update to read back.
     */
    static final def INSTALLED_WEBSERVER_VERSION = "InstalledWebserverVersion"
    static final def INSTALLED_NODE_VERSION = "InstalledNodeVersion"
    static final def INSTALLED_EPICSERVER_VERSION = "InstalledEpicserverVersion"
    /**
     * A patched webserver, node or epicserver whose version compares below this sets
     * PATCH_UPDATE_FOR_SPRINT32.
     */
    static final def SPRINT32_VERSION = "4.5.32"

	/**
	 * Set only on failure paths and cleared at the start of each validateData call, so a stale
	 * reason never survives a later successful run.
	 */
	private String errorMessageId
	private String warningMessageId

	@Override
	public Status validateData(AutomatedInstallData data) {

		String installPath = data.getInstallPath()
		
		errorMessageId = null

		// This is a relative path, so it is resolved against the installer process's working
		// directory, not the install path.
		if (new File("common.properties").exists()) {
			errorMessageId = VariableNames.COMMON_PROPERTIES_EXISTS
			return Status.ERROR
		}
		if (StringUtils.isBlank(installPath)) {
			errorMessageId = VariableNames.PATCH_INVALID_INSTALLPATH
			return Status.ERROR
		}
		def file = new File(installPath)
		// An existing but empty directory counts as a fresh install. list() is reached only after
		// exists and isDirectory pass, so it returns an array here.
		if (!file.exists() || !file.isDirectory() || file.list().length == 0) {
			def forcePatch = data.getVariable(VariableNames.FORCE_PATCH)
			// A null FORCE_PATCH means no forced patch; any casing of "true" enables it.
			def isPatchUpdater = forcePatch != null && forcePatch.equalsIgnoreCase("true")

			if (isPatchUpdater) {
				// if this is a patch updater, but the installpath isn't valid, return an error
				errorMessageId = VariableNames.PATCH_INVALID_INSTALLPATH
				return Status.ERROR
			}
			
			data.setVariable(VariableNames.PATCH_INSTALLATION, "false")
			if (OsVersion.IS_WINDOWS) {
				// This fails when any file name in the Windows directory contains one of the
				// CTADEFileFilter substrings.
				if (!validateCTADEFiles(System.getenv('windir'))) {
					errorMessageId = VariableNames.CTADE_CLEANUP
					return Status.ERROR
				}
			}
		} else {
			// This must run before the version checks because it sets the flags they test.
			if(!determinePacksToUpdate(data, installPath)) {
				errorMessageId = VariableNames.PATCH_INVALID_NO_INSTALLED_COMPONENTS
				return Status.ERROR
			}

			String requiredVersion = data.getVariable(VariableNames.REQUIRED_INSTALLED_VERSION)
			// The checks short-circuit, so the first failing one stops the rest. Each validator
			// sets its own errorMessageId, so none is set here.
			if (!validateWebserverVersion(data, installPath, requiredVersion) || 
                !validateNodeVersion(data, installPath, requiredVersion) || 
                !validateEpicserverVersion(data, installPath, requiredVersion)) {
				return Status.ERROR
			}
            
            // This runs after the validators because it reads the versions they stored.
            checkForSprint32Update(data)
            
			data.setVariable(VariableNames.PATCH_INSTALLATION, "true")
			determineJreUpgradeOption(data)
		}

		return Status.OK	
	}

	@Override
	public String getErrorMessageId() {
		return errorMessageId
	}

	@Override
	public String getWarningMessageId() {
		return warningMessageId
	}

	@Override
	public boolean getDefaultAnswer() {
		return false
	}

	/**
	 * Webserver and node count as installed when their model jar exists; epicserver needs both its
	 * conf and lib directories. The common and JRE flags follow whether any component was found,
	 * and a false result means there is nothing to patch.
	 */
	boolean determinePacksToUpdate(AutomatedInstallData data, String installPath) {

		//only want to update the proper components. 
		//For instance, we don't want to update node if no node is installed.
		boolean patchWebserver = new File(installPath + WEBSERVER_LIBPATH + MODEL_JAR).exists()
		data.setVariable(VariableNames.PATCH_TO_UPDATE_WEBSERVER, Boolean.toString(patchWebserver))

		boolean patchNode = new File(installPath + NODE_LIBPATH + MODEL_JAR).exists()
		data.setVariable(VariableNames.PATCH_TO_UPDATE_NODE, Boolean.toString(patchNode))

		boolean patchEpicserver = new File(installPath + EPICSERVER_PROPERTY_PATH).exists() &&
			new File(installPath + EPICSERVER_LIBPATH).exists()
		data.setVariable(VariableNames.PATCH_TO_UPDATE_EPICSERVER, Boolean.toString(patchEpicserver))

		boolean patchCommon = patchWebserver || patchNode || patchEpicserver
		data.setVariable(VariableNames.PATCH_TO_UPDATE_COMMON, Boolean.toString(patchCommon))
		data.setVariable(VariableNames.PATCH_TO_UPDATE_JRE, Boolean.toString(patchCommon))
		return patchCommon
	}

	void determineJreUpgradeOption(AutomatedInstallData data) {

		AntBuilder ant = new AntBuilder()
		// On Windows this does nothing, so REPLACE_JRE and IS_VALID_X64 stay unset.
		if (!OsVersion.IS_WINDOWS) {
			String javaExecStr = data.getInstallPath() + "/jre/bin/java"
			def file = new File(javaExecStr)
			if (file.exists()) {
				// Ant's outputproperty also captures the error stream unless it is redirected, so
				// the banner that java -version prints there ends up in jvmVersion.
				ant.exec(outputproperty: "jvmVersion", executable:"${javaExecStr}") {
					arg(line:" -version")
				}
			}
			String  jvmVersion = String.valueOf(ant.project.properties.jvmVersion)
			String x64jvmVersion = String.valueOf(data.getVariable(VariableNames.LATEST_JVM_X64_VERSION))
			String x32jvmVersion = String.valueOf(data.getVariable(VariableNames.LATEST_JVM_X32_VERSION))
			// This is a substring test on the raw banner: if LATEST_JVM_X64_VERSION is "1.8.0_292"
			// and the banner contains that text, the bundled JRE is kept.
			if (!jvmVersion.contains(x64jvmVersion) && !jvmVersion.contains(x32jvmVersion)) {
				data.setVariable(VariableNames.REPLACE_JRE, "true")
				determineOSArchitecture(data, ant)
			}
		}
	}

	void determineOSArchitecture(AutomatedInstallData data, AntBuilder ant) {
		ant.exec(outputproperty: "osVersion", executable: "uname") {
			arg(line:" -m")
		}
		
		String osVersion = String.valueOf(ant.project.properties.osVersion)
		// Only these two uname -m values mark the machine as 64-bit; any other value leaves
		// IS_VALID_X64 unset.
		if (osVersion.equals("amd64") || osVersion.equals("x86_64")) {
			data.setVariable(VariableNames.IS_VALID_X64, "true")
		}
	}

	/**
	 * Returns true when the component is not being patched. Otherwise it requires a writable lib
	 * directory, stores the version read from the jar, and defers to the minimum-version check,
	 * which sets the error id on failure.
	 */
	boolean validateWebserverVersion(AutomatedInstallData data, String installPath, String requiredVersion) {
		if (Boolean.valueOf(data.getVariable(VariableNames.PATCH_TO_UPDATE_WEBSERVER))) {
			if (!checkFileWritePermission(data, installPath + WEBSERVER_LIBPATH)) {
				return false
			}
			String installedVersion = findInstalledVersionFromJar(installPath + WEBSERVER_LIBPATH + MODEL_JAR)
			data.setVariable(INSTALLED_WEBSERVER_VERSION, installedVersion)
			return meetsMinimumVersionRequirement(installedVersion, requiredVersion)
		}
		
		return true
	}

	boolean validateNodeVersion(AutomatedInstallData data, String installPath, String requiredVersion) {
		if (Boolean.valueOf(data.getVariable(VariableNames.PATCH_TO_UPDATE_NODE))) {
			if (!checkFileWritePermission(data, installPath + NODE_LIBPATH)) {
				return false
			}
			String installedVersion = findInstalledVersionFromJar(installPath + NODE_LIBPATH + MODEL_JAR)

			data.setVariable(INSTALLED_NODE_VERSION, installedVersion)
			return meetsMinimumVersionRequirement(installedVersion, requiredVersion)
		}
		
		return true
	}

	boolean validateEpicserverVersion(AutomatedInstallData data, String installPath, String requiredVersion) {
		if (Boolean.valueOf(data.getVariable(VariableNames.PATCH_TO_UPDATE_EPICSERVER))) {
			if (!checkFileWritePermission(data, installPath + EPICSERVER_LIBPATH)) {
				return false
			}
            String installedVersion = findInstalledVersionForEpicserver(installPath + EPICSERVER_LIBPATH)
			data.setVariable(INSTALLED_EPICSERVER_VERSION, installedVersion)
			return meetsMinimumVersionRequirement(installedVersion, requiredVersion)
		}
		
		return true
	}
    
    /**
     * The version is first taken from a lib file name: "model-4.5.40.jar" gives the text between
     * the first '-' and ".jar", which is "4.5.40". Returning from the closure does not stop
     * eachFileMatch, so when several files match, the last one visited wins.
     */
    private String findInstalledVersionForEpicserver(String libPath) {
        String installedVersion = null
        def file = new File(libPath)
        if (file.exists()) {
            //first, try to find version in jar file name
            file.eachFileMatch(~/model-.*\.jar/) {
                String fileName = it.name
                installedVersion = fileName.substring(fileName.indexOf('-')+1, fileName.indexOf(".jar"))
                return installedVersion
            }
        }

        // When no model-*.jar is found, this falls back to the Implementation-Version line in the
        // manifest of com.quabelor.model.jar.
        if (installedVersion == null) {
            installedVersion = findInstalledVersionFromJar(libPath + EPICSERVER_MODEL_JAR, EPICSERVER_VERSION_FILE, EPICSERVER_VERSION_PROPERTY)
        }
        return installedVersion
    }

	private String findInstalledVersionFromJar(String jarPath) {
		return findInstalledVersionFromJar(jarPath, VERSION_FILE, VERSION_PROPERTY)
	}
	
	/**
	 * Returns null if the jar is absent or has no matching entry or line. An entry must match the
	 * name exactly, and a line starting with the prefix yields the trimmed remainder, e.g.
	 * "version=4.5.31 " gives "4.5.31". Closure returns do not end either loop, so the last
	 * matching line wins.
	 */
	private String findInstalledVersionFromJar(String jarPath, String versionFile, String versionProperty) {
		String installedVersion = null

		def file = new File(jarPath)
		if (file.exists()) {
			ZipFile zipFile = new ZipFile(file)
			zipFile.entries().each {
				if (versionFile.equals(it.name)) {
					zipFile.getInputStream(it).eachLine { property ->
						if (property.startsWith(versionProperty)) {
							installedVersion = property.substring(versionProperty.length()).trim()
							return installedVersion
						}
					}
				}
				return null
			}
			zipFile.close()
		}
		return installedVersion
	}

	boolean validateCTADEFiles(String windir) {
		return new File(windir).listFiles(new CTADEFileFilter()).size() == 0 
	}

	/**
	 * Records errorId only when result is false and passes the result through, so callers can
	 * return it directly.
	 */
	private boolean setErrorMessageIdAndReturn(boolean result, String errorId) {
		if (!result) {
			errorMessageId = errorId
		}
		return result
	}

	private boolean checkFileWritePermission(AutomatedInstallData data, String libPath) {
		// canWrite is also false when the directory does not exist, so a missing lib directory
		// reports a permission error.
		if (!new File(libPath).canWrite()) {
			return setErrorMessageIdAndReturn(false, VariableNames.PATCH_INVALID_FILE_PERMISSION)
		}
		return true
	}

	boolean meetsMinimumVersionRequirement(String installedVersionStr, String requiredVersionStr) {
		String[] installedVersions = getVersionParts(installedVersionStr)
		String[] requiredVersions = getVersionParts(requiredVersionStr)
		// A blank or non-numeric version on either side is reported as an invalid installed
		// version, even when the required version is the bad one.
		if (installedVersions == null || requiredVersions == null) {
			return setErrorMessageIdAndReturn(false, VariableNames.PATCH_INVALID_INSTALLED_VERSION)
		}

		if (!compare(installedVersions, requiredVersions)) {
			return setErrorMessageIdAndReturn(false, VariableNames.PATCH_INVALID_NOT_REQUIRED_VERSION)
		}
		return true
	}

	/**
	 * The version is cut at the first '-' and then at the first space, then split on dots, and
	 * every part must be all digits. For example, "4.5.31-SNAPSHOT" gives ["4","5","31"], while
	 * "4.5.x" gives null.
	 */
	String[] getVersionParts(String versionStr) {
		if (StringUtils.isBlank(versionStr)) {
			return null
		}
		
		int index = versionStr.indexOf('-')
		if (index >= 0) {
			versionStr = versionStr.substring(0, index)
		}
		
		index = versionStr.indexOf(' ')
		if (index >= 0) {
			versionStr = versionStr.substring(0, index)
		}
		
		String[] parts = versionStr.split("\\.")
		for(String part : parts) {
			if(!StringUtils.isNumeric(part)) {
				return null
			}
		}
		return parts
	}

    boolean compare(String[] installedVersions, String[] requiredVersions) {
        boolean installedVersionMatchNumParts = installedVersions.length >= requiredVersions.length
        int nPartsCompare = installedVersionMatchNumParts ? requiredVersions.length : installedVersions.length
        try {
            for (i in 0..nPartsCompare - 1) {
                // getVersionParts already rejects non-digit parts, so the catch below is reached
                // when a digit string is too large for an int.
                int compare = Integer.parseInt(installedVersions[i]).compareTo(Integer.parseInt(requiredVersions[i]))
                if (compare != 0) {
                    return compare > 0
                }
            }
        } catch (NumberFormatException e) {
            //if any of the version string parts are not numbers, then the version format is unknown
            return false
        }
        return installedVersionMatchNumParts
    }
    
    /**
     * Installed versions that fail to parse are skipped, not flagged. Once the flag is true, later
     * blocks cannot clear it.
     */
    void checkForSprint32Update(AutomatedInstallData data) {
        boolean needSprint32Update = false
        
        String[] sprint32 = getVersionParts(SPRINT32_VERSION)        
        if (Boolean.valueOf(data.getVariable(VariableNames.PATCH_TO_UPDATE_WEBSERVER)) ) {
            String[] installedVersion = getVersionParts(data.getVariable(INSTALLED_WEBSERVER_VERSION))
            if (installedVersion != null && !compare(installedVersion, sprint32)) {
                needSprint32Update = true
            }
        }
        if (needSprint32Update || Boolean.valueOf(data.getVariable(VariableNames.PATCH_TO_UPDATE_NODE)) ) {
            String[] installedVersion = getVersionParts(data.getVariable(INSTALLED_NODE_VERSION))
            if (installedVersion != null && !compare(installedVersion, sprint32)) {
                needSprint32Update = true
            }
        }
        if (needSprint32Update || Boolean.valueOf(data.getVariable(VariableNames.PATCH_TO_UPDATE_EPICSERVER)) ) {
            String[] installedVersion = getVersionParts(data.getVariable(INSTALLED_EPICSERVER_VERSION))
            if (installedVersion != null && !compare(installedVersion, sprint32)) {
                needSprint32Update = true
            }
        }
        data.setVariable(VariableNames.PATCH_UPDATE_FOR_SPRINT32, Boolean.toString(needSprint32Update))
    }

	private class CTADEFileFilter implements FilenameFilter {

		/**
		 * Matching is a case-sensitive substring test, so "ctade.dll" matches but "CTADE.DLL" does
		 * not.
		 */
		static final List<String> CTADE_FILE_NAMES = ["adx", "ctade", "simphone"]

		@Override
		public boolean accept(File dir, String name) {
			for (val in CTADE_FILE_NAMES) {
				if (name.contains(val)) {
					return true
				}
			}

			return false
		}
	}
}
