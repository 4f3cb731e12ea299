/*
 * Builds an ApplicationStore for one context type from an existing store for another, by
 * converting the context before each call. Each overridden operation wraps the underlying store's
 * Kleisli in a new one. That new Kleisli applies derive to the incoming context and runs the
 * underlying operation on the result, so the underlying effect (IO, OptionIO or StreamIO) passes
 * through unchanged. addOrReplaceVersion is final in ApplicationStore, so it is not overridden. It
 * computes the new version list itself and then reaches A through the delegated update.
 */
package com.atlassian.marketplace.model

import com.atlassian.marketplace.{OptionIO, StreamIO}
import scalaz.{Kleisli, OptionT, StreamT}
import scalaz.effect.IO

/**
 * Boilerplate-reduction helper for implementing ApplicationStore based on some other ApplicationStore we already have.
 * Given a function f: B => A and an ApplicationStore[A], every operation of the resulting ApplicationStore[B]
 * converts its context object with f and delegates to the ApplicationStore[A]:
 *
 *     DeriveApplicationStore(myConversionFunction _, aStore)
 */
trait DeriveApplicationStore[B, A] extends ApplicationStore[B] {
  /**
   * Each override delegates here and returns this store's effect as it is.
   */
  protected def A: ApplicationStore[A]
  /**
   * Called once per run of a returned Kleisli, not once per store.
   */
  protected def derive: B => A

  override def create(app: Long => Application): Kleisli[IO, B, Application] =
    // Nothing runs until the Kleisli is run with a B, and A.create is built lazily at that point.
    Kleisli { (b: B) => A.create(app).run(derive(b)) }

  override def findByName(name: String): Kleisli[OptionIO, B, Application] =
    Kleisli { (b: B) => A.findByName(name).run(derive(b)) }

  override def findByKey(key: String): Kleisli[OptionIO, B, Application] =
    Kleisli { (b: B) => A.findByKey(key).run(derive(b)) }

  override def findSummaryByKey(key: String): Kleisli[OptionIO, B, ApplicationSummary] =
    Kleisli { (b: B) => A.findSummaryByKey(key).run(derive(b)) }

  override def deleteVersion(app: Application, version: ApplicationVersion): Kleisli[IO, B, Unit] =
    Kleisli { (b: B) => A.deleteVersion(app, version).run(derive(b)) }

  override def update(oldApp: Application, newApp: Application): Kleisli[IO, B, Unit] =
    Kleisli { (b: B) => A.update(oldApp, newApp).run(derive(b)) }

  override def removeByKey(key: String): Kleisli[OptionIO, B, Boolean] =
    Kleisli { (b: B) => A.removeByKey(key).run(derive(b)) }

  override def findAll: Kleisli[StreamIO, B, Application] =
    Kleisli { (b: B) => A.findAll.run(derive(b)) }

  override def findAllWithStatus(status: ApplicationStatus): Kleisli[StreamIO, B, Application] =
    Kleisli { (b: B) => A.findAllWithStatus(status).run(derive(b)) }

  override def findAllSummariesWithStatus(status: ApplicationStatus): Kleisli[StreamIO, B, ApplicationSummary] =
    Kleisli { (b: B) => A.findAllSummariesWithStatus(status).run(derive(b)) }

  override def findById(id: Long): Kleisli[OptionIO, B, Application] =
    Kleisli { (b: B) => A.findById(id).run(derive(b)) }

  override def findByIds(ids: List[Long]): Kleisli[StreamIO, B, Application] =
    Kleisli { (b: B) => A.findByIds(ids).run(derive(b)) }
}

object DeriveApplicationStore {
  /**
   * Argument order is the function first, then the store it adapts.
   */
  def apply[A, B](f: B => A, underlying: ApplicationStore[A]): ApplicationStore[B] =
    new DeriveApplicationStore[B, A] {
      val A = underlying
      val derive = f
    }
}
