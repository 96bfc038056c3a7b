// Stand-in for the host's connector API (its JVM container and connector API can't be had here):
// only the members that this project calls, written from its callers.
package com.ralvaza.connectors

import java.nio.ByteBuffer
import java.util
import java.util.Optional

trait Connector {
  def openConnection(properties: util.Map[String, String]): DatabaseConnection
  def closeConnection(connection: DatabaseConnection): Unit
  def getNumberOfRows(properties: util.Map[String, String], query: Query): Long
  def getDbList(connection: DatabaseConnection): util.List[String]
  def getAllTableSchema(connection: DatabaseConnection, databaseName: String): util.List[TableSchema]
  def getTableSchema(connection: DatabaseConnection, schemaName: String, tableName: String, sql: String,
                     fetchRelations: Boolean): TableSchema
  def createDataReader(connection: DatabaseConnection, query: Query): ConnectorDataReader
  def getDetails(connection: DatabaseConnection): util.Map[String, String]
}

class DatabaseConnection(state: AnyRef) {
  def getState: Optional[AnyRef] = Optional.ofNullable(state)
}

trait ConnectorDataReader {
  def next(): Boolean
  def getValues(): Array[Object]
}

class Query(schema: String, table: String, columns: util.List[ColumnSchema], whereColumn: Optional[WhereColumn],
            numberOfRows: Optional[Integer], sqlExpression: Optional[String]) {
  def getSchema(): String = schema
  def getTable(): String = table
  def getColumns(): util.List[ColumnSchema] = columns
  def getWhereColumn(): Optional[WhereColumn] = whereColumn
  def getNumberOfRows(): Optional[Integer] = numberOfRows
  def getSqlExpression(): Optional[String] = sqlExpression
}

class WhereColumn(columnName: String, operator: ComparisonOperator, expectedValueString: Optional[String],
                  expectedValueLong: Optional[java.lang.Long], expectedValueDecimal: Optional[ByteBuffer],
                  expectedValueTimeStamp: Optional[java.lang.Long]) {
  def getColumnName(): String = columnName
  def getOperator(): ComparisonOperator = operator
  def getExpectedValueString(): Optional[String] = expectedValueString
  def getExpectedValueLong(): Optional[java.lang.Long] = expectedValueLong
  def getExpectedValueDecimal(): Optional[ByteBuffer] = expectedValueDecimal
  def getExpectedValueTimeStamp(): Optional[java.lang.Long] = expectedValueTimeStamp
}

sealed trait ComparisonOperator
object ComparisonOperator {
  case object EqualTo extends ComparisonOperator
  case object GreaterThan extends ComparisonOperator
  case object GreaterThanOrEqualTo extends ComparisonOperator
  case object LessThan extends ComparisonOperator
  case object LessThanOrEqualTo extends ComparisonOperator
  case object NotEqualTo extends ComparisonOperator
  case object NotAnOperator extends ComparisonOperator
}

sealed trait SqlDbType
object SqlDbType {
  case object NText extends SqlDbType
  case object NVarChar extends SqlDbType
  case object Bit extends SqlDbType
  case object Int extends SqlDbType
  case object BigInt extends SqlDbType
  case object Decimal extends SqlDbType
  case object Real extends SqlDbType
  case object SmallInt extends SqlDbType
  case object Float extends SqlDbType
  case object Date extends SqlDbType
  case object Timestamp extends SqlDbType
  case object Text extends SqlDbType
  case object Empty extends SqlDbType
}

sealed trait TableType
object TableType {
  case object Table extends TableType
  case object View extends TableType
}

case class ColumnSchema(name: String, ordinal: Int, sqlDbtype: SqlDbType, size: Optional[Integer],
                        precision: Optional[Integer], scale: Optional[Integer]) {
  def getName(): String = name
  def getSqlDbtype(): SqlDbType = sqlDbtype
}

case class TableSchema(databaseName: String, schemaName: String, tableName: String, tableType: TableType,
                       columns: util.List[ColumnSchema], keyColumns: Optional[util.List[ColumnSchema]],
                       relations: Optional[util.List[TableRelation]]) {
  def getTableName(): String = tableName
}

case class TableRelation(name: String, parentSchema: String, parentTable: String, parentColumns: util.List[String],
                         childSchema: Optional[String], childTable: String, childColumns: util.List[String])

package exceptions {
  class ConnectionFailed(message: String) extends Exception(message)
  class InvalidSQL(message: String) extends Exception(message)
}
