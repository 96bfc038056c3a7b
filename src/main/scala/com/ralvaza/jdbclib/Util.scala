/*
 * Runs ZIO effects one after another in list order: sequence discards the results, and sequence_
 * collects them into a list.
 */
package com.ralvaza.jdbclib

import scalaz.zio.{Task, ZIO}

object Util {
  def sequence(l:List[Task[Unit]]): Task[Unit] = {
    // Folding from Task(()) means an empty list succeeds with unit, and a failure stops every
    // later effect.
    l.foldLeft(Task(()))((ioo, other) => ioo.flatMap(oo => other))
  }

  def sequence_ [R, E, A] (effects: List[ZIO[R, E, A]]): ZIO[R, E, List[A]] =
    effects match {
      case Nil     => ZIO.succeed(Nil)
      case m :: ms => m.flatMap(x => sequence_(ms).map(xs => x :: xs))
    }

}
