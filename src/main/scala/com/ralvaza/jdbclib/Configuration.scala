/*
 * Loads and saves per-driver JDBC provider settings as JSON files through json4s with no type
 * hints. parseJsonFromFile is the shared reader; it opens the file inside a ZIO bracket, so the
 * source is closed whether parsing succeeds or fails. Provider configs live in a
 * platform-dependent folder, one file per driver class name.
 */
package com.ralvaza.jdbclib

import java.io.{File, PrintWriter}
import java.nio.file.Paths

import com.ralvaza.{ConfigPaths, Platform}
import com.ralvaza.connectors.SqlDbType
import org.json4s.NoTypeHints
import org.json4s.jackson.Serialization
import scalaz.zio.{Task, UIO}

import scala.io.Source
import scala.reflect.Manifest
import scala.util.Try

object Configuration {

  case class ProviderSpecificConfig(driverClassName: String,
                                    querySettings: QuerySettings,
                                    additionalTypesMappingOpt: Option[(Int, String) => Option[SqlDbType]] = None
                                   )

  /**
   * Defaults quote identifiers in double quotes and qualify tables fully as database.schema.table.
   */
  case class QuerySettings(columnNamePattern: String = "\"@column\"",
                           tableNamePattern: String = "\"@database\".\"@schema\".\"@table\"",
                           limitPattern: String = "limit @rows",
                           previewSqlPattern: String = "select @columns from @table @whereClause @limitClause",
                           previewCustomSqlPattern: String = "",
                           sqlDatePattern: String = "MM/dd/yyyy HH:mm:ss.SSSSSS", // The datetime format used by sql
                           dateCastingPattern: String = "'@date'"
                          )

  def getProviderSpecificConfig(configFile: File): Task[ProviderSpecificConfig] = {
    parseJsonFromFile[ProviderSpecificConfig](configFile)
  }

  def getProviderSpecificConfigs(configsFolder: File): Task[Seq[ProviderSpecificConfig]] = {
    // A file that fails to parse becomes an empty list, so it is skipped without failing the whole
    // task.
    Util.sequence_(
      safeListFiles(configsFolder).map(f => getProviderSpecificConfig(f).fold(e => List.empty, conf => List(conf)))
    ).map(_.flatten)
  }

  def parseJsonFromFile[A](jsonFile: File)(implicit manifest: Manifest[A]): Task[A] = {
    Task(Source.fromFile(jsonFile)).bracket(source => UIO(source.close())) { source =>
      val json = source.mkString
      implicit val formats = Serialization.formats(NoTypeHints)
      Task(Serialization.read[A](json))
    }
  }

  def readDescriptionJson: Task[ConnectorDescriptionJson] = {
    val descriptionJsonFile = ConfigPaths.fileInWorkingDir("description.json")
    // Tries the Versioned wrapper first, then the bare description; if both fail, the second error
    // is the one returned.
    parseJsonFromFile[Versioned[ConnectorDescriptionJson]](descriptionJsonFile).map(_.payload)
      .orElse(parseJsonFromFile[ConnectorDescriptionJson](descriptionJsonFile))
  }

  /**
   * The file name is the driver class name with no extension, so saving the same driver again
   * overwrites the earlier file.
   */
  def saveConfigFileName(providerSpecificConfig: ProviderSpecificConfig): File = {
    new File(jdbcConfigsFolder, providerSpecificConfig.driverClassName)
  }

  def saveCustomConfig(providerSpecificConfig: ProviderSpecificConfig): Task[Unit] = {
    Task {
      implicit val formats = Serialization.formats(NoTypeHints)
      val json = Serialization.writePretty(providerSpecificConfig)
      val file = saveConfigFileName(providerSpecificConfig)
      // Creates the folder on first save.
      if (!file.getParentFile.exists()) file.getParentFile.mkdirs()
      val pw = new PrintWriter(file)
      pw.write(json)
      pw.close()
    }
  }

  /**
   * On Linux, a non-empty unit-test property redirects to /tmp/jdbc_configs; unknown platforms use
   * the current directory.
   */
  def jdbcConfigsFolder: File = {
    Platform.getPlatform match {
      case Platform.Windows => Paths.get(Platform.getProgramDataPath.toString, "Connectors", "jdbc_configs").toFile
      case Platform.Linux =>
        val unitTestsFolder = System.getProperty(com.ralvaza.Constants.unitTestsWorkingFolderKey)
        if (unitTestsFolder == null || unitTestsFolder.isEmpty) {
          Paths.get(Platform.getProgramDataPath.toString, "jdbc_configs").toFile
        } else {
          Paths.get("/tmp/jdbc_configs").toFile
        }
      case _ => Paths.get(".").toFile
    }
  }

  def safeListFiles(folder: File): List[File] = {
    // listFiles returns null for a missing folder or non-directory; the resulting exception
    // becomes an empty list.
    Try(folder.listFiles.toList).toOption.getOrElse(List.empty)
  }

}
