/*
 * Checks that prepareQuery adds a WHERE condition and a LIMIT to a parsed SELECT, keeping an
 * aliased function column. A UNION is wrapped as a subquery aliased someTable before it is
 * filtered.
 */
package com.ralvaza.jdbclib.sqlparser

import net.sf.jsqlparser.parser.CCJSqlParserUtil
import org.junit.Assert._
import org.junit.Test

class SqlSelectQueryPreparatorTest {

  @Test def filtersASelectWithAnAliasedFunctionAndASetOperation(): Unit = {
    def prepare(sql: String) = SqlSelectQueryPreparator.prepareQuery(CCJSqlParserUtil.parse(sql), Some("id > 1"), Some(5L))
    assertEquals("SELECT id, upper(name) AS shout FROM people WHERE id > 1 LIMIT 5", prepare("select id, upper(name) as shout from people"))
    assertEquals("SELECT * FROM (SELECT id FROM people UNION SELECT owner_id FROM pets) AS someTable WHERE id > 1",
      prepare("select id from people union select owner_id from pets"))
  }
}
