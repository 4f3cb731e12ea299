/*
 * Shared helpers for the vendor self-service pages: pre-filling the add-on and version forms,
 * validating their fields into model values, storing uploaded images, clearing used uploads and
 * opening approval issues. Validations read request parameters through Web and yield
 * FieldValidation values. ApplyM combines these, so failures from several fields accumulate in one
 * result. The link field tables work in both directions: createPluginFormFields writes each stored
 * link under its field id, and uris reads the same ids back in the same order. Contributors and
 * compatibilities travel as JSON strings that hold usernames and application keys, and they are
 * resolved back by lookup when parsed.
 */
package com.atlassian.marketplace.http.site

import com.atlassian.marketplace.{AbsoluteURI, MApplication, MApprovals, MArtifactSubmission, MAuth, MConfig, MEmail, MFile, MUser, MVendor}
import com.atlassian.marketplace.auth.Account
import com.atlassian.marketplace.http.{MFlashMessage, toSoyData, UploadedFile, URL, Web, WebUpload}
import com.atlassian.marketplace.http.SoyDataFormatter.DefaultSoyDataFormatter
import com.atlassian.marketplace.http.rest.representations.{LinkFactory, RepresentationFactory}
import com.atlassian.marketplace.model._
import com.google.template.soy.data.SoyMapData
import java.net.URI
import java.util.Date
import net.liftweb.json.{DefaultFormats, JsonParser, Serialization}
import org.joda.time.format.DateTimeFormat
import scalaz.{\/, Monad, Functor, NonEmptyList}
import scalaz.effect.MonadIO
import scalaz.std.list._
import scalaz.std.option._
import scalaz.syntax.equal._
import scalaz.syntax.monad._
import scalaz.syntax.show._
import scalaz.syntax.std.boolean._
import scalaz.syntax.std.option._
import scalaz.syntax.std.string._
import scalaz.syntax.traverse.{ToFunctorOps => _, _}
import scalaz.syntax.validation._
import FieldValidation._
import LastRequestParams.LastRequestParams

/**
 * Helpers shared by the vendor self-service pages: the add-on and version forms (field ids as read back by the
 * validations below and by BasicPluginVersionInfo), their validations, and the approval request.
 */
package object manage {

  /**
   * Each entry is the field id, the display name used in validation messages, and the getter for
   * the stored link. validatePluginLinks builds PluginLinks positionally from this order, so
   * reordering changes which link each value becomes, and the count must stay eight to match its
   * pattern.
   */
  private val pluginLinkFields: List[(String, String, PluginLinks => Option[URI])] = List(
    ("homepage", "Homepage", _.homepage), ("studio", "Studio", _.studio), ("issueTracker", "Issue Tracker", _.issueTracker),
    ("wiki", "Wiki", _.wiki), ("source", "Source", _.source), ("builds", "Builds", _.builds), ("reviews", "Reviews", _.reviews),
    ("forums", "Forums", _.forums))

  /**
   * The same shape as pluginLinkFields. validateReleaseLinks builds ReleaseLinks positionally from
   * these eleven entries, so their order and count must match its pattern.
   */
  private val releaseLinkFields: List[(String, String, ReleaseLinks => Option[URI])] = List(
    ("binaryUrl", "Binary URL", _.binary), ("releaseNotesUrl", "Release Notes URL", _.releaseNotes),
    ("javadocsUrl", "Javadocs URL", _.javadocs), ("documentationUrl", "Documentation URL", _.documentation),
    ("licenseUrl", "License URL", _.license), ("sourceUrl", "Source URL", _.source), ("learnMoreUrl", "Learn More URL", _.learnMore),
    ("evaluationLicenseUrl", "Evaluation License URL", _.evaluationLicense), ("purchaseUrl", "Purchase URL", _.purchase),
    ("eulaUrl", "EULA URL", _.eula), ("donateUrl", "Donate URL", _.donate))

  /**
   * The values a form shows: those of the add-on and version, overridden by the parameters of the last (failed)
   * submission. Contributors and compatibilities are the JSON lists that parseContributors and parseCompatibilities read.
   */
  def createPluginFormFields[M[+_]: MApplication: Monad: MUser](plugin: Option[Plugin], version: Option[PluginVersion],
    lastParams: LastRequestParams): M[Map[String, String]] = {
    // Maps a links holder to field-id/optional-string pairs. Unset links are None and are dropped
    // before the map is returned.
    def links[L](l: L, fs: List[(String, String, L => Option[URI])]) = fs map { case (id, _, f) => id -> f(l).map(_.toString) }
    def pluginFields(p: Plugin) = List("name" -> some(p.name), "summary" -> p.summary, "pluginKey" -> some(p.pluginKey),
      "description" -> p.description, "googleAnalytics" -> p.googleAnalyticsId, "vendor" -> some(p.vendorId.toString)) ++
      links(p.links, pluginLinkFields)
    // The release date is printed as a two-digit day, an abbreviated month name and a four-digit
    // year. Enum-like values use their Show form.
    def versionFields(v: PluginVersion) = List("version" -> some(v.version), "buildNumber" -> some(v.buildNumber.toString),
      "status" -> some(v.status.shows), "releaseDate" -> some(DateTimeFormat.forPattern("dd MMM yyyy").print(v.release.date.getTime)),
      "releaseSummary" -> v.summary, "license" -> some(v.license.id), "marketplaceType" -> some(v.marketplaceType.shows),
      "pluginSystemVersion" -> some(PluginSystemVersion.key(v.pluginSystemVersion)), "supportType" -> some(v.supportType.shows),
      "releaseFocus" -> v.focus.map(_.shows), "stable" -> some(v.stable.toString), "deployable" -> some(v.deployable.toString),
      "notes" -> v.releaseNotes, "youtubeId" -> v.youtubeId, "autoUpdateStrategy" -> some(v.autoUpdateStrategy.shows)) ++
      links(v.links, releaseLinkFields)
    // Lookups that returned None, such as a deleted user or application, are flattened away and so
    // are missing from the JSON.
    def json(os: List[Option[Map[String, String]]]) = Serialization.write(os.flatten)(DefaultFormats)
    val vs = version.toList
    for {
      // Each contributor becomes a username/role object, resolved through MUser. The lookups run
      // in contributor order.
      cs <- vs.flatMap(_.contributors).traverse(c =>
        MUser.findUser[M](c.user) map (_ map (u => Map("username" -> u.username, "role" -> c.role.shows))))
      // Each compatibility becomes an object with the application key and the min and max build
      // numbers as strings.
      as <- vs.flatMap(_.compatibilities).traverse(c => MApplication.findApplicationById[M](c.application) map (_ map (a =>
        Map("application" -> a.key, "min" -> c.min.toString, "max" -> c.max.toString))))
      // vs holds at most one version, so the two JSON fields are added once when a version is
      // given and not at all otherwise. Pairs with None are then dropped, and the last-request
      // fields are appended so they override on a key clash.
      own = plugin.toList.flatMap(pluginFields) ++ vs.flatMap(versionFields) ++
        vs.flatMap(_ => List("contributorsJson" -> some(json(cs)), "compatibilityJson" -> some(json(as))))
    } yield own.collect { case (k, Some(v)) => k -> v }.toMap ++ LastRequestParams.createGenericFormFields(lastParams)
  }

  /**
   * The vendors the signed-in user belongs to.
   */
  def getVendorsForCurrentUser[M[+_]: Web: Monad: MAuth: MVendor]: M[List[Vendor]] =
    // Redirects when no one is signed in. Otherwise it looks up vendors by the user's id.
    accountOrRedirect[M] >>= (a => MVendor.findVendorsForUserId[M](a.user._id) map (_.toList))

  def getVendorSoyDataForCurrentUser[M[+_]: Web: Monad: MAuth: MVendor]: M[List[SoyMapData]] =
    // The account is needed again here for each vendor's summary representation.
    accountOrRedirect[M] >>= (a => getVendorsForCurrentUser[M] map (_ map (v =>
      RepresentationFactory.vendorToRepresentor(v).summaryRepresentation(some(a)).toSoyData)))

  /**
   * The support types the account may choose: Atlassian support only for those who can edit the Atlassian vendor.
   */
  def supportTypes[M[+_]: MVendor: Monad](a: Account): M[List[SupportType]] =
    // If the Atlassian vendor is not found, av is None and AtlassianSupported is removed for every
    // account.
    MVendor.findVendor[M](Vendor.ATLASSIAN_ID) map { av =>
      SupportType.values.toList filter (t => t =/= AtlassianSupported || av.exists(User.canEditVendor(a, _)))
    }

  /**
   * Opens an approval issue for the version and tells the submitter where to follow it. A failing approvals service
   * leaves the submission as it is and sends nothing.
   */
  def createApprovalIssueAndEmail[M[+_]: MApprovals: Monad: MConfig: MEmail: MVendor: Renderer](a: Account, p: Plugin,
    v: PluginVersion): M[Unit] =
    for {
      // The links are computed for this account and then made absolute against the configured base
      // URI, or against the root when none is configured.
      links <- LinkFactory.pluginAndVersionToLinker(p -> v).linksM[M](some(a))
      baseUri <- MConfig.configBaseUri[M]
      abs = links map (l => l.copy(href = URL.makeAbsolute(l.href, baseUri getOrElse AbsoluteURI.root)))
      // The result is a disjunction holding an optional issue.
      issue <- MApprovals.createApprovalIssue[M](a, p, v, abs)
      // toOption.join turns both a failure and a success without an issue into None, and then no
      // email is sent. Otherwise the email goes to the username with the display name, a subject
      // naming the plugin, and a body rendered with the issue and signup links.
      _ <- issue.toOption.join.cata(i => MEmail.sendEmail[M](a.user.username, some(a.user.displayName),
        some("Approval requested for " + p.name), some(Renderer.renderEmail[M]("approvalIssueEmail").apply(toSoyData(
          "plugin" -> p.name, "version" -> v.version, "issueLink" -> i.issueLink, "signupLink" -> i.signupLink,
          "hasAccount" -> i.reporter.isDefined)))), ().point[M])
    } yield ()

  /**
   * Only a version paid via the Marketplace needs approval.
   */
  def maybeCreateIssueAndEmail[M[+_]: MApprovals: Monad: MConfig: MEmail: MVendor: Renderer](a: Account, p: Plugin,
    v: PluginVersion): M[Unit] =
    // Every other marketplace type returns at once, with no issue and no email.
    if (v.marketplaceType === Marketplace) createApprovalIssueAndEmail[M](a, p, v) else ().point[M]

  /**
   * A new version from the version fields of the form.
   */
  def createPluginVersion[M[+_]: Web: Monad: MApplication: MUser](a: Account): M[FieldValidation[PluginVersion]] =
    // map4 runs all four validations and accumulates their failures. The function runs only when
    // all four succeed. It yields an M of PluginVersion inside the validation, which the final
    // traverse turns into an M of validation.
    ApplyM[M].map4(BasicPluginVersionInfo.validate[M](a), validateReleaseLinks[M],
      parseContributors[M]("contributorsJson", "contributors", "Contributor List"),
      parseCompatibilities[M]("compatibilityJson", "compatible-applications", "Product Compatibility")) { (info, links, cs, compats) =>
      // One timestamp and user serve both lastModified and any agreement acceptance, so the two
      // always match.
      val mod = Modification(new Date, a.user._id)
      for {
        // Notes that the sanitizer rejects become None instead of failing the form.
        notes <- Web.firstRqParam[M]("notes") map (_ flatMap (ContentSanitizer.sanitize(_).toOption))
        youtube <- Web.firstRqParam[M]("youtubeId")
        // Only admins may choose a strategy. A missing or unparseable value from an admin, and any
        // request from a non-admin, gives AutoUpdateNever.
        autoUp <- if (a.isAdmin) Web.firstRqParam[M]("autoUpdateStrategy") map (_.flatMap(AutoUpdateStrategy.parse).getOrElse(AutoUpdateNever))
          else (AutoUpdateNever: AutoUpdateStrategy).point[M]
      } yield PluginVersion(buildNumber = info.buildNumber, version = info.versionNumber, release = Release(info.releaseDate, a.user._id),
        status = info.status, supportType = info.marketplaceInfo.supportType,
        pluginSystemVersion = info.marketplaceInfo.pluginSystemVersion, links = links, deployable = info.marketplaceInfo.deployable,
        license = info.license, stable = info.marketplaceInfo.stableRelease, summary = some(info.releaseSummary), releaseNotes = notes,
        youtubeId = youtube, focus = info.focus, contributors = cs, compatibilities = compats,
        marketplaceType = info.marketplaceInfo.marketplaceType,
        acceptedAgreements = info.agreementAcceptance.option(AgreementAcceptance(mod.date, mod.by, AgreementAcceptance.currentUri)).toList,
        autoUpdateStrategy = autoUp, lastModified = some(mod))
    } >>= (_.traverse[M, PluginVersion](m => m))

  /**
   * Once the add-on or version is saved, the account's upload named by the `artifactId` field is no longer pending: its
   * record goes, as after the REST version PUT, and its file stays.
   */
  def deleteUsedUpload[M[+_]: Web: Monad: MArtifactSubmission](a: Account): M[Unit] = for {
    // Without an artifactId, nothing is looked up or deleted.
    id <- Web.firstLongRqParam[M]("artifactId")
    art <- id.map(i => MArtifactSubmission.findArtifactSubmission[M](ArtifactSubmission.Id(i))).sequence
    // Only a submission created by this account is deleted. An id belonging to someone else's
    // upload is silently ignored.
    _ <- art.join.filter(_.createdBy == a.user._id).map(MArtifactSubmission.deleteArtifactSubmission[M](_)).sequence
  } yield ()

  /**
   * The `vendor` parameter: the id of a vendor the account may edit.
   */
  def validateVendorParam[M[+_]: Web: Monad: MVendor](a: Account): M[FieldValidation[Vendor]] =
    // A non-numeric id, an unknown vendor and a vendor the account cannot edit all fail with the
    // same message.
    validateRequiredAndMM[M, Vendor]("vendor", "Vendor", "must be a vendor you can edit", s =>
      s.parseLong.toOption.cata(id => MVendor.findVendor[M](Vendor.Id(id)), Option.empty[Vendor].point[M]) map
        (_ filter (User.canEditVendor(a, _))))

  /**
   * The images uploaded in the named parts (an empty part is none), stored under path and handed to store by part name;
   * back to the page with "Saved" and the name, or, if a part is not an image, with that refusal and nothing handed on.
   */
  def storeImages[M[+_]: MonadIO: Web: WebUpload: MFlashMessage: MFile](back: String, name: String, path: NonEmptyList[String],
    parts: String*)(store: Map[String, Image] => M[Unit]): M[Unit] =
    for {
      // Missing parts and parts with size zero are skipped. Each remaining file keeps its part
      // name.
      fs <- parts.toList.traverse[M, Option[(String, UploadedFile)]](n => WebUpload.rqFilePart[M](n) map (_ filter (_.size > 0) map (n -> _)))
      // path :::> appends the part name to the path for each file. None marks a file that createM
      // could not turn into an image.
      is <- fs.flatten.traverse[M, (String, Option[Image])] { case (n, f) => Image.createM[M](f, path :::> List(n)) map (n -> _) }
      // The first failed part, in the order of parts, names the error. store runs only when every
      // file succeeded, and it gets an empty map if no part had a file.
      _ <- is.find(_._2.isEmpty).cata(i => MFlashMessage.putFlashMessage[M]("error", "The " + i._1 + " is not an image"),
        store(is.collect { case (n, Some(i)) => n -> i }.toMap) >> MFlashMessage.putFlashMessage[M]("info", "Saved " + name))
      // The redirect happens whether the images were stored or refused.
      _ <- Web.redirect[M](back)
    } yield ()

  def validateCategories[M[+_]: Web: Functor]: M[FieldValidation[List[String]]] =
    // Duplicates are removed first. An empty list fails with the message, and any other list
    // passes unchanged.
    Web.rqParam[M]("categories") map (cs => validate("categories", "Categories", "must include at least one category", cs.distinct,
      (l: List[String]) => l.headOption map (_ => l)))

  def validatePluginLinks[M[+_]: Web: Monad]: M[FieldValidation[PluginLinks]] =
    ApplyM[M].map(uris[M, PluginLinks](pluginLinkFields)) { case List(a, b, c, d, e, f, g, h) => PluginLinks(a, b, c, d, e, f, g, h) }

  def validateReleaseLinks[M[+_]: Web: Monad]: M[FieldValidation[ReleaseLinks]] =
    ApplyM[M].map(uris[M, ReleaseLinks](releaseLinkFields)) { case List(a, b, c, d, e, f, g, h, i, j, k) => ReleaseLinks(a, b, c, d, e, f, g, h, i, j, k) }

  private def uris[M[+_]: Monad: Web, L](fs: List[(String, String, L => Option[URI])]): M[FieldValidation[List[Option[URI]]]] =
    // Folds from the right, starting from an empty success, so the result keeps field order. map2
    // accumulates every invalid URI failure rather than stopping at the first.
    fs.foldRight((Nil: List[Option[URI]]).successNel[FieldValidationFailure].point[M]) { case ((id, name, _), l) =>
      ApplyM[M].map2(validateOptionalUri[M](id, name), l)(_ :: _)
    }

  /**
   * An optional tracking id such as "UA-12345-1".
   */
  def validateGoogleAnalyticsParam[M[+_]: Web: Functor]: M[FieldValidation[Option[String]]] =
    // matches needs the whole string to fit: UA-, digits, a dash, then digits. An absent field
    // passes as None.
    validateOptionalM[M, String]("googleAnalytics", "Google Analytics ID", "must be a valid Google Analytics ID",
      s => some(s) filter (_ matches """UA-\d+-\d+"""))

  /**
   * The JSON list in jsonField, each object `{"username": ..., "role": ...}` naming a registered user; absent means none.
   */
  def parseContributors[M[+_]: Web: Monad: MUser](jsonField: String, fieldId: String, fieldName: String): M[FieldValidation[List[Contributor]]] =
    parseJsonList[M, Contributor](jsonField, fieldId, fieldName, "must name registered users and valid roles") { o =>
      // Both a username of an existing user and a parseable role are required. ^ gives None if
      // either is missing, and that fails the whole list.
      o.get("username").traverse(MUser.findUserByUsername[M](_)) map (u => ^(u.join, o.get("role") flatMap ContributorRole.parse)(
        (u, r) => Contributor(u._id, r)))
    }

  /**
   * The JSON list in jsonField, each object `{"application": key, "min": build number, "max": build number}`; absent means none.
   */
  def parseCompatibilities[M[+_]: Web: Monad: MApplication](jsonField: String, fieldId: String, fieldName: String): M[FieldValidation[List[Compatibility]]] =
    parseJsonList[M, Compatibility](jsonField, fieldId, fieldName, "must name valid applications and build numbers") { o =>
      // A missing or non-numeric min or max gives None. So does an unknown application key, and
      // any such None fails the whole list.
      def build(k: String) = o.get(k) flatMap (_.parseLong.toOption) map (Application.BuildNumber(_))
      o.get("application").traverse(MApplication.findApplicationByKey[M](_)) map (app => ^^(app.join, build("min"), build("max"))(
        (app, min, max) => Compatibility(app._id, min, max)))
    }

  /**
   * An absent field succeeds with an empty list. Text that does not parse as a list of
   * string-to-string objects gives None and fails with msg. Otherwise every object goes through f,
   * and sequence gives None if any object did.
   */
  private def parseJsonList[M[+_]: Web: Monad, A](jsonField: String, fieldId: String, fieldName: String, msg: String)(
    f: Map[String, String] => M[Option[A]]): M[FieldValidation[List[A]]] =
    (Web.firstRqParam[M](jsonField) >>= (_.cata(s =>
      \/.fromTryCatch(JsonParser.parse(s).extract[List[Map[String, String]]](DefaultFormats, manifest)).toOption.cata(
        _.traverse(f) map (_.sequence), Option.empty[List[A]].point[M]),
      some(List.empty[A]).point[M]))) map (validate(fieldId, fieldName, msg, _, identity[Option[List[A]]]))

  def validateRequiredSupportType[M[+_]: Web: Functor](fieldId: String, fieldName: String): M[FieldValidation[SupportType]] =
    // Fails with "must be valid" when the value is present but SupportType.parse rejects it.
    validateRequiredAndM[M, SupportType](fieldId, fieldName, "must be valid", SupportType.parse)

  def validateRequiredPluginSystemVersion[M[+_]: Web: Functor](fieldId: String, fieldName: String): M[FieldValidation[PluginSystemVersion]] =
    // Same pattern as the support type, using PluginSystemVersion.parse.
    validateRequiredAndM[M, PluginSystemVersion](fieldId, fieldName, "must be valid", PluginSystemVersion.parse)
}
