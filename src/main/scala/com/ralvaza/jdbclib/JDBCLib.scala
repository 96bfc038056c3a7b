/*
 * Opens JDBC connections and reads data and schema through JDBCLayer, with each step wrapped in a
 * ZIO Task. openConnection builds a connection string and a property map from the caller's
 * properties and the connector description, and logs where each parameter came from. It returns a
 * DatabaseConnection whose state holds a GenericJDBCConnection, and the other methods cast that
 * state back to reach the java.sql.Connection. getNumberOfRows opens and closes its own
 * connection. The other connection-taking methods expect one opened by openConnection and released
 * with closeConnection.
 */
package com.ralvaza.jdbclib

import java.sql.{Connection, DriverManager}
import java.util
import java.util.Optional

import com.ralvaza.connectors._
import com.ralvaza.jdbclib.ConnectionParameters.{ExtendedConnectionString, extendConnectionString, extractConnectionParameters, obfuscateConnectionString}
import com.ralvaza.jdbclib.SchemaUtil.ColumnsParameters
import scalaz.zio.Task
import scalaz.zio.UIO
import com.ralvaza.jdbclib.Configuration._
import com.ralvaza.jdbclib.LoggingUtils._

import scala.language.implicitConversions
import scala.util.{Failure, Success, Try}
import scala.collection.JavaConversions._

object JDBCLib {

  /**
   * Extends the connection string, extracts the extra properties and reads the default database
   * name as soon as this method is called, not when the Task runs. Only the logging,
   * DriverManager.getConnection and the driver lookup are deferred into the returned Task.
   */
  def openConnection(
    connectionString: String,
    properties: util.Map[String, String],
    descriptionJson: ConnectorDescriptionJson
  ): Task[DatabaseConnection] = {
    // The default database name of this thread is cleared before the connection string is
    // extended, and read back once the parameters are extracted, so the value passed to the
    // GenericJDBCConnection is the one that this call's parameters give.
    ConnectionParameters.ralvazaDefaultDatabaseName = ""
    val extendedConnectionString =
      extendConnectionString(
        connectionString,
        properties,
        descriptionJson.connectionStringParameters,
        descriptionJson.connectionParametersDelimiter.getOrElse(";")
      )
    // Each key is looked up as "userName" and then "UserName" (or "password" and then "Password"),
    // and falls back to an empty string when neither is present.
    val mandatoryProperties = Map(
      "user" -> properties.getOrDefault("userName", properties.getOrDefault("UserName", "")),
      "password" -> properties.getOrDefault("password", properties.getOrDefault("Password", ""))
    )
    // expected format "prop1=val1;prop2=val2;..."
    val additionalProperties = extractConnectionParameters(
      properties.getOrDefault("AdditionalProperties", ""),
      descriptionJson.connectionParametersDelimiter.getOrElse(";")
    )
    val ralvazaDefaultDatabase = ConnectionParameters.ralvazaDefaultDatabaseName
    // On a clashing key the right-hand map wins, so if AdditionalProperties contains "user=a" and
    // properties has userName "b", the driver receives user "b".
    val uiConnectionProperties = additionalProperties ++ mandatoryProperties
    // The description's properties form the base and UI values replace matching keys. If the
    // description has no properties, only the UI map is used.
    val connectionProperties = descriptionJson.connectionProperties
      .map(x => x ++ uiConnectionProperties)
      .getOrElse {
        uiConnectionProperties
      }
    val databaseName = properties.getOrDefault("Database", "")
    val schemaName = properties.getOrDefault("SchemaName", "")
    // The connection info is logged before the connection is attempted. The driver is looked up a
    // second time by URL so its class name can be stored with the connection.
    logConnectionInfo(
      extendedConnectionString,
      connectionProperties,
      additionalProperties,
      descriptionJson.connectionParametersDelimiter.getOrElse(";")
    ) *>
      Task(
        DriverManager
          .getConnection(extendedConnectionString.result, ConnectionProperties.mapToProperties(connectionProperties))
      ).map(
        sqlConnection =>
          new DatabaseConnection(
            GenericJDBCConnection(
              sqlConnection,
              extendedConnectionString.result,
              ".",
              DriverManager.getDriver(extendedConnectionString.result).getClass.getName,
              databaseName = databaseName,
              ralvazaDefaultDatabase = ralvazaDefaultDatabase,
              schemaName = schemaName
            )
          )
      )
  }

  def logConnectionInfo(
    extendedConnectionString: ExtendedConnectionString,
    connectionProperties: Map[String, String],
    additionalProperties: Map[String, String],
    delimiter: String
  ): UIO[Unit] =
    Logging.info(
      s"Connection parameters from the connection string: " +
        s"${logsafePropertiesMap(extendedConnectionString.baseConnectionParameters)}"
    ) *>
      Logging.info(
        s"Connection parameters from the UI (additional parameters section): " +
          s"${logsafePropertiesMap(extendedConnectionString.uiConnectionParameters)}" +
          s"Connection properties from the UI (additional properties section):" +
          s"${logsafePropertiesMap(additionalProperties)}"
      ) *>
      Logging.info(
        s"Connection parameters from the description.json: " +
          s"${logsafePropertiesMap(extendedConnectionString.descriptionConnectionParameters)}"
      ) *>
      Logging.info(
        s"Connection properties map (without username and password): " +
          s"${logsafePropertiesMap(connectionProperties)}"
      ) *>
      Logging.info(
        "Connection string: " +
          s"${obfuscateConnectionString(extendedConnectionString.result, delimiter)}"
      )

  /**
   * The cast and the close both run inside the Task. A state that is missing or of another type
   * therefore fails the Task instead of throwing at call time.
   */
  def closeConnection(connection: DatabaseConnection): Task[Unit] = {
    Logging.info("Close connection request.") *> Task {
      getSqlConnection(connection).close()
    }
  }

  def getNumberOfRows(
    connectionString: String,
    properties: util.Map[String, String],
    query: Query,
    descriptionJson: ConnectorDescriptionJson,
    querySettings: QuerySettings = QuerySettings()
  ): Task[Long] = {
    // bracket runs the release step whether the row count succeeds or fails. A failing close is
    // only logged, so it never replaces the count or the original error.
    Logging.info(s"Get number of rows request. ${getQueryDescription(query)}") *>
      openConnection(connectionString, properties, descriptionJson)
        .bracket(
          connection =>
            closeConnection(connection).catchAll(
              ex => Logging.info(s"Can't close a connection. Details: ${ex.getMessage}")
            )
        )(
          connection =>
            JDBCLayer.getNumberOfRows(getSqlConnection(connection), query, descriptionJson, querySettings)
        )
  }

  /**
    * Creates an instance of ConnectorDataReader. Query object will be transformed to SQL query.
    *
    * @param connection database connection
    * @param query description of requested data schema
    * @param providerSpecificConfig Ralvaza-specific connection config
    * @param descriptionJson connector description
    * @return DataReader
    */
  def createDataReader(
    connection: DatabaseConnection,
    query: Query,
    providerSpecificConfig: Configuration.ProviderSpecificConfig,
    descriptionJson: ConnectorDescriptionJson
  ): Task[ConnectorDataReader] = {
    // Same as createDataReaderTransformSql with no SQL transform.
    createDataReaderTransformSql(connection, query, providerSpecificConfig, None, descriptionJson)
  }

  def createDataReaderTransformSql(
    connection: DatabaseConnection,
    query: Query,
    providerSpecificConfig: Configuration.ProviderSpecificConfig,
    sqlTransformOpt: Option[String => String] = None,
    descriptionJson: ConnectorDescriptionJson
  ): Task[ConnectorDataReader] = {
    // This cast runs eagerly, so a connection without a GenericJDBCConnection state throws here
    // rather than failing the Task.
    val databaseName = getGenericJDBCConnection(connection).databaseName
    val generatedQuery =
      // For a query given as raw SQL, the SQL is first described through JDBCLayer.getTableMeta.
      // The column count from the first element of its result is passed to the builder. Otherwise
      // the SQL is built directly from the query.
      if (query.getSqlExpression.isPresent) {
        JDBCLayer
          .getTableMeta(
            getSqlConnection(connection),
            query.getSqlExpression.get(),
            Option(providerSpecificConfig),
            descriptionJson
          )
          .map(
            x =>
              SQLQueryBuilder.build(
                query,
                databaseName,
                providerSpecificConfig.querySettings,
                columnNumberFromQuery = x._1.getColumnCount
            )
          )

      } else Task.succeed(SQLQueryBuilder.build(query, databaseName, providerSpecificConfig.querySettings))
    // The optional transform receives the full built SQL, and the transformed text is what gets
    // logged and executed. DataReaderUTC is chosen when any requested column is a Timestamp or
    // Date.
    generatedQuery.flatMap { builtSql =>
      val sql = sqlTransformOpt match {
        case None => builtSql
        case Some(transform) => transform(builtSql)
      }
      //log general info
      Logging.info(
        s"ConnectionObjectProperties: ${prettyPrint(descriptionJson.connectionSetFunctions)}"
      ) *>
        Logging.info(
          s"StatementObjectProperties: ${prettyPrint(descriptionJson.statementSetFunctions)}"
        ) *>
        Logging.info(s"Generated query: $sql") *> Task[ConnectorDataReader](
        if (hasDateColumns(query))
          new JDBCLayer.DataReaderUTC(connection, sql, descriptionJson)
        else
          new JDBCLayer.DataReader(connection, sql, descriptionJson)
      )
    }
  }

  def getDbList(connection: DatabaseConnection): Task[Seq[String]] = {
    // The connection is fetched inside map, so a bad connection state becomes a Task failure. The
    // list is logged comma-joined and returned unchanged.
    Logging.info("Get available databases list request.")
      .map(_ => getSqlConnection(connection))
      .flatMap(JDBCLayer.getDbList) >>= (
        dbs => Logging.info(s"Database list: ${dbs.mkString(", ")}").map(_ => dbs)
    )
  }

  def getAllTableSchema(
    connection: DatabaseConnection,
    databaseName: String
  ): Task[Seq[TableSchema]] = {
    // The schema name comes from the state stored at open time (the "SchemaName" property), not
    // from an argument. This cast runs eagerly outside the Task.
    val schemaName = connection.getState.get.asInstanceOf[GenericJDBCConnection].schemaName
    // Each table becomes a TableSchema with no columns, and the result is sorted by table name.
    JDBCLayer
      .getTables(getSqlConnection(connection), databaseName, schemaName)
      .map(
        tableInfos =>
          tableInfos
            .map(
              tableInfo =>
                getTableSchemaWithoutColumns(
                  tableInfo.databaseName,
                  tableInfo.schemaName,
                  tableInfo.tableName,
                  tableInfo.tableType
              )
            )
            .sortBy(tableSchema => tableSchema.getTableName)
      )
  }

  /**
    * Retrieve the schema of a table
    *
    * @param connection connection to database
    * @param databaseName database name
    * @param schemaName schema name
    * @param tableName table name
    * @param sql sql
    * @return table schema
    */
  def getTableSchema(
    connection: DatabaseConnection,
    databaseName: String,
    schemaName: String,
    tableName: String,
    sql: String,
    importRelations: Boolean,
    descriptionJson: ConnectorDescriptionJson,
    columnsParameters: Option[SchemaUtil.ColumnsParameters] = None,
    maybeConfig: Option[Configuration.ProviderSpecificConfig] = None
  ): Task[TableSchema] = {
    // Always uses TableType.Table whatever the source. An empty relation list becomes
    // Optional.empty rather than an empty list.
    def buildSchema(
      columns: Seq[ColumnSchema],
      relations: Seq[TableRelation]
    ): TableSchema =
      new TableSchema(
        databaseName,
        schemaName,
        tableName,
        TableType.Table,
        columns,
        Optional.empty[util.List[ColumnSchema]],
        if (relations.isEmpty) Optional.empty[util.List[TableRelation]]()
        else Optional.of(seqAsJavaList(relations))
      )

    Logging.info(s"Get table schema request. ${getQueryDescription(schemaName, tableName, sql)}") *> {
      // A non-null, non-empty sql takes priority over the table name. On this path no relations
      // are read, even when importRelations is true.
      if (sql != null && !sql.isEmpty) {
        JDBCLayer
          .getColumnsSchemaBySql(getSqlConnection(connection), sql, maybeConfig, descriptionJson)
          .map(columns => buildSchema(columns, Nil))
      } else {
        for {
          columns <- JDBCLayer.getColumnsSchemaByTableMeta(
            getSqlConnection(connection),
            columnsParameters.getOrElse(
              ColumnsParameters(databaseName, schemaName, tableName, null)
            ),
            maybeConfig
          )
          // Relations are fetched only when requested. Otherwise an empty Seq is used, which
          // buildSchema turns into Optional.empty.
          relations <- if (importRelations) {
            JDBCLayer.safeGetRelations(getSqlConnection(connection), schemaName, tableName)
          } else {
            Task.succeed(Nil)
          }
        } yield buildSchema(columns, relations)
      }
    }
  }

  /**
   * Used for table listings. Columns are an empty list, and both optional parts are empty.
   */
  def getTableSchemaWithoutColumns(databaseName: String, schemaName: String, tableName: String, tableType: TableType): TableSchema = {
    new TableSchema(
      databaseName,
      schemaName, tableName, tableType,
      Nil,
      Optional.empty[util.List[ColumnSchema]],
      Optional.empty[util.List[TableRelation]])

  }

  /**
    * Get connector specific details from DatabaseConnection instance
    * @param connection database connection
    * @return Connector specific details
    */
  def getDetails(connection: DatabaseConnection): Task[Map[String, String]] = {
    // Any exception while reading the state, such as an empty state or a different state type,
    // yields an empty map instead of a failed Task.
    Try {
      getGenericJDBCConnection(connection)
    } match {
      case Success(genericJDBCConnection) =>
        Task.succeed(
          Map(
            "selectedClassName" -> genericJDBCConnection.driverClassName
          )
        )
      case Failure(_) => Task(Map())
    }
  }

  def hasDateColumns(query: Query): Boolean = {
    // True when at least one column is Timestamp or Date. For example, columns [Int, Date] give
    // true and [Int, Varchar] give false.
    val columnsType = query.getColumns.toList.map(x => x.getSqlDbtype)
    columnsType.contains(SqlDbType.Timestamp) || columnsType.contains(SqlDbType.Date)
  }

  def getGenericJDBCConnection(connection: DatabaseConnection): GenericJDBCConnection =
    // Throws if the state is empty or holds another type. Callers that evaluate it inside a Task
    // turn that into a Task failure.
    connection.getState.get.asInstanceOf[GenericJDBCConnection]

  def getSqlConnection(connection: DatabaseConnection): Connection =
    getGenericJDBCConnection(connection).sqlConnection

  /**
   * Wraps each value in double quotes and joins them with commas, so Seq("a", "b") gives ["a","b"]
   * and an empty Seq gives [].
   */
  def toJsonArray(values: Seq[String]): String = {
    "[" + values.map(x => s""""$x"""").mkString(",") + "]"
  }

  //implicit conversion from Java Optional to Scala Option
  implicit def toOption[T](opt: Optional[T]): Option[T] =
    // A present Optional becomes Some of its value, and an empty one becomes None.
    if (opt.isPresent) Some(opt.get()) else None
}
