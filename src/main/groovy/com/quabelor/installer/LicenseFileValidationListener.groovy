/*
 * Stops an installation before any pack is installed when a node or webserver pack is selected
 * with a custom license file that fails a line check. beforePacks decides whether the check
 * applies, reads the file named by the install variable, and on failure logs the error and throws
 * with a localized message.
 */
package com.quabelor.installer

import com.izforge.izpack.Pack
import com.izforge.izpack.event.SimpleInstallerListener
import com.izforge.izpack.installer.AutomatedInstallData
import com.izforge.izpack.util.AbstractUIProgressHandler
import org.slf4j.Logger
import org.slf4j.LoggerFactory

public class LicenseFileValidationListener extends SimpleInstallerListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(LicenseFileValidationListener.class)
    public static final int LICENSED_COMPONENT_COUNT = 122
    private static final String CHANNEL = "LicenseFileValidationListener"

    @Override
    public void beforePacks(AutomatedInstallData idata, Integer npacks, AbstractUIProgressHandler handler) {
        // When validation does not apply, the parent hook is skipped too.
        if (!shouldValidate(idata)) {
            LOGGER.debug("Not validating the license file", new String[0], CHANNEL, null)
            return
        }

        super.beforePacks(idata, npacks, handler)

        String licenseFile = idata.variables.get(VariableNames.CUSTOM_LICENSE_FILE)
        boolean valid = validateLicenseFile(new File(licenseFile))
        if (!valid) {
            LOGGER.error("Provided license file = ${licenseFile} is not valid. Expected a total of ${LICENSED_COMPONENT_COUNT} license keys.", new String[0], CHANNEL, null)
            throw new RuntimeException(idata.langpack.getString("validation.license.not.valid"))
        }
    }

    private boolean shouldValidate(AutomatedInstallData idata) {
        // By Groovy truth, this is false when neither pack is selected or the license path
        // variable is null or empty.
        return (idata.selectedPacks.collect{Pack pack -> pack.name }
                .intersect([VariableNames.NODE_PACK_NAME, VariableNames.WEBSERVER_PACK_NAME])) &&
                idata.variables.get(VariableNames.CUSTOM_LICENSE_FILE)
    }

    public boolean validateLicenseFile(File licenseFile) {
        List list =  new ArrayList<>()
        // withReader closes the file; a missing file throws instead of returning false.
        licenseFile.withReader("UTF-8") { Reader reader -> list.addAll(reader.readLines()) }

        String version = list.find {String line -> line.startsWith("VERSION")}
        // every non-empty line that is not a comment counts as a license key
        Collection licenses = list.findAll {String line -> line && !line.startsWith("#")}

        // Any line starting with VERSION fails the file. Otherwise, 122 key lines pass no matter
        // how many blank or # lines surround them, while 121 or 123 fail.
        return !version && licenses.size() == LICENSED_COMPONENT_COUNT
    }
}
