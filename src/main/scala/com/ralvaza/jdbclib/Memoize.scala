package com.ralvaza.jdbclib

import com.ralvaza.jdbclib.Memoize.{MemoState, currentMillis}
import scalaz.zio.Task

// Purely functional lazy immutable cache with timeout. timeout = 0 disables cache
case class Memoize[A](private val state: MemoState[A], timeout: Long) {

  /**
   * Returns a new Memoize and leaves this one unchanged; keep the result and read it with
   * getValue.
   */
  def get(a: => Task[A]): Task[Memoize[A]] = {
    state match {
      case Memoize.Empty() =>
        execAndCache(a)
      case Memoize.Saved(value, timestamp) =>
        currentMillis >>= { ms =>
          if (ms > timestamp + timeout)
            execAndCache(a)
          else
            // A hit keeps the entry's stamp, so the timeout counts from when the value was computed.
            Task.succeed(this)
        }
    }
  }

  private def execAndCache(a: => Task[A]): Task[Memoize[A]] = {
    for {
      value <- a
      ms <- currentMillis
    } yield Memoize(Memoize.Saved[A](value, ms), timeout)
  }

  def getValue: Task[A] = {
    state match {
      case Memoize.Empty() => Task.fail(new Exception("Calling exec on an empty Memo"))
      case Memoize.Saved(v, _) => Task.succeed(v)
    }
  }
}

object Memoize {
  sealed trait MemoState[+A]
  case class Empty() extends MemoState[Nothing]
  case class Saved[A](value: A, timestamp: Long) extends MemoState[A]

  // Initialize an empty cache
  def empty[A](timeout: Long): Memoize[A] = Memoize(Empty(), timeout)
  def currentMillis = Task(System.currentTimeMillis)

}
