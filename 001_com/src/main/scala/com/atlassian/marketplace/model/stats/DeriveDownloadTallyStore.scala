/*
 * Adapts a DownloadTallyStore over context A into one over context B, given a function from B to
 * A. Each operation returns a Kleisli that, when run with a B, converts it with derive and runs
 * the matching operation of the wrapped store; nothing happens until it is run.
 */
package com.atlassian.marketplace.model.stats

import org.joda.time.DateTime
import com.atlassian.marketplace.model._
import scalaz._
import scalaz.effect.IO

/**
 * Adapts a DownloadTallyStore to a different context type.
 */
trait DeriveDownloadTallyStore[B, A] extends DownloadTallyStore[B] {
  def A: DownloadTallyStore[A]
  def derive: B => A

  def numberOfDownloads[P: PluginIdentifier](p: P): Kleisli[IO, B, Int] =
    Kleisli[IO, B, Int](b => A.numberOfDownloads(p).run(derive(b)))

  def numberOfDownloadsForVersion[P: PluginIdentifier](ppv: (P, PluginVersion)): Kleisli[IO, B, Int] =
    Kleisli[IO, B, Int](b => A.numberOfDownloadsForVersion(ppv).run(derive(b)))

  def findDownloadTally[P: PluginIdentifier](p: P, sd: DateTime, ed: DateTime, n: Option[Int]): Kleisli[IO, B, DownloadTally] =
    Kleisli[IO, B, DownloadTally](b => A.findDownloadTally(p, sd, ed, n).run(derive(b)))

  def updatePlugin[P: PluginIdentifier](p: P): Kleisli[IO, B, Unit] =
    Kleisli[IO, B, Unit](b => A.updatePlugin(p).run(derive(b)))

  def deletePlugin[P: PluginIdentifier](p: P): Kleisli[IO, B, Unit] =
    Kleisli[IO, B, Unit](b => A.deletePlugin(p).run(derive(b)))
}

object DeriveDownloadTallyStore {
  def apply[A, B](f: B => A, A0: DownloadTallyStore[A]): DownloadTallyStore[B] =
    // Named A0 so that val A = A0 doesn't refer to the member being defined.
    new DeriveDownloadTallyStore[B, A] { val A = A0; val derive = f }
}
