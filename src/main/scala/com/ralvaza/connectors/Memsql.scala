/*
 * Implements the Connector interface for a MySQL-protocol server by handing every operation to the
 * shared JDBC library. Construction registers the MySQL driver and reads the connector description
 * JSON once. Each later method reuses that JSON, and builds its connection string with
 * MemsqlImplementation where it needs one. Every effect is run to completion with unsafeRun, so
 * its failures surface as thrown exceptions. Connection failures are replaced by fixed messages.
 */
package com.ralvaza.connectors

import java.sql.SQLNonTransientConnectionException
import java.util

import com.mysql.cj.jdbc.exceptions.CommunicationsException
import com.ralvaza.jdbclib.DriverLoading
import com.ralvaza.jdbclib.Effect.unsafeRun
import com.ralvaza.jdbclib.{GenericJDBCConnection, JDBCLib, SchemaUtil}
import com.ralvaza.jdbclib.Configuration

import scala.collection.JavaConverters._

class Memsql extends Connector{
  // variable with information about connector
  val providerConfig = Configuration.ProviderSpecificConfig(
  driverClassName = "com.mysql.cj.jdbc.Driver",
  querySettings = Configuration.QuerySettings(
    columnNamePattern =  "`@column`",
    tableNamePattern = "`@database`.`@table`",
    limitPattern = "limit @rows",
    previewSqlPattern = "select @columns from @table @whereClause @limitClause",
    previewCustomSqlPattern = "select * from (@sql) AS s @whereClause @limitClause",
    sqlDatePattern = "yyyy-MM-dd HH:mm:ss"
  ))

  // calling this at the constructor level to not call it
  // with every query (the call is cached here for re-use)
  val startupIO = for {
      _ <- DriverLoading.registerDriver(driverClassName = "com.mysql.cj.jdbc.Driver")
      descriptionJson <- Configuration.readDescriptionJson
    } yield descriptionJson

  /**
   * Runs at construction, so creating a Memsql throws if driver registration or reading the
   * description fails.
   */
  val descriptionJson = unsafeRun(startupIO)

  override def openConnection(properties: util.Map[String, String]): DatabaseConnection = {
    try {
      val connectionString = MemsqlImplementation.makeConnectionString(properties, descriptionJson)
      unsafeRun(JDBCLib.openConnection(connectionString, properties, descriptionJson))
    } catch {
      // Class-not-found and missing-file errors are rethrown unchanged. These cases must stay
      // ahead of the Throwable case, which would otherwise replace them with a generic message.
      case e: ClassNotFoundException => {
        throw e
      }
      case e: java.io.FileNotFoundException => {
        throw e
      }
      // The message ends with the Server property, or with nothing when that property is absent.
      case e: CommunicationsException => {
        throw new Exception("No connection could be made because the target machine actively refused it " + properties.getOrDefault("Server", ""))
      }
      case e: SQLNonTransientConnectionException => {
        throw new Exception("Input string was not in a correct format")
      }
      // Catches everything else, including failures while building the connection string, and
      // drops the original cause.
      case e: Throwable => {
          throw new Exception("Cannot establish connection with provided parameters")
      }
    }
  }

  override def closeConnection(connection: DatabaseConnection): Unit = unsafeRun(JDBCLib.closeConnection(connection))

  override def getNumberOfRows(properties: util.Map[String, String], query: Query): Long = {
    // Uses its own settings rather than providerConfig: the table pattern uses @schema and the row
    // limit is built into the preview pattern.
    val querySettings = Configuration.QuerySettings(
      columnNamePattern = "`@column`",
      tableNamePattern = "`@schema`.`@table`",
      previewSqlPattern = "select @columns from @table @whereClause limit @rows",
      sqlDatePattern = "yyyy-MM-dd HH:mm:ss"
    )

    unsafeRun(JDBCLib.getNumberOfRows(MemsqlImplementation.makeConnectionString(properties, descriptionJson), properties, query, descriptionJson, querySettings))
  }

  override def getDbList(connection: DatabaseConnection): util.List[String] = unsafeRun(JDBCLib.getDbList(connection) map {_.asJava})

  override def getAllTableSchema(connection: DatabaseConnection, databaseName: String): util.List[TableSchema] = unsafeRun(MemsqlImplementation.getAllTableSchema(connection, databaseName) map {_.asJava})

  override def getTableSchema(connection: DatabaseConnection, schemaName: String, tableName: String, sql: String, fetchRelations: Boolean): TableSchema = {
    // Takes the database from the connection state; throws if the state is empty or is not a
    // GenericJDBCConnection.
    val databaseName = connection.getState.get.asInstanceOf[GenericJDBCConnection].databaseName

    // Backtick-quotes the table name, e.g. orders becomes `orders`, matching the quoting in
    // providerConfig.
    val columnsParameters = Some(SchemaUtil.ColumnsParameters(databaseName, schemaName, "`" + tableName + "`", null))
    unsafeRun(JDBCLib.getTableSchema(connection, databaseName, schemaName, tableName, sql, fetchRelations, descriptionJson, columnsParameters = columnsParameters,
      maybeConfig = Some(providerConfig)))
  }

  override def createDataReader(connection: DatabaseConnection, query: Query): ConnectorDataReader =
    unsafeRun(JDBCLib.createDataReader(connection, query, providerConfig, descriptionJson))

  override def getDetails(connection: DatabaseConnection): util.Map[String, String] = unsafeRun(JDBCLib.getDetails(connection) map{_.asJava})
}
