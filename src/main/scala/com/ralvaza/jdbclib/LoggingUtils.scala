package com.ralvaza.jdbclib

import com.ralvaza.connectors.Query

object LoggingUtils {

  /**
   * The map as "key=value" pairs for the log, with the value of every secret key masked.
   */
  def logsafePropertiesMap(properties: Map[String, String]): String =
    properties.map { case (key, value) =>
      key + "=" + (if (ConnectionParameters.isSecret(key)) "***" else value)
    }.mkString("{", ", ", "}")

  def getQueryDescription(query: Query): String =
    getQueryDescription(query.getSchema, query.getTable, query.getSqlExpression.orElse(""))

  def getQueryDescription(schemaName: String, tableName: String, sql: String): String =
    s"Schema: $schemaName, table: $tableName, sql: $sql"

  /**
   * The configured object properties, or "none" when the description.json gives none.
   */
  def prettyPrint(maybeProperties: Option[Product]): String = maybeProperties.fold("none")(_.toString)
}
