/*
 * Handles the form post that adds a new add-on: `apply` checks the account and CSRF token, looks
 * up any payment-system product for the submitted key, and hands off to validation. `validate`
 * runs the field checks and, only when all pass, `mkPlugin` stores the uploaded icons and builds a
 * plugin constructor awaiting its id. `createPlugin` then persists and indexes it and may open an
 * approval request. Any failure stores flash messages and the submitted parameters and redirects
 * back to this form's `url`.
 */
package com.atlassian.marketplace.http.site.manage

import com.atlassian.marketplace.auth.Account
import com.atlassian.marketplace.external.ServiceError
import com.atlassian.marketplace.external.hamlet.HamsProduct
import com.atlassian.marketplace.http.{MClientSession, MFlashMessage, URL, Web, WebUpload}
import com.atlassian.marketplace.http.rest.representations.LinkFactory
import com.atlassian.marketplace.http.site._
import com.atlassian.marketplace.model._
import com.atlassian.marketplace._
import java.util.Date
import scalaz.{Monad, NonEmptyList, ValidationNel}
import scalaz.effect.MonadIO
import scalaz.syntax.monad._
import scalaz.syntax.traverse.{ToFunctorOps => _, _}
import scalaz.syntax.validation._
import scalaz.syntax.std.option._
import scalaz.std.option._

object ManageAddPlugin {
  import FieldValidation.{ApplyM, fromEitherT, handleFailure, toEitherT, validateRequiredAndMM, validateRequiredM}
  import LastRequestParams._
  import ManageAddPluginForm._
  import MFlashMessage.putFlashMessage
  import MHamlet.findHamsProductByKey
  import MPlugin.findPluginByKey
  import Plugin.createAndIndexM
  import Web._
  import WebUpload.rqFilePart

  def apply[M[+_]: MonadIO: Web: WebUpload: MAuth: MClientSession: MConfig: MFlashMessage: MApplication: MApplicationPlugins: MApprovals: MArtifactSubmission: MEmail: MFile: MHamlet: MPlugin: MSearch: MUser: MVendor: Renderer]: M[Unit] =
    for {
      a ← accountOrRedirect[M]
      _ ← Csrf.check[M](url)
      // With no `pluginKey` parameter the lookup is skipped and a successful `None` is used, so
      // validation still runs and then reports the key as missing.
      hamsProduct ← firstRqParam[M]("pluginKey") >>= (
        _.cata(findHamsProductByKey[M](_), none.success[ServiceError].point[M])
      )
      // A payment-system error stops the request before any field validation, showing its
      // validation message if it has one and a generic retry message otherwise.
      _ ← hamsProduct.fold(
        err ⇒
          putFlashMessage[M](
            "error",
            err.validationErrorOr("Unable to contact the payment system. Please try again later.")
          ) >>
            handleLastRqParams[M] >>
            Web.redirect[M](url),
        validateAndCreatePlugin[M](a, _)
      )
    } yield ()

  private def validateAndCreatePlugin[M[+_]: MonadIO: Web: WebUpload: MConfig: MFlashMessage: MApplication: MApplicationPlugins: MApprovals: MArtifactSubmission: MEmail: MFile: MPlugin: MSearch: MUser: MVendor: Renderer](
    a: Account,
    hamsProduct: Option[HamsProduct]
  ): M[Unit] = {
    // Add-ons with a marketplace-enabled version go straight to the pricing page; all others go to
    // their management page.
    def successUrl(p: Plugin): String =
      if (Plugin.hasMarketplaceEnabledVersion(p)) ManagePluginPricin.url(p.pluginKey)
      else ManagePluginByKey.url(p.pluginKey)

    for {
      v ← validate[M](hamsProduct, a)
      _ ← v.fold(
        failures ⇒ handleFailure[M](failures) >> Web.redirect[M](url),
        f ⇒ createPlugin[M](f, a) >>= (p ⇒ Web.redirect[M](successUrl(p)))
      )
    } yield ()
  }

  private def mkPlugin[M[+_]: MonadIO: Web: WebUpload: MFile](
    a: Account
  )(
    vendor: Vendor,
    name: String,
    pluginKey: String,
    categories: List[String],
    googleAnalyticsId: Option[String],
    summary: String,
    links: PluginLinks,
    version: PluginVersion
  ): M[Plugin.Id ⇒ Plugin] =
    for {
      approval ← firstBooleanRqParam[M]("approval")
      // An icon part with size 0 is treated as no upload, so an empty file input never creates an
      // image.
      defaultFile ← rqFilePart[M]("iconFile") map (_ filter (_.size > 0))
      default ← (defaultFile map (
        f ⇒ Image.createM[M](f, NonEmptyList(pluginKey, "icons", "default"))
      )).sequence
      tinyFile ← rqFilePart[M]("tinyIconFile") map (_ filter (_.size > 0))
      tiny ← (tinyFile map (
        f ⇒ Image.createM[M](f, NonEmptyList(pluginKey, "icons", "tiny"))
      )).sequence
      description ← firstRqParam[M]("description")
      mlabels ← marketingLabels[M](a)
      googleAnalytics ← firstRqParam[M]("googleAnalytics")
    } yield { id: Plugin.Id ⇒
      Plugin(
        _id = id,
        name = name,
        pluginKey = pluginKey,
        vendorId = vendor._id,
        description = description >>= (ContentSanitizer.sanitize(_).toOption),
        summary = some(summary),
        categories = categories,
        marketingLabels = mlabels,
        versions = List(version),
        approval = if (approval) PluginSubmitted else PluginDraft,
        lastModified = some(Modification(new Date, a.user._id)),
        icons = Icons(default.join, tiny.join),
        googleAnalyticsId = googleAnalytics,
        links = links
      )
    }

  private def marketingLabels[M[+_]: Monad: Web](a: Account): M[List[String]] =
    for {
      c ← firstBooleanRqParam[M]("codegeist2012Entry")
      // Only admins can set marketing labels; for anyone else the parameter is ignored. Example:
      // an admin sends `a`, `a` with the entry flag set, giving `codegeist2012 :: List(a)`.
      ls ← (if (a.isAdmin) rqParam[M]("marketingLabels") map (_.distinct) else Nil.point[M])
    } yield
      if (c && !ls.contains("codegeist2012"))
        "codegeist2012" :: ls
      else ls

  private def validate[M[+_]: MonadIO: Web: WebUpload: MApplication: MFile: MPlugin: MUser: MVendor](
    hamsProduct: Option[HamsProduct],
    a: Account
  ): M[ValidationNel[FieldValidationFailure, Plugin.Id ⇒ Plugin]] = {
    // `mkPlugin` yields `M[Plugin.Id ⇒ Plugin]` inside the validation, so `sequence` turns a
    // success into an action to run and a failure into a plain value. After `join`, icon images
    // are created only when all eight checks succeed.
    ApplyM[M].map8(
      validateVendorParam[M](a),
      validateRequiredM[M]("name", "Add-on Name"),
      validateNewPluginKeyParam[M](hamsProduct),
      validateCategories[M],
      validateGoogleAnalyticsParam[M],
      validateRequiredM[M]("summary", "Summary"),
      validatePluginLinks[M],
      createPluginVersion[M](a)
    )(mkPlugin[M](a)).map(_.sequence).join
  }

  private def validateNewPluginKeyParam[M[+_]: Monad: Web: MPlugin](
    hamsProduct: Option[HamsProduct]
  ): M[ValidationNel[FieldValidationFailure, String]] = {
    // a key is new when neither a plugin nor a HAMS product already uses it
    def isNewKey(s: String) =
      // The key counts as taken if a plugin already has it or if a payment-system product was
      // found for it in `apply`.
      findPluginByKey[M](s) map (_.cata(_ ⇒ None, hamsProduct.cata(_ ⇒ None, s.some)))
    def hasRightCharacters(s: String) =
      // The pattern is anchored at both ends, so `find` must match the whole string; an empty
      // string matches here and is left to the required-field check.
      if ("""^[A-Za-z0-9\.\-_:]*$""".r.pattern.matcher(s).find()) Some(s) else None
    def isNotBlacklisted(s: String) =
      // These words are reserved; a key equal to one of them is rejected with "must be valid".
      if (!List("create", "popular", "trending", "top-grossing", "recent", "atlassian", "app", ":key", "search", "delete")
            .contains(s))
        Some(s)
      else None

    def validateKey(msg: String)(v: String ⇒ M[Option[String]]) =
      toEitherT(validateRequiredAndMM("pluginKey", "Add-on Key", msg, v))
    // Chaining through `EitherT` stops at the first failed check, so only one key message is
    // reported, and uniqueness is checked before format.
    fromEitherT(validateKey("must be unique")(isNewKey) >>
      validateKey("can only contain letters, numbers, periods, dashes, and underscores")(s ⇒ hasRightCharacters(s).point[M]) >>
      validateKey("must be valid")(s ⇒ isNotBlacklisted(s).point[M]))
  }

  private def createPlugin[M[+_]: Monad: Web: MConfig: MApplicationPlugins: MApprovals: MArtifactSubmission: MEmail: MPlugin: MSearch: MVendor: Renderer](
    f: Plugin.Id ⇒ Plugin,
    a: Account
  ): M[Plugin] =
    for {
      p ← createAndIndexM[M](f)
      _ ← deleteUsedUpload[M](a)
      links ← LinkFactory.pluginAndVersionToLinker(p → p.latest).linksM(Some(a))
      baseUri ← MConfig.configBaseUri[M]
      // Links are turned into absolute URLs against the configured base URI, or the root URI when
      // none is set.
      absLinks = links map (l ⇒ l.copy(href = URL.makeAbsolute(l.href, baseUri getOrElse AbsoluteURI.root)))
      approval ← Web.firstBooleanRqParam[M]("approval")
      // An approval request is opened only when the submitter asked for approval and the add-on
      // has a marketplace-enabled version; draft add-ons create no issue.
      _ ← if (approval && Plugin.hasMarketplaceEnabledVersion(p)) createApprovalIssueAndEmail[M](a, p, p.latest)
          else ().point[M]
    } yield p
}
