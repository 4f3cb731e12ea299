/*
 * Builds each type class instance the application needs for ApplicationContext by lifting an
 * instance written for a narrower context through a projection out of ApplicationContext. Most
 * store instances come from the Mongo context through the shared getMongo projection. The search,
 * external-service, mail and spam-check instances instead project their own case-class fields.
 * Authentication is written by hand, because the context holds either a test-users context or a
 * crowd context, and each call must be sent to whichever side is present. Configuration values are
 * exposed as Kleisli readers over the config field.
 */
package com.atlassian.marketplace.context

import com.atlassian.marketplace._
import com.atlassian.marketplace.auth.crowd.CrowdAuthenticationContext
import com.atlassian.marketplace.auth.{Account, TestUsersAuthenticationContext}
import com.atlassian.marketplace.external.akismet.AkismetContext
import com.atlassian.marketplace.external.answers.AtlassianAnswersContext
import com.atlassian.marketplace.external.approvals.ApprovalsJiraContext
import com.atlassian.marketplace.external.greenzone.GreenzoneContext
import com.atlassian.marketplace.external.hamlet.{HamletCacheContext, HamletContext}
import com.atlassian.marketplace.files.DeriveFileStore
import com.atlassian.marketplace.model._
import com.atlassian.marketplace.http.EmailSenderContext
import com.atlassian.marketplace.model.spamhaus.SpamHausContext
import com.atlassian.marketplace.model.stats._
import com.atlassian.marketplace.model.mongo.MongoContext
import com.atlassian.marketplace.search.DeriveSearch
import com.atlassian.marketplace.search.solr.Solr

import scalaz._
import Scalaz._
import scalaz.effect.IO

/**
 * All application-level data and behavior. This is the context type from which the
 * application's type class instances are derived.
 */
case class ApplicationContext(
  search: Solr[MongoContext],
  auth: Either[TestUsersAuthenticationContext, CrowdAuthenticationContext],
  mongo: MongoContext,
  hamlet: external.hamlet.HamletContext,
  hamletCache: external.hamlet.HamletCacheContext,
  answers: external.answers.AtlassianAnswersContext,
  approvalsJira: external.approvals.ApprovalsJiraContext,
  emailSender: EmailSenderContext,
  spamhaus: SpamHausContext,
  greenzone: external.greenzone.GreenzoneContext,
  akismet: AkismetContext,
  config: AppConfig)

/**
 * Every instance here is a lazy val, so each is built when it is first resolved or accessed rather
 * than when the companion object initializes.
 */
object ApplicationContext
{
  // A function that works for any B with an F[B] instance; used to dispatch to whichever
  // authentication context is present.
  trait ForallTC[F[_], A] {
    /**
     * B is chosen by the caller, so one ForallTC value can be applied to either authentication
     * context as long as an F[B] instance is found for it.
     */
    def apply[B: F](b: B): A
  }

  /**
   * Unlike most derivations below, this one takes the projection and the SolrSearch instance in a
   * single argument list, with the projection written out as a lambda.
   */
  implicit lazy val ApplicationSearch = DeriveSearch[Solr[MongoContext], ApplicationContext] (
    c => c.search,
    Solr.SolrSearch[MongoContext]
  )

  /**
   * Each external-service derivation takes the field projection in the first argument list and the
   * concrete implementation in the second, a curried shape.
   */
  implicit lazy val HamletApp = external.hamlet.DeriveHamlet[HamletContext, ApplicationContext](
    _.hamlet)(HamletContext.HamletImpl
  )

  implicit lazy val HamletCacheApp = external.hamlet.DeriveHamletCache[HamletCacheContext, ApplicationContext](
    _.hamletCache)(HamletCacheContext.HamletCacheImpl
  )

  implicit lazy val AnswersApp = external.answers.DeriveAtlassianAnswers[AtlassianAnswersContext, ApplicationContext](
    _.answers)(AtlassianAnswersContext.AtlassianAnswersImpl
  )

  implicit lazy val ApprovalsJiraApp = external.approvals.DeriveApprovalsJira[ApprovalsJiraContext, ApplicationContext](
    _.approvalsJira)(ApprovalsJiraContext.ApprovalsJiraImpl
  )

  implicit lazy val EmailSenderApp = http.DeriveEmailSender[EmailSenderContext, ApplicationContext](
    _.emailSender)(EmailSenderContext.EmailSenderImpl
  )

  implicit lazy val GreenzoneSalesApp = external.greenzone.DeriveGreenzoneSales[GreenzoneContext, ApplicationContext](
    _.greenzone)(GreenzoneContext.GreenzoneSalesImpl
  )

  implicit lazy val AkismetApp = external.akismet.DeriveAkismet[AkismetContext, ApplicationContext](
    _.akismet)(AkismetContext.AkismetImpl
  )

  // Shared by the Mongo-backed instances below
  private val getMongo = (c: ApplicationContext) => c.mongo

  /**
   * Projects ApplicationContext to its mongo field and reuses the MongoContext connection manager,
   * the same pattern as the Mongo-backed stores that follow.
   */
  implicit lazy val ConnectionManagerApplication = DeriveConnectionManager[MongoContext, ApplicationContext](
    getMongo)(
    MongoContext.ConnectionManagerMongo
  )

  // Authentication

  implicit lazy val RememberMeApplication = auth.DeriveRememberMe[MongoContext, ApplicationContext](
    getMongo)(
    MongoContext.RememberMeMongo
  )

  /**
   * Written explicitly instead of derived, because the auth field is an Either and no single
   * projection yields one context type.
   */
  implicit lazy val ApplicationAuthentication: auth.Authentication[ApplicationContext] =
    new auth.Authentication[ApplicationContext] {
      // Folds the Either: a Left, TestUsersAuthenticationContext, and a Right,
      // CrowdAuthenticationContext, are each passed to f. The Authentication instance for that
      // concrete type is resolved at each call to f, so both sides must have one in implicit
      // scope.
      def run[A](c: ApplicationContext)(f: ForallTC[auth.Authentication, A]): A =
        c.auth.fold(
          tu => f(tu),
          crowd => f(crowd)
        )
      // The only operation that is not a Kleisli: it takes the context directly and passes the
      // user store and credentials on unchanged to the selected context's authenticate.
      def authenticate[U: UserStore](u: String, p: String)(c: ApplicationContext)(users: U): OptionT[IO, Account] =
        // The anonymous ForallTC fixes the result type to OptionT[IO, Account], so both branches
        // of the fold yield the same type and no cast is needed.
        run(c)(new ForallTC[auth.Authentication, OptionT[IO, Account]] {
          def apply[B: auth.Authentication](b: B) = auth.Authentication[B].authenticate(u, p)(b)(users)
        })
      // Wraps the dispatch in a Kleisli, so the context is supplied later and the stream of group
      // names comes from whichever authentication backend it holds.
      def findGroupMemberships(u: String) =
        Kleisli[StreamIO, ApplicationContext, String]((c: ApplicationContext) => run(c)(new ForallTC[auth.Authentication, StreamT[IO,String]] {
          def apply[B: auth.Authentication](b: B) = auth.Authentication[B].findGroupMemberships(u)(b)
        }))
      // The User.Id => User builder and the password are forwarded unchanged. The IO[Boolean]
      // result is whatever the selected backend returns.
      def addUser(f: User.Id => User, p: String) =
        Kleisli((c: ApplicationContext) => run(c)(new ForallTC[auth.Authentication, IO[Boolean]] {
          def apply[B: auth.Authentication](b: B) = auth.Authentication[B].addUser(f, p)(b)
        }))
      // Same dispatch pattern as addUser: the context chooses the backend, and the Boolean from
      // that backend's updatePassword is returned as is.
      def updatePassword(u: String, p: String) =
        Kleisli((c: ApplicationContext) => run(c)(new ForallTC[auth.Authentication, IO[Boolean]] {
          def apply[B: auth.Authentication](b: B) = auth.Authentication[B].updatePassword(u, p)(b)
        }))
      // Checks existence only in the authentication backend selected by the context's auth field,
      // never in both.
      def userExists(u: String) =
        Kleisli((c: ApplicationContext) => run(c)(new ForallTC[auth.Authentication, IO[Boolean]] {
          def apply[B: auth.Authentication](b: B) = auth.Authentication[B].userExists(u)(b)
        }))
    }

  // Stats

  implicit lazy val AggregatePluginStatsStoreApp = stats.DeriveAggregatePluginStatsStore[MongoContext, ApplicationContext](
    getMongo)(
    MongoContext.AggregatePluginStatsStoreMongoContext
  )

  // Artifact submissions

  implicit lazy val ArtifactSubmissionStore = DeriveArtifactSubmissionStore[MongoContext, ApplicationContext](
    getMongo)(
    MongoContext.ArtifactSubmissionStoreMongo
  )

  // Download stats

  implicit lazy val DownloadStoreApp = DeriveDownloadStore[MongoContext, ApplicationContext](
    getMongo)(
    MongoContext.DownloadStoreMongoContext
  )

  /**
   * Takes getMongo and the instance in one argument list rather than two. The curried call form
   * used elsewhere would not match this signature.
   */
  implicit lazy val DownloadTallyStoreApp = stats.DeriveDownloadTallyStore[MongoContext, ApplicationContext](
    getMongo,
    MongoContext.DownloadTallyStoreMongoContext
  )

  implicit lazy val AggregateDownloadTallyStoreApp = stats.DeriveAggregateDownloadTallyStore[MongoContext, ApplicationContext](
    getMongo)(
    MongoContext.AggregateDownloadTallyStoreMongoContext
  )

  // Entities

  implicit lazy val PluginStoreApp = DerivePluginStore[MongoContext, ApplicationContext](
    getMongo)(
    MongoContext.PluginStoreMongoContext
  )

  implicit lazy val ReviewStoreApp = DeriveReviewStore[MongoContext, ApplicationContext](
    getMongo)(
    MongoContext.ReviewStoreMongoContext
  )

  implicit lazy val ApplicationPluginsStoreApp = DeriveApplicationPluginsStore[MongoContext, ApplicationContext](
    getMongo)(
    MongoContext.ApplicationPluginsStoreMongoContext
  )

  /**
   * As with DownloadTallyStoreApp, the projection and the Mongo instance share one argument list.
   */
  implicit lazy val FileStoreApp = DeriveFileStore[MongoContext, ApplicationContext](
    getMongo,
    MongoContext.FileStoreMongoContext
  )

  /**
   * Also single-list, the same shape as FileStoreApp.
   */
  implicit lazy val ApplicationStoreApp = DeriveApplicationStore[MongoContext, ApplicationContext](
    getMongo,
    MongoContext.ApplicationStoreMongoContext
  )

  implicit lazy val CountryStoreApp = DeriveCountryStore[MongoContext, ApplicationContext](
    getMongo)(
    MongoContext.CountryStoreMongo
  )

  implicit lazy val CategoryStoreApp = DeriveCategoryStore[MongoContext, ApplicationContext](
    getMongo)(
    MongoContext.CategoryStoreMongo
  )

  implicit lazy val VendorStoreApp = DeriveVendorStore[MongoContext, ApplicationContext](
    getMongo)(
    MongoContext.VendorStoreMongo
  )

  implicit lazy val PendingHamsAddOnStoreApp = DerivePendingHamsAddOnStore[MongoContext, ApplicationContext](
    getMongo)(
    MongoContext.PendingHamsAddOnStoreMongo
  )

  // Submissions

  implicit lazy val PluginSubmissionStore = DerivePluginSubmissionStore[MongoContext, ApplicationContext](
    getMongo)(
    MongoContext.PluginSubmissionStoreMongo
  )

  // Users

  implicit lazy val UserStoreApp = DeriveUserStore[MongoContext, ApplicationContext](
    getMongo)(
    MongoContext.UserStoreMongo
  )

  /**
   * Single-list form again, unlike the curried user and entity stores around it.
   */
  implicit lazy val MarketingLabelStoreApp = DeriveMarketingLabelStore[MongoContext, ApplicationContext](
    getMongo,
    MongoContext.MarketingLabelStoreMongo
  )

  // Data collection requests

  implicit lazy val DataCollectionStoreApp = model.DeriveDataCollectionStore[MongoContext, ApplicationContext](
    getMongo)(
    MongoContext.DataCollectionStoreMongoContext
  )

  // SpamHaus

  implicit lazy val SpamHausApp = model.spamhaus.DeriveSpamHaus[SpamHausContext, ApplicationContext](
    _.spamhaus)(SpamHausContext.SpamHausImpl
  )

  // Notifications

  implicit lazy val NotificationSettingsStoreApp = DeriveNotificationSettingsStore[MongoContext, ApplicationContext](
    getMongo)(
    MongoContext.NotificationSettingsStoreMongo
  )

  // Search History

  implicit lazy val SearchHistoryStoreApp = DeriveSearchHistoryStore[MongoContext, ApplicationContext](
    getMongo)(
    MongoContext.SearchHistoryStoreMongo
  )

  /**
   * Every member is a Kleisli reading one field of config, so configuration is always taken from
   * the context passed in and never cached here.
   */
  implicit lazy val ConfigManagerApplication: ConfigManager[ApplicationContext] =
    new ConfigManager[ApplicationContext] {
      // No point[Id] here, so the Kleisli's effect type comes directly from the type of
      // config.baseUri, as it does for cloudfront and greenzone.
      val baseUri = Kleisli((_: ApplicationContext).config.baseUri)
      // point[Id] lifts the plain value into the Id monad, which is the identity, giving a Kleisli
      // over Id that reads the field with no effect.
      val macBaseUri = Kleisli((_: ApplicationContext).config.macBaseUri.point[Id])
      val answersWebUri = Kleisli((_: ApplicationContext).config.answers.webUri.point[Id])
      // Reads the nested hamlet.hams setting. hamletCache below reads the sibling cache field of
      // the same hamlet section.
      val hams = Kleisli((_: ApplicationContext).config.hamlet.hams.point[Id])
      val hamletCache = Kleisli((_: ApplicationContext).config.hamlet.cache.point[Id])
      val email = Kleisli((_: ApplicationContext).config.email.point[Id])
      // Like baseUri, config.cloudfront is used without lifting, so its own type fixes the
      // Kleisli's effect.
      val cloudfront = Kleisli((_: ApplicationContext).config.cloudfront)
      val greenzone = Kleisli((_: ApplicationContext).config.greenzone)
      val cache = Kleisli((_: ApplicationContext).config.cache.point[Id])
      val abtest = Kleisli((_: ApplicationContext).config.abtest.point[Id])
      val esi = Kleisli((_: ApplicationContext).config.esi.point[Id])
    }
}
