package com.atlassian.marketplace.model

import com.atlassian.marketplace.model.Plugin.BuildNumber._
import scala.util.matching.Regex
import scalaz._, Scalaz._

/**
 * Some required fields follow fields with defaults, for example license after artifact. Callers
 * that want the defaults must pass the later fields by name.
 */
case class PluginVersion(
  /**
   * Read-only. The build number of this version.
   */
  buildNumber: java.lang.Long,

  /**
   * Read-only. The human-readable version string.
   */
  version: String,

  /**
   * Read-only. A [[Release]] representing the release date of this version.
   */
  release: Release,

  /**
   * Read-only. The current approval status of this version.
   */
  status: PluginVersionStatus,

  /**
   * Read-only. The support type for this version.
   */
  supportType: SupportType,

  /**
   * Read-only. The [[PluginSystemVersion]] indicating the type of platform for which this version is built.
   */
  pluginSystemVersion: PluginSystemVersion,

  /**
   * Read-only. A [[ReleaseLinks]] providing links to information about the plugin and the vendor.
   */
  links: ReleaseLinks,

  /**
   * Read-only. True if the version is deployable to an actual application (false if it is only
   * for some kind of API dependency).
   */
  deployable: Boolean,

  /**
   * The Universal Plugin Manager artifact, if applicable.
   */
  artifact: Option[PluginArtifact] = None,

  /**
   * Read-only. A [[License]] indicating the type of plugin license for this version.
   */
  license: License,

  /**
   * Read-only. True if this should be considered a non-beta release.
   */
  stable: Boolean,

  /**
   * A brief plain-text summary of the plugin.
   */
  summary: Option[String] = None,

  /**
   * Release notes for this version.
   */
  releaseNotes: Option[String] = None,

  /**
   * The YouTube video ID for a video associated with this version, if any.
   */
  youtubeId: Option[String] = None,

  /**
   * Platforms on which this version is focused.
   */
  focus: Option[VersionFocus] = None,

  /**
   * The list of plugin contributors for this version.
   */
  contributors: List[Contributor] = Nil,

  /**
   * Read-only. A [[Compatibility]] exists for each application with which this version is compatible.
   */
  compatibilities: List[Compatibility] = Nil,

  /**
   * Plugin screenshots.
   */
  screenshots: List[Screenshot] = Nil,

  /**
   * Read-only. The business model for purchasing this version.
   */
  marketplaceType: MarketplaceType = Free,

  /**
   * Specific agreements that must be accepted before downloading this version.
   */
  acceptedAgreements: List[AgreementAcceptance] = Nil,

  /**
   * Read-only. Describes whether Universal Plugin Manager can automatically install this version as an update
   * for an existing installation of an older version.
   */
  autoUpdateStrategy: AutoUpdateStrategy = AutoUpdateNever,

  /**
   * Information about the last modification made to the version.
   */
  lastModified: Option[Modification] = None
) {

  /**
   * `true` if this version is compatible with a given application. If `buildNum` is specified, it will
   * match only a compatibility that includes that build number (possibly a range); otherwise, it will match
   * any compatibility for the given `application`.
   * @param application a [[Application]] key
   * @param buildNum an application build number
   * @return `true` if compatible
   */
  def compatible(application: java.lang.Long, buildNum: Option[java.lang.Long] = None): Boolean =
    // With no compatibilities this is always false, whatever buildNum is.
    compatibilities exists (_.compatible(Application.Id(application), buildNum map (Application.BuildNumber(_))))

  /**
   * Only these two support types count. Every other SupportType gives false.
   */
  lazy val isSupported: Boolean = List(AtlassianSupported, VendorSupported) contains supportType

  /**
   * Adding a field means extending both the format string and the argument list. Fewer arguments
   * than placeholders makes format throw. Every field type needs an implicit Show for the shows
   * calls. The text is built once per instance and then cached.
   */
  override lazy val toString = ("PluginVersion(\n  buildNumber = %s\n, version = %s\n, release = %s\n, status = %s" +
    "\n, supportType = %s\n, pluginSystemVersion = %s\n, links = %s\n, deployable = %s\n, artifact = %s" +
    "\n, license = %s\n, stable = %s\n, summary = %s\n, releaseNotes = %s\n, youtubeId = %s\n, focus = %s" +
    "\n, contributors = %s\n, compatibilities = %s\n, screenshots = %s\n, marketplaceType = %s" +
    "\n, acceptedAgreements = %s\n, autoUpdateStrategy = %s\n, lastModified = %s\n)")
    .format(buildNumber.shows, version, release.shows, status.shows, supportType.shows,
      pluginSystemVersion.shows, links.shows, deployable.shows, artifact.shows,
       license.shows, stable.shows, summary.shows, releaseNotes.shows, youtubeId.shows, focus.shows,
       contributors.shows, compatibilities.shows, screenshots.shows, marketplaceType.shows,
      acceptedAgreements.shows, autoUpdateStrategy.shows, lastModified.shows)

}

/**
 * The Order unboxes buildNumber to a Scala Long, so a null build number throws when compared.
 * Versions with equal build numbers compare as equal whatever their other fields hold.
 */
object PluginVersion extends PluginVersionLenses {

  /**
   * A scalaz `Order` for versions that simply compares the build numbers.
   */
  implicit lazy val PluginVersionOrder: Order[PluginVersion] = Order.orderBy((pv: PluginVersion) => pv.buildNumber: Long)

  /**
   * This Show reuses the cached multi-line toString above.
   */
  implicit lazy val PluginVersionShow: Show[PluginVersion] = Show.showFromToString

  /**
   * A regex for detecting vendor download URIs. This is best-effort as it is based on string-matching rather
   * than the actual host DNS records.
   */
  val atlassianOriginRegex: Regex = new Regex("""^https?://[^/?#@:]*\.vendor\.example(:\d+)?([/?#].*)?$""")

  /**
   * A convenience method for looking up all the [[Application]] objects that this version is compatible with.
   * @param pv a [[PluginVersion]]
   * @tparam C context type required by [[ApplicationStore]]
   * @return a stream of applications
   */
  def compatibleApplications[C: ApplicationStore](pv: PluginVersion): EntityStream[C, Application] =
    // The distinct call means an application shared by several compatibilities is requested only
    // once.
    ApplicationStore[C].findByIds(pv.compatibilities.map(_.application).distinct)

  /**
   * A convenience method for checking if the plugin has passed Marketplace approval and the version has
   * been published. This does not check other attributes of the plugin or the user's permissions.
   * @param plugin a plugin entity or URI
   * @param pv a version entity
   * @tparam P an entity type that represents a plugin, with an implicit [[PluginVersionsIdentifier]]
   * @return true if the plugin and version status are both public
   */
  def isPublished[P: PluginVersionsIdentifier](plugin: P, pv: PluginVersion): Boolean =
    // Both the plugin approval and the version status must match. Either check alone is not
    // enough.
    Plugin.getApproval(plugin) === PluginApproved && pv.status === PluginVersionPublished

  /**
   * Returns true if a version's [[PluginVersion#autoUpdateStrategy autoUpdateStrategy]] and download URL indicate
   * that the version can be auto-updated.
   * @param pv a version entity
   * @param origin the download URL origin/referer for the current UPM session; auto-update is
   *               disabled if this is not specified, or does not match [[atlassianOriginRegex]]
   */
  def autoUpdateAllowed(pv: PluginVersion, origin: Option[String]): Boolean = pv.autoUpdateStrategy match {
    // There is no default case, so any strategy value not listed here throws a MatchError.
    case AutoUpdateNever ⇒ false
    // This strategy ignores the origin entirely, even when none is given.
    case AutoUpdateAlways ⇒ true
    case AutoUpdateAtlassiansOnly ⇒ origin map (o ⇒ (atlassianOriginRegex findFirstIn o.toLowerCase).isDefined) getOrElse false
  }

}
