/*
 * Turns a connector property map into a MySQL JDBC URL and lists the tables of a database as
 * column-less schemas. makeConnectionString appends the host, an optional database path, then SSL
 * flags, and lets ConnectionParameters.extendConnectionString add any further description-defined
 * parameters. getAllTableSchema reads table metadata through the library's SQL connection and maps
 * each entry to a schema.
 */
package com.ralvaza.connectors

import java.net.URLEncoder
import java.util

import com.ralvaza.jdbclib.ConnectionParameters
import com.ralvaza.jdbclib.{JDBCLayer, JDBCLib}
import scalaz.zio.Task

object MemsqlImplementation {

  // builds the JDBC connection string from the connection properties
  def makeConnectionString(properties: util.Map[String, String], descriptionJson: com.ralvaza.jdbclib.ConnectorDescriptionJson): String = {
    val server = properties.getOrDefault("Server", "")
    val db= properties.getOrDefault("Database", "")
    // Names containing & are URL-encoded so they cannot split the query string, e.g. a&b becomes
    // /a%26b; other names are appended raw.
    val database = if(db.contains("&")) "/" + URLEncoder.encode(db,"UTF-8") else "/" + db

    var connectionString = "jdbc:mysql://" + server
    connectionString = if(properties.getOrDefault("Database", "") == "") connectionString + "?"
    else connectionString + database + "?"
    connectionString = if(properties.getOrDefault("SslSupport", "") == "true"){
      connectionString = connectionString + "&useSSL=true&requireSSL=true"
      // An unset property leaves exactly "file:", which the checks below treat as "not provided".
      val trustCertificateUrl = "file:" + properties.getOrDefault("trustCertificateUrl", "")
      val trustCertificatePassword = properties.getOrDefault("trustCertificatePassword", "")
      // The trust store password is added only when a trust store URL was given.
      connectionString = if(trustCertificateUrl == "file:") connectionString + "&verifyServerCertificate=true"
      else connectionString + "&verifyServerCertificate=true" + "&trustCertificateKeyStoreUrl=" + trustCertificateUrl + "&trustCertificateKeyStorePassword=" +
        trustCertificatePassword
      val keyStoreUrl = "file:" + properties.getOrDefault("clientCertificateKeyStoreUrl", "")
      val keyStorePassword = properties.getOrDefault("clientCertificateKeyStorePassword", "")
      // The client key store and its password are added only when a key store URL was given.
      if(keyStoreUrl != "file:") connectionString = connectionString + "&clientCertificateKeyStoreUrl=" + keyStoreUrl +
        "&clientCertificateKeyStorePassword=" + keyStorePassword
      connectionString
    } else
      // Without SslSupport set to true, SSL and certificate checks are turned off explicitly.
      connectionString + "&useSSL=false&requireSSL=false&verifyServerCertificate=false"

    // Parameters are joined with & unless the description names another delimiter.
    ConnectionParameters.extendConnectionString(
      connectionString,
      properties,
      descriptionJson.connectionStringParameters,
      descriptionJson.connectionParametersDelimiter.getOrElse("&")).result
  }

  def getAllTableSchema(connection: DatabaseConnection, databaseName: String): Task[Seq[TableSchema]] = for {
    tableInfos <- JDBCLayer.getTables(JDBCLib.getSqlConnection(connection), databaseName)
    // The schema name is filled with the database name, and results are sorted by table name.
    tableSchemas =
      tableInfos.map(tableInfo =>
        JDBCLib.getTableSchemaWithoutColumns(
          databaseName = tableInfo.databaseName,
          schemaName = tableInfo.databaseName,
          tableName = tableInfo.tableName,
          tableType = tableInfo.tableType
        )).sortBy(_.getTableName)
  } yield tableSchemas
}
