/*
 * After the packs are installed, rewrites each .sh file directly in the install directory so
 * JAVAEXEC runs java from JAVA_HOME, and adds the JAVA_HOME setup snippet after an exact "unset
 * CLASSPATH" line.
 */
package com.quabelor.installer

import com.izforge.izpack.event.SimpleInstallerListener
import com.izforge.izpack.installer.AutomatedInstallData
import com.izforge.izpack.util.AbstractUIProgressHandler

class MacJREHackInstallerListener extends SimpleInstallerListener {

  // Shell snippet that sets JAVA_HOME to the system Java on Mac OS X, or to the bundled JRE elsewhere
  static final String JAVA_HOME_TEXT = '''
darwin=false
case "`uname`" in
  Darwin* )
    darwin=true
    ;;
esac
if [ -z "$JAVA_HOME" ] ; then
    if $darwin ; then
        [ -z "$JAVA_HOME" -a -d "/Library/Java/Home" ] && export JAVA_HOME="/Library/Java/Home"
        [ -z "$JAVA_HOME" -a -d "/System/Library/Frameworks/JavaVM.framework/Home" ] && export JAVA_HOME="/System/Library/Frameworks/JavaVM.framework/Home"
    else
        export JAVA_HOME="${INSTALL_DIR}/jre"
    fi
fi
'''

  @Override
  void afterPacks(AutomatedInstallData data,
      AbstractUIProgressHandler progressHandler) {
    // Rewrite the installed shell scripts so they run java from JAVA_HOME
    new File(data.installPath).eachFileMatch(~/.*\.sh/) { File file ->
      println "fixing up ${file.absolutePath}"
      // Lines are collected in memory, so the file is overwritten only after eachLine has read all
      // of it.
      StringBuffer buffer = new StringBuffer()
      file.eachLine { String line ->
        if (line.startsWith('JAVAEXEC=')) {
          // The single quotes keep ${JAVA_HOME} literal, so the shell expands it when the script
          // runs.
          line = 'JAVAEXEC=""${JAVA_HOME}/bin/java""'
        }
        buffer << line
        // Each line ends with the installer platform's separator, which replaces the script's
        // original line endings.
        buffer << System.getProperty("line.separator")
        // Only an exact match adds the snippet, so a script without this line gets no JAVA_HOME
        // setup.
        if (line.equals('unset CLASSPATH')) {
          buffer << JAVA_HOME_TEXT
        }
      }
      file.write(buffer.toString())
    }
  }

}
