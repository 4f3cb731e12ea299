/*
 * Declares the lookup and recording of plugin download events as Kleisli steps that need a context
 * C and perform IO. The final method composes the two abstract ones: it looks for a matching
 * recent event and records a new download only when none is found.
 */
package com.atlassian.marketplace.model

import com.atlassian.marketplace.model.stats.{ClientContext, Download}

import scalaz.Kleisli
import scalaz.Scalaz._
import scalaz.effect.IO
import org.scala_tools.time.Imports._

import com.atlassian.marketplace.pointK
import com.atlassian.marketplace.model.spamhaus.SpamHausReturnCode

trait DownloadStore[C] {
  def recordDownload(plugin: Plugin, version: PluginVersion, ipAddr: String, referrer: Option[String] = None,
                     userAgent: Option[String] = None, from: Option[String] = None, clientContext: Option[ClientContext],
                     spamHausResult: Option[SpamHausReturnCode]): Kleisli[IO, C, Download]
  def findRecentDownloadEvent(plugin: Plugin, version: PluginVersion, ipAddress: String, serverId: Option[String],
                              recentness: Period): Kleisli[IO, C, Option[Download]]
  // Reuses a download from the same source within the last day instead of recording a new one
  final def recordDownloadEventForToday(plugin: Plugin, version: PluginVersion, ipAddr: String, referrer: Option[String] = None,
                     userAgent: Option[String] = None, from: Option[String] = None, clientContext: Option[ClientContext],
                     spamHausResult: Option[SpamHausReturnCode]): Kleisli[IO, C, Download] =
    for {
      // The window is fixed at one day, and the server id comes from the client context when one
      // is given.
      recentEvt <- findRecentDownloadEvent(plugin, version, ipAddr, clientContext.map(_.serverId), 1.day)
      // A found event is lifted into the Kleisli unchanged, so the referrer, agent and spam-check
      // arguments only reach newly recorded downloads.
      dl <- recentEvt.cata(e => pointK[IO, C, Download](e),
                           recordDownload(plugin, version, ipAddr, referrer, userAgent, from, clientContext, spamHausResult))
    } yield dl
}

object DownloadStore {
  def apply[C: DownloadStore]: DownloadStore[C] = implicitly[DownloadStore[C]]
}
