// Stand-in for the host's part, and no more: it loads Memsql through the Connector API as the host
// does and prints what each call gives. Arguments: the host's connection properties as key=value
// (Server, Database, UserName, Password, ...), with Table=... or Sql=... to show and Rows=... to read.
// Run it from the repository root, where description.json is.
package com.ralvaza.connectors

import java.util
import java.util.Optional

import scala.collection.JavaConverters._

object HostExample {
  def main(args: Array[String]): Unit = {
    val arguments = args.map(_.split("=", 2)).collect { case Array(key, value) => key -> value }.toMap
    val properties: util.Map[String, String] = new util.HashMap((arguments -- Seq("Table", "Sql", "Rows")).asJava)
    val database = properties.getOrDefault("Database", "")
    val table = arguments.getOrElse("Table", "")
    val sql = Optional.ofNullable(arguments.get("Sql").orNull)
    val rows = Optional.ofNullable(arguments.get("Rows").map(Integer.valueOf).orNull)

    val connector: Connector = new Memsql
    val connection = connector.openConnection(properties)
    try {
      println("Databases: " + connector.getDbList(connection))
      println("Tables: " + connector.getAllTableSchema(connection, database).asScala.map(_.getTableName).mkString(", "))
      val schema = connector.getTableSchema(connection, database, table, sql.orElse(null), true)
      println("Schema: " + schema)
      val query = new Query(database, table, schema.columns, Optional.empty(), rows, sql)
      val reader = connector.createDataReader(connection, query)
      while (reader.next()) println("Row: " + reader.getValues().mkString(" | "))
      println("Count: " + connector.getNumberOfRows(properties, query))
      println("Details: " + connector.getDetails(connection))
    } finally connector.closeConnection(connection)
  }
}
