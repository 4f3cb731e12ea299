/*
 * Adapts a DownloadStore for context type A into one for context type B, using a function from B
 * to A. Each operation builds the same Kleisli on the underlying store and runs it on the derived
 * value, so callers supply B and never handle A.
 */
package com.atlassian.marketplace.model

import com.atlassian.marketplace.model.stats.{ClientContext, Download}

import scalaz.Kleisli
import scalaz.effect.IO
import org.scala_tools.time.Imports._

import com.atlassian.marketplace.model.spamhaus.SpamHausReturnCode

trait DeriveDownloadStore[B, A] extends DownloadStore[B] {
  implicit def A: DownloadStore[A]
  def derive: B => A

  def recordDownload(p: Plugin, v: PluginVersion, ip: String, referrer: Option[String] = None,
                     userAgent: Option[String] = None, from: Option[String] = None, clientContext: Option[ClientContext],
                     spamHausResult: Option[SpamHausReturnCode]): Kleisli[IO, B, Download] =
    // derive is applied inside the Kleisli, so A is computed from the B given at run time, once
    // per call.
    Kleisli { b => A.recordDownload(p, v, ip, referrer, userAgent, from, clientContext, spamHausResult).run(derive(b)) }
  def findRecentDownloadEvent(plugin: Plugin, version: PluginVersion, ipAddress: String, serverId: Option[String],
                              recentness: Period): Kleisli[IO, B, Option[Download]] =
    Kleisli{ b => A.findRecentDownloadEvent(plugin, version, ipAddress, serverId, recentness).run(derive(b)) }
}

object DeriveDownloadStore {
  /**
   * Type parameters here are ordered [A, B], the reverse of the trait's [B, A].
   */
  def apply[A, B](f: B => A)(implicit A0: DownloadStore[A]): DownloadStore[B] = new DeriveDownloadStore[B, A] {
    val A = A0
    val derive = f
  }
}
