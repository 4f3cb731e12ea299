package com.atlassian.marketplace.util

import java.util.concurrent.ConcurrentHashMap

import com.atlassian.marketplace.pointK

import scala.collection.JavaConversions.mapAsScalaConcurrentMap
import scalaz.{Kleisli, Monad}
import scalaz.Scalaz._

/**
 * A very simple performance profiling utility for gathering timing data about specific functions. It should not be
 * used in production code except in debugging situations where ordinary log-based profiling is not practical.
 *
 * To use it, put a call to the record() around any suspect function. To profile a function that returns an
 * operation defined with [[Kleisli]], use recordK() around that function.
 *
 * To disable it, remove the calls. After it is disabled, it should have no significant performance impact, but
 * if you were doing any really extensive profiling it might be worth checking whether it's negligible.
 */
object Profile {
  case class ProfileEntry(timeNs: Long, hits: Int)
  val entries = new ConcurrentHashMap[String, ProfileEntry]()

  def record[A](label: String)(f: => A): A = {
    val start = System.nanoTime()
    val ret = f
    val end = System.nanoTime()
    // Only normal completion is recorded; if f throws, no time is stored.
    storeEntry(label, end - start)
    ret
  }

  def recordK[F[+_] : Monad, C, A](label: String)(k: => Kleisli[F, C, A]): Kleisli[F, C, A] = {
    def finish(start: Long, ret: A): A = {
      val end = System.nanoTime()
      storeEntry(label, end - start)
      ret
    }
    // the timer starts and stops only when the resulting Kleisli is actually run
    pointK[F, C, Long] { System.nanoTime() } flatMap { start: Long =>
      k flatMap { ret: A =>
        pointK[F, C, A] { finish(start, ret) }
      }
    }
  }

  def printReport {
    println("\n    # %50s %9s %9s".format("Function", "ms", "ms/call"))
    entries.foreach { case (label, entry) =>
      // 2,500,000 ns over 2 hits prints 2.500 ms and 1.250 ms/call.
      val ms = entry.timeNs / 1000000.0
      println("  %3d %50s %9.3f %9.3f".format(entry.hits, label, ms, ms / entry.hits))
    }
  }

  def reset { entries.clear() }

  private def storeEntry(label: String, timeNs: Long) {
    if (!entries.contains(label)) {
      // Seeds a zero entry so the compare-and-replace below has a value to match.
      entries.putIfAbsent(label, ProfileEntry(0, 0))
    }
    var done = false
    while (!done) {
      val entry = entries.getOrElse(label, ProfileEntry(0, 0))
      val newEntry = ProfileEntry(entry.timeNs + timeNs, entry.hits + 1)
      // Replace succeeds only if the stored entry still equals the one just read, so a concurrent
      // update makes it fail and the loop retries with fresh totals.
      done = if (entries.containsKey(label)) entries.replace(label, entry, newEntry)
             else entries.putIfAbsent(label, newEntry) == null
    }
  }
}
