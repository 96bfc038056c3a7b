package com.ralvaza.jdbclib

  /**
    * This file contains all the relevant case classes for the configuration file
    */

  /**
    * This class represents the JSON representation of the connector description configuration.
    */
  case class ConnectorDescriptionJson(
    provider: String, // Name of the configuration
    displayName: String, // Name of the configuration displayed to customer
    version: String, // Version of the configuration
    category: String, // Category of the configuration
    jdbcDriversPath: Option[String],// Deprecated, but may still be here for previous storage reasons.
    jdbcDriversPathLinux: Option[String], //The linux JDBC driver file path
    fetchSize: Option[Int], //The amount of records returned on a fetch, often a subsection of the complete result
    additionalParameters: Option[String], //A string that contains additional parameters
    localCacheExpiration: Option[Int], //The time of expiration for cache
    connectionParametersDelimiter: Option[String], //Delimiter marker for connection parameters, e.g “;”
    connectionStringParameters: Option[Map[String,String]],
    connectionProperties: Option[Map[String,String]], //Properties of the connection
    connectionSetFunctions: Option[ConnectionObjectProperties], // Properties for the Connection Object
    statementSetFunctions: Option[StatementObjectProperties], // Properties for the Statement Object
    fallbackToJDBCForSchema: Option[Boolean], //Bool if when connecting should fallback to JDBC to create the schema
    schemaTimeout: Option[Long],//Long representing the length of schema time
    wrapCustomSql: Option[Boolean], //Bool representing if the SQL should be wrapped
    sqlForTableSchema: Option[String], //SQL string for table schema
    accumulativeQueryWithoutSqlNesting: Option[Boolean],
    timezone: Option[String],
    connectAsSys: Option[Boolean])

/**
  * Wraps a configuration payload together with its file version and configuration type.
  */
case class Versioned[A](
                         fileVersion: String,
                         configurationType: String,
                         payload: A)

/**
 * Each field has the name of a java.sql.Connection setter, and None means the configuration gives
 * no value for it. holdability and transactionIsolation are plain ints, so they must hold the JDBC
 * constant codes from ResultSet and Connection.
 */
case class ConnectionObjectProperties(
 autoCommit: Option[Boolean],
 holdability: Option[Int],
 readOnly: Option[Boolean],
 transactionIsolation: Option[Int]
 )

/**
 * Each field has the name of a java.sql.Statement setter. This fetchSize is separate from the
 * top-level one in ConnectorDescriptionJson. largeMaxRows is a Long to match setLargeMaxRows,
 * while maxRows stays an Int.
 */
case class StatementObjectProperties(
 fetchSize: Option[Int],
 queryTimeout: Option[Int],
 fetchDirection: Option[Int],
 maxRows: Option[Int],
 largeMaxRows: Option[Long],
 maxFieldSize: Option[Int],
 poolable: Option[Boolean],
 escapeProcessing: Option[Boolean]
 )
