/*
 * Holds the release details entered for one add-on version within a submission. Screenshots,
 * YouTube id and contributors default to empty, while the other fields, including compatibilities,
 * must be supplied. Its cached toString lists every field on its own line; the companion's Show
 * reuses it, and PluginSubmission reads compatibilities to find target applications.
 */
package com.atlassian.marketplace.model

import java.util.Date

import com.atlassian.marketplace._

import scalaz.Show

case class VersionDetailsForm(version: String,
                              buildNumber: Plugin.BuildNumber,
                              pluginSystemVersion: PluginSystemVersion,
                              deployable: Boolean,
                              autoUpdateStrategy: String,
                              supportType: SupportType,
                              releaseDate: Date,
                              stable: Boolean,
                              releaseNotes: String,
                              license: License,
                              links: ReleaseLinks,
                              compatibilities: List[Compatibility],
                              screenshots: List[Screenshot] = Nil,
                              youtubeId: Option[String] = None,
                              contributors: List[Contributor] = Nil) {
  import Plugin.BuildNumber._
  import PluginSystemVersion._
  import ReleaseLinks._
  import SupportType._
  import scalaz.std.anyVal._
  import scalaz.std.list._
  import scalaz.std.option._
  import scalaz.std.string._
  import scalaz.syntax.show._

  /**
   * version, autoUpdateStrategy and releaseNotes are inserted as raw strings; the other twelve go
   * through Show, so the template's fifteen placeholders must stay in the same order as these
   * arguments.
   */
  override lazy val toString: String =
    "VersionDetailsForm(\n  version = %s\n, buildNumber = %s\n, pluginSystemVersion = %s\n, deployable = %s\n, autoUpdateStrategy = %s\n, supportType = %s\n, releaseDate = %s\n, stable = %s\n, releaseNotes = %s\n, license = %s\n, links = %s\n, compatibilities = %s\n, screenshots = %s\n, youtubeId = %s\n, contributors = %s\n)".format(
      version,
      buildNumber.shows,
      pluginSystemVersion.shows,
      deployable.shows,
      autoUpdateStrategy,
      supportType.shows,
      releaseDate.shows,
      stable.shows,
      releaseNotes,
      license.shows,
      links.shows,
      compatibilities.shows,
      screenshots.shows,
      youtubeId.shows,
      contributors.shows)
}

object VersionDetailsForm {
  implicit lazy val VersionDetailsFormShow: Show[VersionDetailsForm] =
    Show.showFromToString
}
