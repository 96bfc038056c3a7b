package com.ralvaza

import java.io.File
import java.nio.file.Paths

/**
  * The ConfigPaths object's purpose is to hold convenience methods related to finding configuration file locations.
  */
object ConfigPaths {

  /**
    * Give the location of a resource file that should, in production, be found in the JVM container's working folder.
    * For testing purposes, it also supports loading from a testing-specific working folder.
    * @param fileName a relative file path representing where the file lives inside the working folder.
    * @return a File pointing to the resource file.
    */
  def fileInWorkingDir(fileName: String): File = {
    // A set property takes priority over the platform lookup; when it is unset, getProperty
    // returns null.
    val workingFolder = System.getProperty(Constants.unitTestsWorkingFolderKey)

    val folder = if (workingFolder == null) {
      // Not testing
      Platform.getPlatform match {
        case Platform.Windows => "."
        case _ => {

          // The provider id is the name of the parent of the current folder
          val providerId = Paths.get(".").toAbsolutePath().normalize().getParent().getFileName()
          // For a working folder /x/abc/bin on Linux, the provider id is abc, giving
          // /opt/ralvaza/storage/connectors/abc.
          val sharedFolder = Paths.get(Platform.getProgramDataPath.toString, providerId.toString).toString()

          // If a file matching the resource name exists in the sharedFolder, then return the sharedFolder, otherwise assume the working directory (".")
          if (new File(sharedFolder, fileName).exists()) {
            sharedFolder
          } else {
            "."
          }
        }
      }
    } else {
      // Testing
      workingFolder
    }

    // With ".", the result is relative and resolves against the JVM's current working folder.
    new File(folder, fileName)
  }
}
