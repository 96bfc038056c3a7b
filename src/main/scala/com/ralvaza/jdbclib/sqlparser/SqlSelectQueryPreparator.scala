/*
 * Edits a parsed SELECT statement in place and returns its text. An optional WHERE condition is
 * ANDed into the body. If the condition names a select alias, it is rewritten to that alias's
 * expression. An optional row limit is applied to plain selects, and set operations get no limit.
 */
package com.ralvaza.jdbclib.sqlparser

import com.ralvaza.jdbclib.SQLQueryBuilder.wrappedAlias
import com.ralvaza.jdbclib.sqlparser.SqlImplicitConversion._
import net.sf.jsqlparser.expression.operators.conditional.AndExpression
import net.sf.jsqlparser.parser.CCJSqlParserUtil
import net.sf.jsqlparser.statement.Statement
import net.sf.jsqlparser.statement.select.{Limit, SelectExpressionItem, SetOperationList}

import scala.collection.JavaConversions._

object SqlSelectQueryPreparator {

  def prepareQuery(statement: Statement, maybeWhere: Option[String], maybeLimit: Option[Long]): String = {
    val selectBody = statement.getSelectBody
    maybeWhere match{
      // An empty condition string is ignored, just like None.
      case Some(where: String) if !where.isEmpty=>
        // A set operation such as UNION is filtered as a derived table, over the rows that it gives.
        if (selectBody.isInstanceOf[SetOperationList])
          statement.setSelectBody(CCJSqlParserUtil.parse(s"select * from ($selectBody) AS $wrappedAlias").getSelectBody)
        val filteredBody = statement.getSelectBody
        val whereExpression = CCJSqlParserUtil.parseCondExpression(where)
        // The condition's left side must be a column: for "total > 5" this gives "total".
        val whereColumnName = whereExpression.getLeftExpression.getColumnName
        val selectItems = filteredBody.getSelectItems
        // Maps each alias to its expression text, so "SUM(x) AS total" maps total to SUM(x).
        val aliases = selectItems.collect {
          case selectItem: SelectExpressionItem if selectItem.getAlias != null =>
            val alias = selectItem.getAlias
            val fullColumnName = selectItem.getExpression.toString
            alias.getName -> fullColumnName
        }.toMap

        // Standard SQL cannot use a select alias in WHERE, so the alias is replaced by its
        // expression.
        val maybeFullColumnName = aliases.get(whereColumnName)
        maybeFullColumnName.foreach(fullColumnName =>
          whereExpression.getLeftExpression.setColumnName(fullColumnName)
        )
        if (filteredBody.getWhere == null) {
          filteredBody.setWhere(whereExpression)
        } else {
          filteredBody.setWhere(
            new AndExpression(
              filteredBody.getWhere,
              whereExpression
            )
          )
        }
      case _ =>
    }
    // This is the body captured before any wrapping, so a wrapped set operation still matches the
    // first case and gets no limit.
    selectBody match{
      case value: SetOperationList =>
      case plainSelect => maybeLimit match {
        // A negative limit is ignored.
        case Some(limit: Long) if limit >= 0 =>
          Option(plainSelect.getLimit) match {
            case Some(existingLimit: Limit) =>
              // An existing limit is only lowered, never raised: with 100 and a request of 10 the
              // result is 10, and with 5 and 10 it stays 5.
              if (existingLimit.getRowCount > limit)
                existingLimit.setRowCount(limit)
            case _ =>
              val limitStatement = new Limit
              limitStatement.setRowCount(limit)
              plainSelect.setLimit(limitStatement)

          }
        case _ =>
      }
    }
    // The statement is changed in place, so this text includes the edits and any WITH clause.
    statement.toString
  }
}
