/*
 * Defines the fields that every client-reported audit event carries, and a companion that records
 * and logs such events. record returns a Kleisli over any type with a DataCollectionStore
 * instance: it stores the event for today, then passes it to log. log matches on the concrete
 * event type, picks a lowercase type key and any extra pipe-separated fields, and calls logPlugin.
 * logPlugin fills in the time, IP address, client context, app key and build number before handing
 * the line to DataCollectionLogger. The companion also supplies Equal instances so events can be
 * compared with scalaz equality.
 */
package com.atlassian.marketplace.model.stats

import java.util.Date

import com.atlassian.marketplace.model._

import scalaz._
import Scalaz._
import scalaz.effect.IO

import scala.language.existentials

object PluginAuditEvent {
  /**
   * equalA uses each value's own equals, which for these case classes compares field by field. Two
   * events are therefore equal only if every field matches, including time and IP address.
   */
  implicit val UpdateEventEqual = Equal.equalA[UpdateEvent]
  implicit val CompatibilityCheckEventEqual = Equal.equalA[CompatibilityCheckEvent]
  implicit val PluginUninstalledEventEqual = Equal.equalA[PluginUninstalledEvent]
  implicit val PluginInstalledEventEqual = Equal.equalA[PluginInstalledEvent]
  implicit val PluginDisabledEventEqual = Equal.equalA[PluginDisabledEvent]
  implicit val PluginEnabledEventEqual = Equal.equalA[PluginEnabledEvent]
  implicit val PluginEnablementFailureEventEqual = Equal.equalA[PluginEnablementFailureEvent]
  implicit val PluginRequestedEventEqual = Equal.equalA[PluginRequestedEvent]
  implicit val PluginRequestCompletedEventEqual = Equal.equalA[PluginRequestCompletedEvent]
  implicit val PluginRequestsEnablementEventEqual = Equal.equalA[PluginRequestsEnablementEvent]
  implicit val UpmPageSourceEvent = Equal.equalA[UpmPageSourceEvent]
  implicit val PostInstallEvent = Equal.equalA[PostInstallEvent]
  implicit val PostUpdateEvent = Equal.equalA[PostUpdateEvent]
  implicit val PluginReviewEvent = Equal.equalA[PluginReviewEvent]
  implicit val PluginWatchEvent = Equal.equalA[PluginWatchEvent]
  implicit val PluginUnwatchEvent = Equal.equalA[PluginUnwatchEvent]
  implicit val MarketplaceButtonEvent = Equal.equalA[MarketplaceButtonEvent]

  /** Records an event in the data collection store, then logs it.
    */
  def record[C: DataCollectionStore](event: PluginAuditEvent): Kleisli[IO, C, Unit] = for {
    // The store write comes first in the for-comprehension, so the event is logged only after it
    // has been recorded for today.
    recorded <- DataCollectionStore[C].recordAuditEventForToday(event)
    // liftKleisli turns the plain IO from log into a Kleisli that ignores the store, so both steps
    // share one type.
    _ <- log(event).liftKleisli
  } yield (())

  /** Logs an event in a standard format: the event type, time, client IP address and client details,
    * followed by the event attributes.
    */
  private def log(event: PluginAuditEvent): IO[Unit] = event match {
    // Builds one log action per plugin, and sequenceU runs them in list order; >> then drops the
    // list of unit results. An empty plugin list writes no line at all.
    case UpdateEvent(_, _, _, _, _, plugins) =>
      (plugins map { p => logPlugin("update", event, some(p)) }).sequenceU >> ().point[IO]
    case CompatibilityCheckEvent(_, _, _, _, _, upgradeToVersion, plugins) =>
      (plugins map { p =>
        // For example, with upgradeToVersion 100 and two plugins, one compatible and one unknown,
        // this writes two lines ending in |upgradeToVersion=100|compatibility=COMPATIBLE and
        // |upgradeToVersion=100|compatibility=UNKNOWN.
        logPlugin("compatibilitycheck", event, some(p.plugin), "|upgradeToVersion=%s|compatibility=%s".format(
          upgradeToVersion, p.compatibility.shows))
      }).sequenceU >> ().point[IO]
    case PluginDisabledEvent(_, _, _, _, _, plugin) =>
      logPlugin("disable", event, some(plugin))

    case PluginEnabledEvent(_, _, _, _, _, plugin) =>
      logPlugin("enable", event, some(plugin))

    case PluginInstalledEvent(_, _, _, _, _, plugin) =>
      logPlugin("install", event, some(plugin))

    case PluginUninstalledEvent(_, _, _, _, _, plugin) =>
      logPlugin("uninstall", event, some(plugin))

    // %b writes each Boolean flag as true or false.
    case PluginEnablementFailureEvent(_, _, _, _, _, plugin, installation, marketplace) =>
      logPlugin("enablementfailure", event, some(plugin), "|installation=%b|marketplace=%b".format(installation, marketplace))

    case PluginRequestedEvent(_, _, _, _, _, plugin, newRequest) =>
      logPlugin("requested", event, some(plugin), "|newRequest=%s".format(newRequest))

    case PluginRequestCompletedEvent(_, _, _, _, _, plugin, fulfilled, count) =>
      logPlugin("requestcompleted", event, some(plugin), "|fulfilled=%b|count=%s".format(fulfilled, count))

    case PluginRequestsEnablementEvent(_, _, _, _, _, disabled) =>
      // This event names no plugin, so none is passed in place of a plugin reference.
      logPlugin("requestsenablement", event, none, "|disabled=%b".format(disabled))

    case e: UpmPageSourceEvent =>
      // A missing source or URL is written as an empty string, giving for instance |source=|url=.
      logPlugin("upmpagesource", e, none, "|source=%s|url=%s".format(
        e.source.getOrElse(""), e.url.getOrElse("")))

    case e: PostInstallEvent =>
      // An absent dialog flag is logged as false, so it cannot be told apart from an explicit
      // false.
      logPlugin("postinstall", e, some(e.plugin), "|dialog=%b".format(e.dialog.getOrElse(false)))

    case e: PostUpdateEvent =>
      logPlugin("postupdate", e, some(e.plugin))

    case e: PluginReviewEvent =>
      logPlugin("review", e, some(e.plugin), "|userid=%s".format(e.userId.shows))

    case e: PluginWatchEvent =>
      logPlugin("watch", e, some(e.plugin), "|userid=%s".format(e.userId.shows))

    case e: PluginUnwatchEvent =>
      logPlugin("unwatch", e, some(e.plugin), "|userid=%s".format(e.userId.shows))

    case e: MarketplaceButtonEvent =>
      // The button goes through %s, that is toString, so the log shows the case object name, such
      // as BuyButton, rather than its Show value BUY.
      logPlugin("marketplacebutton", e, some(e.plugin), "|button=%s".format(e.button))
  }

  /**
   * additionalFields defaults to empty for events with nothing beyond the plugin. A missing app
   * key or build number becomes an empty string, and a present build number is rendered with its
   * Show instance.
   */
  private def logPlugin(typeKey: String, e: PluginAuditEvent, p: Option[PluginRef], additionalFields: String = ""): IO[Unit] =
    DataCollectionLogger.log(typeKey, e.time, e.ipAddr, e.clientContext, e.appKey.getOrElse(""),
      e.appBuildNumber.map(_.shows).getOrElse(""), p, additionalFields)
}

/** An audit event reported by a client. */
trait PluginAuditEvent {
  /**
   * Each concrete event is a case class whose first five fields implement these members, which is
   * what lets logPlugin read them from any event.
   */
  def clientContext: Option[ClientContext]
  def time: Date
  def ipAddr: String
  def appKey: Option[String]
  def appBuildNumber: Option[Application.BuildNumber]
}
