package com.ralvaza

/**
  * The Constants object's purpose is to hold global constants, including e.g. string constants.
  */
object Constants {
  /**
   * System property that, when set, makes fileInWorkingDir resolve files inside that folder.
   */
  val unitTestsWorkingFolderKey = "com.ralvaza.connectors.jdbcwrapper.workingFolder"
}
