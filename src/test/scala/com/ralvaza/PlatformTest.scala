/*
 * Checks two pieces of platform handling. The first checks that a Mac os.name gives the Mac
 * platform and the Application Support data folder. The second checks that
 * ConfigPaths.fileInWorkingDir prefers a file in the provider's shared data folder and otherwise
 * falls back to the working folder. The first test changes the os.name system property and puts it
 * back in finally. Each test makes and deletes its own files.
 */
package com.ralvaza

import java.io.File
import java.net.URLClassLoader
import java.nio.file.{Files, Paths}

import org.junit.Assert._
import org.junit.Test

class PlatformTest {

  @Test def macOsIsNotTakenForLinux(): Unit = {
    val osName = System.getProperty("os.name")
    System.setProperty("os.name", "Mac OS X")
    try {
      // SystemUtils reads os.name once, so Platform is loaded anew after it is set
      val classPath = ClassLoader.getSystemClassLoader.asInstanceOf[URLClassLoader].getURLs
      // Using the platform loader as parent keeps the application classes from being delegated
      // upward, so Platform$ is initialized again here.
      val loader = new URLClassLoader(classPath, ClassLoader.getPlatformClassLoader)
      val platform = loader.loadClass("com.ralvaza.Platform$").getField("MODULE$").get(null)
      // Reflection is needed because a class from the new loader can't be cast to this loader's
      // Platform.
      assertEquals("Mac", platform.getClass.getMethod("getPlatform").invoke(platform).toString)
      assertEquals(Paths.get(System.getProperty("user.home"), "Library", "Application Support", "connectors"),
        platform.getClass.getMethod("getProgramDataPath").invoke(platform))
    } finally System.setProperty("os.name", osName)
  }

  @Test def aFileInTheProvidersSharedFolderIsFoundFromItsWorkingFolder(): Unit = {
    // the provider id is the name of the working folder's parent
    val providerId = Paths.get("").toAbsolutePath.getParent.getFileName.toString
    val shared = Files.createDirectories(Platform.getProgramDataPath.resolve(providerId)).toFile
    val probe = new File(shared, "platform-test-probe.json")
    probe.createNewFile()
    try {
      assertEquals(probe, ConfigPaths.fileInWorkingDir(probe.getName))
      // If the shared folder has no such file, the result is the name resolved against the current
      // folder.
      assertEquals(new File(".", "missing.json"), ConfigPaths.fileInWorkingDir("missing.json"))
    } finally { probe.delete(); shared.delete() }
  }
}
