/*
 * Loads JDBC driver jars at runtime by adding them to the system class loader through reflection,
 * then registers a driver by loading its class by name. A location is either one jar or a folder
 * of ".jar" files. Helpers scan a jar for Driver implementations and resolve relative paths
 * against per-platform folders. All work is wrapped in ZIO tasks and runs only when a task is run.
 */
package com.ralvaza.jdbclib

import java.io.{File, FileNotFoundException}
import java.net.{URL, URLClassLoader}
import java.sql.Driver

import com.ralvaza.Platform
import org.reflections.Reflections
import org.reflections.scanners.SubTypesScanner
import scalaz.zio._

import scala.collection.JavaConversions._

object DriverLoading {
  def loadDriver(driverLocation: File): Task[Unit] = {
    if(driverLocation.isFile) {
        loadSingleFile(driverLocation)
      } else {
        // Non-jar entries are skipped, and an unlistable folder gives no files, so nothing is
        // added.
        val files = safeListFiles(driverLocation).filter(_.getName.endsWith(".jar"))
        loadMultipleFiles(files)
      }
  }

  def loadAndRegisterDriver(driverLocation: File, driverClassName: String): Task[Unit] = {
    // Registration starts only after loading succeeds, so the class is looked up once its jar is
    // added.
    loadDriver(driverLocation).flatMap(_ => registerDriver(driverClassName))
  }

  def loadAndRegisterDriver(driverLocation: String, driverClassName: String): Task[Unit] = {
    val location = new File(driverLocation)
    if(!location.exists()) {
      Task.fail(
        new FileNotFoundException(s"$driverLocation was not found"))
    } else {
      loadAndRegisterDriver(location, driverClassName)
    }
  }

  def getDriverClassesNames(driverLocation: File) : Task[Seq[String]] = {
    loadSingleFile(driverLocation).map(_=> {
      // Scans only this jar's URL, after the jar is added, so the Driver subclasses it finds can
      // be resolved.
      val reflections = new Reflections(driverLocation.toURI.toURL, new SubTypesScanner())
      val implementingTypes: java.util.Set[Class[_ <: Driver]] = reflections.getSubTypesOf(classOf[java.sql.Driver])
      implementingTypes.iterator().toList.map(_.getCanonicalName)
    })
  }

  def chooseDefaultDriverClassName(requestedDriverClassName : String, driverLocation: File) : Task[String]  = {
    if (requestedDriverClassName.isEmpty)
      // An empty request picks the first Driver found, and an empty string if the jar has none.
      getDriverClassesNames(driverLocation).map(_.headOption.getOrElse(""))
    else
      IO(requestedDriverClassName)
  }

  def chooseDriverLocation(providedPath: String, windowsPredefinedFolder: Option[String],
                           linuxPredefinedFolder: Option[String], defaultPath: String): String = {
    // Absolute paths are used as given; a relative path is joined to the matching platform folder,
    // else defaultPath is returned.
    if (new File(providedPath).isAbsolute)
      providedPath
    else
    {
      Platform.getPlatform match {
        case Platform.Windows => windowsPredefinedFolder.map(new File(_, providedPath).getAbsolutePath)
          .getOrElse(defaultPath)
        case Platform.Linux => linuxPredefinedFolder.map(new File(_, providedPath).getAbsolutePath)
          .getOrElse(defaultPath)
        case _ => defaultPath
      }
    }
  }

  private def loadSingleFile(file: File): Task[Unit] = addToClassPath(file.toURI.toURL)

  private def loadMultipleFiles(files: List[File]): Task[Unit] =
    Util.sequence(files.map(f => addToClassPath(f.toURI.toURL)))

  // Adds the jar to the system class loader through its protected addURL method
  private def addToClassPath(jarFileUrl: URL): Task[Unit] = Task {
      val method = classOf[URLClassLoader].getDeclaredMethod("addURL", classOf[URL])
      method.setAccessible(true)
      method.invoke(ClassLoader.getSystemClassLoader , jarFileUrl)
  }

  def registerDriver(driverClassName: String) : Task[Unit] = IO {
    // Loading the class runs its static initializer, where JDBC drivers usually register with
    // DriverManager.
    Class.forName(driverClassName)
  }
  def safeListFiles(folder: File): List[File] = Option(folder.listFiles()).map(_.toList).getOrElse(Nil)
}
