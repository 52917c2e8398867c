/*
 * Before any pack is installed, this copies the existing installation directory into a new sibling
 * backup folder. It does so only when the variable named by VariableNames.BACKUP_INSTALLATION is
 * true and the directory exists. The folder name is the installation's canonical path plus ".bak."
 * and a counter. Earlier backups are kept. Windows uses Ant mkdir and copy; other systems run cp
 * -rp.
 */
package com.quabelor.installer

import com.izforge.izpack.event.SimpleInstallerListener
import com.izforge.izpack.installer.AutomatedInstallData
import com.izforge.izpack.util.AbstractUIProgressHandler
import com.izforge.izpack.util.OsVersion
import org.slf4j.Logger
import org.slf4j.LoggerFactory

public class PatchBackupListener extends SimpleInstallerListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(PatchBackupListener.class)
    private static final String BACKUP_FOLDER_POSTFIX = ".bak."

    /* (non-Javadoc)
     * @see com.izforge.izpack.event.SimpleInstallerListener#beforePacks(com.izforge.izpack.installer.AutomatedInstallData, java.lang.Integer, com.izforge.izpack.util.AbstractUIProgressHandler)
     */
    @Override
    public void beforePacks(AutomatedInstallData data, Integer packCount, AbstractUIProgressHandler progressHandler)
            throws Exception {
        File installationPath = new File(data.installPath)
        // Boolean.valueOf gives false for null or any text other than "true" (any case), so an
        // unset variable skips the backup.
        if (Boolean.valueOf(data.getVariable(VariableNames.BACKUP_INSTALLATION)) && installationPath.exists()) {
            AntBuilder ant = new AntBuilder()
            String backupFolder = getIndexedBackupFolder(installationPath)
            LOGGER.debug("Backing up " + installationPath + " to " + backupFolder)
            if (OsVersion.IS_WINDOWS) {
                ant.mkdir(dir:backupFolder)
                // Copying the contents into the folder just made gives the same layout that cp -rp
                // gives for a target that does not yet exist.
                ant.copy(todir:backupFolder, preservelastmodified:true){
                    fileset(dir:installationPath.getCanonicalPath())
                }
            } else {
                ant.exec(executable:"cp") {
                    // separate arguments so paths with spaces stay intact
                    arg(value:"-rp")
                    arg(value:installationPath.getCanonicalPath())
                    arg(value:backupFolder)
                }
            }
        }
    }
	
	private String getIndexedBackupFolder(File original) throws Throwable {
		//handle multiple backups by ensuring the new backup target does not exist
		int index = 1
		// The counter starts at 1 and rises until a free name is found, e.g. /opt/app.bak.1
		// exists, so /opt/app.bak.2 is returned.
		File newBackupFolder = new File( original.getCanonicalPath() + BACKUP_FOLDER_POSTFIX + index )
		index++
		while (newBackupFolder.exists()) {
			newBackupFolder = new File( original.getCanonicalPath() + BACKUP_FOLDER_POSTFIX + index )
			index++
		}
		return newBackupFolder.getCanonicalPath()
	}
	
    /**
     * @return the BACKUP_FOLDER_POSTFIX
     */
    public static final String getBACKUP_FOLDER_POSTFIX() {
        return BACKUP_FOLDER_POSTFIX
    }
}
