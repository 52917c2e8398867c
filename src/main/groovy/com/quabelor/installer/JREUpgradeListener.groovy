/*
 * Before packs are installed over an existing install path, flags a 64-bit JRE upgrade and
 * optionally deletes the old jre directory; fresh installs skip both.
 */
package com.quabelor.installer

import com.izforge.izpack.event.SimpleInstallerListener
import com.izforge.izpack.installer.AutomatedInstallData
import com.izforge.izpack.util.AbstractUIProgressHandler

/**
 * Listener that, when installing over an existing installation, records a 64-bit JRE upgrade
 * and removes the old JRE directory if it is to be replaced.
 */
class JREUpgradeListener extends SimpleInstallerListener {
    private static final String X64_JRE_OPTION = "64"

    private String installPath

    @Override void beforePacks(final AutomatedInstallData idata, final Integer npacks, final AbstractUIProgressHandler handler) {
        // Kept in a field so updateJre can build the jre directory path after this call sets it.
        installPath = idata.installPath

        File installationPath = new File(installPath)
        if (!installationPath.exists()) {
            // new installation
            return
        } else {
            updateJre(idata)
        }
    }

    private void updateJre(AutomatedInstallData idata) {
        String jre = String.valueOf(idata.getVariable(VariableNames.UPGRADE_JRE_OPTION))
        // Only the exact text "64" sets the upgrade flag; any other value leaves it untouched.
        if (jre.equals(X64_JRE_OPTION)) {
            idata.setVariable(VariableNames.X64_JRE_UPGRADE, "true")
        }

        // Boolean.valueOf yields true only for "true" in any letter case, so other text keeps the
        // existing JRE.
        boolean replaceJre = Boolean.valueOf(idata.getVariable(VariableNames.REPLACE_JRE))
        if (replaceJre) {
            // Removes the whole jre directory under the install path.
            new AntBuilder().delete(dir: "${installPath}/jre")
        }
    }
}
