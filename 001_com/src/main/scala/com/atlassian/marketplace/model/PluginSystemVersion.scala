/*
 * Models an artifact's plugin system version as four singleton cases: three plugin generations
 * plus NotAPlugin. Show and key are built on fold, while parse and from match on their input
 * directly, so a new case must be added to fold, parse, from and values.
 */
package com.atlassian.marketplace.model

import com.atlassian.plugin.tool.PluginArtifactDetails.PluginsVersion
import scalaz.{Equal, Show}
import scalaz.Scalaz._

/**
  * The plugin system version of an artifact, or NotAPlugin when there is none.
  */
@com.novus.salat.annotations.raw.Salat
sealed abstract class PluginSystemVersion {
  /**
   * The by-name parameters mean only the selected branch is evaluated. The match covers every
   * sealed case, so PluginsTwo yields two.
   */
  @inline def fold[Z](none: => Z, one: => Z, two: => Z, three: => Z): Z = this match {
    case NotAPlugin => none
    case PluginsOne => one
    case PluginsTwo => two
    case PluginsThree => three
  }
}

case object PluginsOne extends PluginSystemVersion
case object PluginsTwo extends PluginSystemVersion
case object PluginsThree extends PluginSystemVersion

object PluginSystemVersion {
  def pluginsOne: PluginSystemVersion = PluginsOne
  def pluginsTwo: PluginSystemVersion = PluginsTwo
  def pluginsThree: PluginSystemVersion = PluginsThree
  def notAPlugin: PluginSystemVersion = NotAPlugin

  implicit def PluginSystemVersionShow: Show[PluginSystemVersion] = com.atlassian.marketplace.shows { version =>
    version.fold(none = "Not a Plugin", one = "Plugins 1", two = "Plugins 2", three = "Plugins 3")
  }

  /**
   * Lowercasing first makes "Two" and "TWO" both give Some(PluginsTwo). Output from key
   * round-trips here, for example key(NotAPlugin) gives "None", which parses back to NotAPlugin.
   */
  def parse(s: String): Option[PluginSystemVersion] = s.toLowerCase match {
    case "one" => PluginsOne.some
    case "two" => PluginsTwo.some
    case "three" => PluginsThree.some
    case "none" => NotAPlugin.some
    case _ => None
  }

  // Anything other than a known plugins version is mapped to NotAPlugin
  def from(psv: PluginsVersion): PluginSystemVersion = psv match {
    case PluginsVersion.PLUGINS_ONE => PluginsOne
    case PluginsVersion.PLUGINS_TWO => PluginsTwo
    case PluginsVersion.PLUGINS_THREE => PluginsThree
    case _ => NotAPlugin
  }

  def key(psv: PluginSystemVersion): String =
    psv.fold(none = "None", one = "One", two = "Two", three = "Three")

  val values: Seq[PluginSystemVersion] = List(PluginsOne, PluginsTwo, PluginsThree, NotAPlugin)

  /**
   * Universal equality is sufficient because every case is a singleton object.
   */
  implicit val PluginSystemVersionEqual: Equal[PluginSystemVersion] = Equal.equalA[PluginSystemVersion]
}

case object NotAPlugin extends PluginSystemVersion
