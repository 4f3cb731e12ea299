/*
 * Formats one stats event as a pipe-delimited line and writes it to the SLF4J info log, wrapped in
 * scalaz IO so nothing is logged until the action runs.
 */
package com.atlassian.marketplace.model.stats

import org.slf4j.LoggerFactory
import java.util.Date
import java.text.SimpleDateFormat
import scalaz.effect.IO
import scalaz.Scalaz._

object DataCollectionLogger {
  private[this] val logger = LoggerFactory.getLogger(getClass)
  /**
   * A def, so each call builds a fresh SimpleDateFormat, which is not thread-safe and so must not
   * be shared.
   */
  private[this] def df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z")

  // Writes one pipe-delimited line; absent optional values are logged as empty fields
  def log(evtType: String,
          time: Date,
          ipAddr: String,
          clientContext: Option[ClientContext],
          appKey: String,
          appVer: String,
          pluginRef: Option[PluginRef],
          additionalFields: String = "",
          from: String = "upm"): IO[Unit] = IO {
    // Thirteen pipe-separated fields come first. additionalFields is appended with no separator,
    // so any leading pipe must come from the caller. The build-number field logs true or false.
    logger.info("%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s%s".format(
      df.format(time),
      evtType,
      from,
      ipAddr,
      clientContext.map(_.serverId).getOrElse(""),
      clientContext.flatMap(_.sen).getOrElse(""),
      appKey,
      appVer,
      clientContext.map(_.isEvaluation.shows).getOrElse(""),
      clientContext.map(_.userCount.shows).getOrElse(""),
      pluginRef.map(_.pluginKey).getOrElse(""),
      pluginRef.map(_.pluginVersion).getOrElse(""),
      pluginRef.map(_.pluginBuildNum.isDefined).getOrElse(""),
      additionalFields
    ))
  }
}
