/*
 * Tests saving and loading of provider configurations, reading description.json in its wrapped and
 * bare forms, and generating candidate query settings for a driver. withWorkingFolder points the
 * unit-test working-folder property at a new temporary folder for the body and clears it
 * afterwards. As a result, each test reads and writes only its own files.
 */
package com.ralvaza.jdbclib

import java.io.{File, PrintWriter}
import java.nio.file.Files
import java.util.Optional

import com.ralvaza.Constants.unitTestsWorkingFolderKey
import com.ralvaza.connectors.Query
import com.ralvaza.jdbclib.Configuration._
import com.ralvaza.jdbclib.Effect.unsafeRun
import org.junit.Assert._
import org.junit.Test

class ConfigurationTest {

  def withWorkingFolder[A](body: File => A): A = {
    val folder = Files.createTempDirectory("working").toFile
    System.setProperty(unitTestsWorkingFolderKey, folder.getPath)
    // The property is cleared in finally so that later tests go back to the default working
    // folder.
    try body(folder) finally System.clearProperty(unitTestsWorkingFolderKey)
  }

  def write(file: File, text: String): Unit = { val writer = new PrintWriter(file); writer.write(text); writer.close() }

  @Test def aSavedProviderConfigLoadsBackAndABrokenFileIsSkipped(): Unit = withWorkingFolder { _ =>
    val config = ProviderSpecificConfig("com.example.SavedDriver", QuerySettings(limitPattern = "top @rows"))
    unsafeRun(saveCustomConfig(config))
    // An unparseable file beside the saved one must be skipped rather than make the whole load
    // fail.
    write(new File(jdbcConfigsFolder, "broken"), "{ not json")
    val configs = unsafeRun(getProviderSpecificConfigs(jdbcConfigsFolder))
    assertTrue(configs.contains(config))
  }

  @Test def readsAVersionedAndABareDescription(): Unit = withWorkingFolder { folder =>
    val bare = """{"provider": "p", "displayName": "P", "version": "1", "category": "c", "fetchSize": 10}"""
    // The same payload is tried bare and wrapped with fileVersion, configurationType and payload,
    // and both must give provider p, fetchSize 10 and no delimiter.
    for (json <- Seq(bare, s"""{"fileVersion": "2", "configurationType": "description", "payload": $bare}""")) {
      write(new File(folder, "description.json"), json)
      val description = unsafeRun(readDescriptionJson)
      assertEquals(("p", Some(10), None), (description.provider, description.fetchSize, description.connectionParametersDelimiter))
    }
  }

  @Test def generatesConfigsWithSchemaPatternsOnlyForASchema(): Unit = {
    def patterns(schema: String) = ConfigBuilder.generatePossibleConfigs("Driver",
      new Query(schema, "t", java.util.Collections.emptyList(), Optional.empty(), Optional.empty(), Optional.empty()))
      .map { config => assertEquals("Driver", config.driverClassName); config.querySettings.tableNamePattern }
    // With a schema, every table-name pattern of possibleQuerySettings is kept, in order, each
    // with the given driver.
    assertEquals(ConfigBuilder.possibleQuerySettings.map(_.tableNamePattern), patterns("s"))
    assertTrue(patterns("").nonEmpty)
    // Without a schema, patterns using @schema are left out, but some still remain.
    assertFalse(patterns("").exists(_.contains("@schema")))
  }
}
