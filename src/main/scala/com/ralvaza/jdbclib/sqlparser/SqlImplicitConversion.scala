/*
 * Implicit downcasts between JSqlParser node types, so callers can use subtype methods on a parsed
 * statement without explicit casts.
 */
package com.ralvaza.jdbclib.sqlparser

import net.sf.jsqlparser.expression.{BinaryExpression, Expression}
import net.sf.jsqlparser.schema.Column
import net.sf.jsqlparser.statement.Statement
import net.sf.jsqlparser.statement.select.{PlainSelect, Select, SelectBody, SelectExpressionItem, SelectItem}

import scala.language.implicitConversions

object SqlImplicitConversion {
  /**
   * Each conversion is an unchecked asInstanceOf, so a node of another type throws
   * ClassCastException at use.
   */
  implicit def statement2Select(statement: Statement): Select = statement.asInstanceOf[Select]
  implicit def selectBodyToPlainSelect(selectBody: SelectBody): PlainSelect = selectBody.asInstanceOf[PlainSelect]
  implicit def whereExpressionToBinaryExpression(expression: Expression): BinaryExpression = expression.asInstanceOf[BinaryExpression]
  /**
   * Accepts any Expression, so the left side of a parsed condition can be read as a Column.
   */
  implicit def binaryExpressionToColumn(binaryExpression: Expression): Column = binaryExpression.asInstanceOf[Column]
  implicit def selectItemToSelectExpressionItem(selectItem: SelectItem): SelectExpressionItem = selectItem.asInstanceOf[SelectExpressionItem]
}
