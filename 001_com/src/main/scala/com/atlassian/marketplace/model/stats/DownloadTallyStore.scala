package com.atlassian.marketplace.model.stats

import org.joda.time.DateTime
import com.atlassian.marketplace.model._
import scalaz.Kleisli
import scalaz.effect.IO

/**
 * Every operation needs a context C and runs only when its Kleisli is run.
 */
trait DownloadTallyStore[C] {
  /**
   * Returns the total number of downloads for this plugin.
   */
  def numberOfDownloads[P: PluginIdentifier](p: P): Kleisli[IO, C, Int]

  /**
   * Returns the total number of downloads for this plugin version.
   */
  def numberOfDownloadsForVersion[P: PluginIdentifier](ppv: (P, PluginVersion)): Kleisli[IO, C, Int]

  /**
   * Returns download statistics for this plugin during the time range.
   */
  def findDownloadTally[P: PluginIdentifier](p: P, start: DateTime, end: DateTime, versions: Option[Int]): Kleisli[IO, C, DownloadTally]

  def updatePlugin[P: PluginIdentifier](p: P): Kleisli[IO, C, Unit]

  def deletePlugin[P: PluginIdentifier](p: P): Kleisli[IO, C, Unit]
}

object DownloadTallyStore {
  /**
   * Summons the implicit instance for C; it does not compile without one.
   */
  def apply[C: DownloadTallyStore]: DownloadTallyStore[C] = implicitly[DownloadTallyStore[C]]
}
