/*
 * Reads the fields of an add-on version form from the request in the effect `M` and either builds
 * a `BasicPluginVersionInfo` or returns a non-empty list of field failures. Most fields are
 * checked independently, so their failures add up. The marketplace part runs in three steps, and
 * the first failing step stops the rest: parse the type, check the type-dependent fields, then
 * check the binary URL. A "Marketplace" type makes several otherwise free choices mandatory. Admin
 * accounts skip the agreement check.
 */
package com.atlassian.marketplace.http.site.manage

import com.atlassian.marketplace.auth.Account
import com.atlassian.marketplace.model._
import com.atlassian.marketplace.http.Web
import com.atlassian.marketplace.http.site.{FieldValidation, FieldValidationFailure}
import java.net.URI
import java.util.Date
import scalaz._
import scalaz.std.option
import scalaz.syntax.equal._
import scalaz.syntax.monad._
import scalaz.syntax.show._
import scalaz.syntax.std.string._
import scalaz.syntax.validation._
import com.atlassian.marketplace.http

/**
 * `validate` passes `apply` by position, so these fields must stay in the same order as its nine
 * validations.
 */
case class BasicPluginVersionInfo(
  versionNumber: String,
  buildNumber: Plugin.BuildNumber,
  status: PluginVersionStatus,
  releaseDate: Date,
  releaseSummary: String,
  license: License,
  marketplaceInfo: MarketplaceInfo,
  focus: Option[VersionFocus],
  agreementAcceptance: Boolean)

object BasicPluginVersionInfo {
  /**
   * `map9` runs all nine validations and reports every failure together. A release date is
   * accepted only when `http.toDateTimeDisplay` parses it.
   */
  def validate[M[+_]: Monad: Web](a: Account): M[Validation[NonEmptyList[FieldValidationFailure], BasicPluginVersionInfo]] = {
    FieldValidation.ApplyM[M].map9(
      FieldValidation.validateRequiredM("version", "Version"),
      FieldValidation.validateRequiredLongM("buildNumber", "Build Number").map(_.map(Plugin.BuildNumber(_))),
      FieldValidation.validateRequiredAndM("status", "Published status", "must be valid", PluginVersionStatus.parse),
      FieldValidation.validateRequiredAndM("releaseDate", "Release Date", "must be a date",
          s => http.toDateTimeDisplay(s).toOption.map(_.toDate)),
      FieldValidation.validateRequiredM("releaseSummary", "Release Summary"),
      FieldValidation.validateRequiredAndM("license", "License", "must be valid", License.parse),
      validateMarketplaceTypeAndDependentInfo[M](a),
      FieldValidation.validateOptionalM("releaseFocus", "Release focus", "should be a valid option", VersionFocus.parse),
      validatePublisherAgreementAcceptance[M](a)
   )(BasicPluginVersionInfo.apply)
  }

  def validatePublisherAgreementAcceptance[M[+_]: Monad: Web](a: Account): M[Validation[NonEmptyList[FieldValidationFailure], Boolean]] =
    // Admins always get `false` without the request being read. Other accounts must send a value
    // that parses as a boolean.
    if (a.isAdmin) implicitly[Monad[M]].point(false.successNel)
    else FieldValidation.validateRequiredAndM("marketplaceAgreement", "Marketplace Agreement", "must be accepted", s => s.parseBoolean.toOption)

  def validateMarketplaceTypeAndDependentInfo[M[+_]: Monad: Web](a: Account): M[Validation[NonEmptyList[FieldValidationFailure], MarketplaceInfo]] = {
    def validateType =
      FieldValidation.toEitherT(
        FieldValidation.validateRequiredAndM("marketplaceType", "Marketplace Type", "must be valid", MarketplaceType.parse))

    // Each `>>=` in this chain runs only if the step before it succeeded. With a bad
    // `marketplaceType` and a missing binary URL, only the type failure is reported.
    FieldValidation.fromEitherT(
      validateType >>= (validatePaidViaAtlassianPluginVersion[M](_)) >>= (validateBinaryUrl[M](_)))
  }

  def validatePaidViaAtlassianPluginVersion[M[+_]: Monad: Web](marketplaceType: MarketplaceType): EitherT[M, NonEmptyList[FieldValidationFailure], (Boolean, Option[URI] => MarketplaceInfo)] =
    // Wrapping the result in `EitherT` lets it be chained after the type check.
    FieldValidation.toEitherT(validateVersionInfo[M](marketplaceType))

  // The first element tells whether a binary URL is required.
  def validateBinaryUrl[M[+_]: Monad: Web](d: (Boolean, Option[URI] => MarketplaceInfo)): EitherT[M, NonEmptyList[FieldValidationFailure], MarketplaceInfo] = {
    // The URL can only be checked here because it depends on the flag computed by the earlier
    // version-info step.
    def validate: EitherT[M, NonEmptyList[FieldValidationFailure], Option[URI]] =
      if (d._1)
        // A required URI is wrapped in `Some` so both branches yield `Option[URI]`.
        FieldValidation.toEitherT(FieldValidation.validateRequiredUri("binaryUrl", "Binary URL")).map(option.some(_))
      else
        FieldValidation.toEitherT(FieldValidation.validateOptionalUri("binaryUrl", "Binary URL"))

    // Passes the checked URI to the builder function, which finishes the `MarketplaceInfo`.
    validate.map(d._2)
  }

  /**
   * The four checks add up their failures. On success, the result pairs the `deployable` flag with
   * a function that still needs the binary URL. In `validateBinaryUrl`, `true` makes the URL
   * required.
   */
  private def validateVersionInfo[M[+_]: Monad: Web](marketplaceType: MarketplaceType) =
    FieldValidation.ApplyM[M].map4(
      pluginSystemVersionValidation[M](marketplaceType),
      pluginVersionStableValidation[M](marketplaceType),
      pluginVersionDeployableValidation[M](marketplaceType),
      pluginSupportTypeValidation[M](marketplaceType)
    ) { (pluginSystemVersion, stable, deployable, supportType) =>
      (deployable,
        { binUri: Option[URI] =>
          MarketplaceInfo(
            marketplaceType,
            pluginSystemVersion,
            stable,
            deployable,
            supportType,
            binUri)
        })
    }

  private def pluginSystemVersionValidation[M[+_]: Monad: Web](marketplaceType: MarketplaceType) =
    // The type-specific rule runs only after the required value has parsed. For example, a
    // "Marketplace" add-on with any system other than `PluginsTwo` fails.
    validateRequiredPluginSystemVersion("pluginSystemVersion", "Add-on type").map(_.flatMap { pluginSystemVersion =>
      if (marketplaceType === Marketplace && pluginSystemVersion =/= PluginsTwo)
        FieldValidationFailure("pluginSystemVersion", "Add-on type", "must be \"Plugins 2\" for a \"" + Marketplace.shows + "\" add-on").failNel[PluginSystemVersion]
      else
        pluginSystemVersion.successNel[FieldValidationFailure]
    })

  private def pluginVersionStableValidation[M[+_]: Monad: Web](marketplaceType: MarketplaceType) =
    // Reading this flag cannot fail by itself. Only a "Marketplace" type turns a `false` value
    // into a failure.
    Web.firstBooleanRqParam("stable").map { stable =>
      if (marketplaceType === Marketplace && !stable)
        FieldValidationFailure("stable", "Add-on version", "must be a stable release for a \"" + Marketplace.shows + "\" add-on").failNel[Boolean]
      else
        stable.successNel[FieldValidationFailure]
    }

  private def pluginVersionDeployableValidation[M[+_]: Monad: Web](marketplaceType: MarketplaceType) =
    Web.firstBooleanRqParam("deployable").map { deployable =>
      if (marketplaceType === Marketplace && !deployable)
        FieldValidationFailure("deployable", "Add-on version", "must be deployable for a \"" + Marketplace.shows + "\" add-on").failNel[Boolean]
      else
        deployable.successNel[FieldValidationFailure]
    }

  private def pluginSupportTypeValidation[M[+_]: Monad: Web](marketplaceType: MarketplaceType) =
    // For "Marketplace", `Unsupported` is rejected. The message names `VendorSupported` as the
    // required value.
    validateRequiredSupportType("supportType", "Support Type").map(_.flatMap { supportType =>
      if (marketplaceType === Marketplace && supportType === Unsupported)
        FieldValidationFailure("supportType", "Support Type", "must be \"" + (VendorSupported: SupportType).shows + "\" for a \"" + Marketplace.shows + "\" add-on").failNel[SupportType]
      else
        supportType.successNel[FieldValidationFailure]
    })
}
