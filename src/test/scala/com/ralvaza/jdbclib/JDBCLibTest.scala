package com.ralvaza.jdbclib

import com.ralvaza.connectors.StandIn._
import com.ralvaza.jdbclib.Effect.unsafeRun
import org.junit.Assert._
import org.junit.Test

/** The library's calls that other connectors make, on the tables that StandIn makes. */
class JDBCLibTest {
  tables

  @Test def findsATablesColumnsThroughThePossibleColumnsParameters(): Unit = withConnection() { connection =>
    val parameters = SchemaUtil.getPossibleColumnsParameters("no_such_database", "", "people")
    val columns = unsafeRun(JDBCLayer.getColumnsSchemaByTableMeta(JDBCLib.getSqlConnection(connection), parameters))
    assertEquals(Seq("id", "name", "balance", "joined"), columns.map(_.getName))
  }

  @Test def listsTheTablesOfADatabase(): Unit = withConnection() { connection =>
    val tables = unsafeRun(JDBCLib.getAllTableSchema(connection, database)).map(_.getTableName)
    assertTrue(Seq("people", "people_view", "pets").forall(tables.contains))
    assertEquals(tables.sorted, tables)
  }
}
