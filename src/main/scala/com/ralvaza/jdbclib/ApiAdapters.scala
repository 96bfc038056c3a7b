/*
 * Maps a table-type string to TableType by substring; TABLE is checked before VIEW, and anything
 * else becomes View.
 */
package com.ralvaza.jdbclib

import com.ralvaza.connectors.TableType

object ApiAdapters {

  def tableTypeStr2Obj(tableType: String): TableType = {
    if(tableType.contains("TABLE")) {
      TableType.Table
    } else if(tableType.contains("VIEW")) {
      TableType.View
    } else {
      TableType.View
    }
  }

}
