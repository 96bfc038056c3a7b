/*
 * Implicit conversions between Scala Option and Java Optional; None and Some(null) both become an
 * empty Optional.
 */
package com.ralvaza.jdbclib

import java.util.Optional

object Converters {

  implicit def toOptional[T]( opt: Option[T]): Optional[T] = {
    Optional.ofNullable(opt.getOrElse(null).asInstanceOf[T])
  }

  implicit def toOption[T](opt: Optional[T]): Option[T] = {
    if(opt.isPresent) Some(opt.get()) else None
  }

}
