/*
 * Tests parsing, merging and masking of JDBC connection parameters. ralvazaDefaultDatabaseName is
 * state that the extraction calls set, so it is read right after each call.
 */
package com.ralvaza.jdbclib

import com.ralvaza.jdbclib.ConnectionParameters._
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

class ConnectionParametersTest {

  @Test def extractsPairsTheUrlsLastKeyAndTheDefaultDatabase(): Unit = {
    // Only the part after ? is split; pairs are trimmed, broken without = is dropped, and
    // ralvazaDefaultDatabase is taken out and stored instead.
    val extracted = extractConnectionParameters("jdbc:mysql://h/db?useSSL=true& user = a &broken&ralvazaDefaultDatabase=d", "&")
    assertEquals(Map("useSSL" -> "true", "user" -> "a"), extracted)
    assertEquals("d", ralvazaDefaultDatabaseName)
    // AdditionalParameters are appended without ralvazaDefaultDatabase, whose value e replaces the
    // stored d.
    val extended = extendConnectionString("jdbc:mysql://h/db?a=1", Map("AdditionalParameters" -> "ralvazaDefaultDatabase=e&b=2").asJava, None, "&")
    assertEquals(("jdbc:mysql://h/db?a=1&b=2", "e"), (extended.result, ralvazaDefaultDatabaseName))
  }

  @Test def aMoreSignificantParameterOverridesOthersIgnoringCase(): Unit = {
    // Keys match ignoring case, and the later map wins with its own spelling.
    assertEquals(Map("usessl" -> "false"), mergeConnectionParameters(Map("useSSL" -> "true"), Map("usessl" -> "false")))
    val extended = extendConnectionString("jdbc:mysql://h/db?a=1&SSL=base",
      Map("AdditionalParameters" -> "usessl=false&ssl=ui").asJava, Some(Map("useSSL" -> "true", "b" -> "2")), "&")
    // The URL's SSL survives over ssl=ui, while usessl=false replaces useSSL=true and follows b=2.
    assertEquals("jdbc:mysql://h/db?a=1&SSL=base&b=2&usessl=false", extended.result)
  }

  @Test def obfuscatesSecretValues(): Unit = {
    // UID, password and token values are masked whether pairs are split by ; or &.
    assertEquals("jdbc:x://h;UID=***;password=***;ssl=true", obfuscateConnectionString("jdbc:x://h;UID=me;password=pw;ssl=true"))
    assertEquals("jdbc:snowflake://h?db=a&token=***", obfuscateConnectionString("jdbc:snowflake://h?db=a&token=t"))
  }
}
