/*
 * Names shared by the validator, the listeners and the installer descriptor: installer variables,
 * message ids that the validator hands to the panel (texts in the custom langpack), and pack names.
 */
package com.quabelor.installer

class VariableNames {
    // installer variables
    static final String FORCE_PATCH = "FORCE_PATCH"
    static final String PATCH_INSTALLATION = "PATCH_INSTALLATION"
    static final String REQUIRED_INSTALLED_VERSION = "REQUIRED_INSTALLED_VERSION"
    static final String PATCH_TO_UPDATE_WEBSERVER = "PATCH_TO_UPDATE_WEBSERVER"
    static final String PATCH_TO_UPDATE_NODE = "PATCH_TO_UPDATE_NODE"
    static final String PATCH_TO_UPDATE_EPICSERVER = "PATCH_TO_UPDATE_EPICSERVER"
    static final String PATCH_TO_UPDATE_COMMON = "PATCH_TO_UPDATE_COMMON"
    static final String PATCH_TO_UPDATE_JRE = "PATCH_TO_UPDATE_JRE"
    static final String PATCH_UPDATE_FOR_SPRINT32 = "PATCH_UPDATE_FOR_SPRINT32"
    static final String LATEST_JVM_X64_VERSION = "LATEST_JVM_X64_VERSION"
    static final String LATEST_JVM_X32_VERSION = "LATEST_JVM_X32_VERSION"
    static final String REPLACE_JRE = "REPLACE_JRE"
    static final String IS_VALID_X64 = "IS_VALID_X64"
    static final String UPGRADE_JRE_OPTION = "UPGRADE_JRE_OPTION"
    static final String X64_JRE_UPGRADE = "X64_JRE_UPGRADE"
    static final String CUSTOM_LICENSE_FILE = "CUSTOM_LICENSE_FILE"
    static final String BACKUP_INSTALLATION = "BACKUP_INSTALLATION"
    static final String CLEANUP_WORK_LOG_FILES = "CLEANUP_WORK_LOG_FILES"

    // message ids
    static final String COMMON_PROPERTIES_EXISTS = "patch.common.properties.exists"
    static final String PATCH_INVALID_INSTALLPATH = "patch.invalid.installpath"
    static final String CTADE_CLEANUP = "patch.ctade.cleanup"
    static final String PATCH_INVALID_NO_INSTALLED_COMPONENTS = "patch.invalid.no.installed.components"
    static final String PATCH_INVALID_FILE_PERMISSION = "patch.invalid.file.permission"
    static final String PATCH_INVALID_INSTALLED_VERSION = "patch.invalid.installed.version"
    static final String PATCH_INVALID_NOT_REQUIRED_VERSION = "patch.invalid.not.required.version"

    // pack names
    static final String NODE_PACK_NAME = "node"
    static final String WEBSERVER_PACK_NAME = "webserver"
}
