/*
 * Runs ZIO tasks synchronously on one shared runtime, rethrowing failures as exceptions.
 */
package com.ralvaza.jdbclib

import scalaz.zio._

object Effect {
  val runtime = new DefaultRuntime {}

  def unsafeRun[A](zio: Task[A]): A = {
    runtime.unsafeRunSync(zio).getOrElse(c => throw c.squash)
  }
}
