package com.ralvaza.jdbclib

import com.ralvaza.jdbclib.Effect.unsafeRun
import org.junit.Assert._
import org.junit.Test
import scalaz.zio.Task

class MemoizeTest {

  @Test def aValueIsKeptWithinItsTimeoutAndComputedAnewAfterIt(): Unit = {
    var computed = 0
    val compute = Task { computed += 1; computed }
    var memo = unsafeRun(Memoize.empty[Int](300).get(compute))
    // read every 100 ms: the timeout still counts from when the value was computed
    for (_ <- 1 to 8) {
      Thread.sleep(100)
      memo = unsafeRun(memo.get(compute))
      if (computed == 1) assertEquals(1, unsafeRun(memo.getValue))
    }
    assertTrue(computed > 1)
    assertEquals(computed, unsafeRun(memo.getValue))
  }
}
