package com.atlassian.marketplace.model

import com.atlassian.marketplace.{OptionIO, StreamIO}
import scalaz.{Kleisli, OptionT, StreamT}
import scalaz.effect.IO
import scalaz.syntax.order._

/**
 * A type class for a data store that supports creating and accessing Application objects, given some context
 * or connection object of type C.
 *
 * Each operation returns a Kleisli that takes the context object of type C:
 *
 *     def findByName(name: String): Kleisli[OptionIO, C, Application]
 *
 * is run with a call of the form:
 *
 *     applicationStore.findByName(name).run(c)
 *
 * The lookup methods return an OptionT, the search methods such as findAll return a StreamT, and the
 * data-store-updating methods return IO.
 */
trait ApplicationStore[C] {

  /**
   * Creates an Application built by the given function.
   */
  def create(app: Long => Application): Kleisli[IO, C, Application]

  /**
   * Takes both the previous and the replacement Application; addOrReplaceVersion relies on this to
   * write its copied value.
   */
  def update(oldApp: Application, newApp: Application): Kleisli[IO, C, Unit]

  /**
   * Returns the Application (if any) with the given name.
   */
  def findByName(name: String): Kleisli[OptionIO, C, Application]

  /**
   * Returns the Application (if any) with the given key.
   */
  def findByKey(key: String): Kleisli[OptionIO, C, Application]

  /**
   * Returns only the summary data for the Application with the given key, if any.
   */
  def findSummaryByKey(key: String): Kleisli[OptionIO, C, ApplicationSummary]

  /**
   * Deletes the Application (if any) with the given key.
   */
  def removeByKey(key: String): Kleisli[OptionIO, C, Boolean]

  /**
   * Returns the Application with the given ID (if any).
   */
  def findById(id: Long): Kleisli[OptionIO, C, Application]

  /**
   * Returns all Applications in the data store.
   */
  def findAll: Kleisli[StreamIO, C, Application]

  /**
   * Returns all Applications with the given status.
   */
  def findAllWithStatus(status: ApplicationStatus): Kleisli[StreamIO, C, Application]

  /**
   * Performs the same query as findAllWithStatus, but returns only the summary data for each Application.
   */
  def findAllSummariesWithStatus(status: ApplicationStatus): Kleisli[StreamIO, C, ApplicationSummary]

  /**
   * Returns all Applications that have one of the provided IDs (if any).
   */
  def findByIds(ids: List[Long]): Kleisli[StreamIO, C, Application]

  /**
   * Replaces any version with the same build number by v, keeping the versions sorted by build number.
   */
  final def addOrReplaceVersion(o: Application, v: ApplicationVersion): Kleisli[IO, C, Unit] = {
    // Every existing version with v's build number is dropped, then v is added and the list sorted
    // ascending. Versions built 1, 3, 5 with a new v built 3 end as 1, v, 5; duplicates of that
    // build number collapse into v.
    val versions = (v :: o.versions.filter(_.buildNumber /== v.buildNumber)).sortWith(_.buildNumber < _.buildNumber)
    // Only the versions change; every other field is kept from o.
    val n = o.copy(versions = versions)
    // The unmodified o goes in as oldApp, so a caller must pass the Application as it was loaded,
    // not one already edited.
    update(o, n)
  }

  /**
   * Removes a version from an Application, if present.
   */
  def deleteVersion(o: Application, v: ApplicationVersion): Kleisli[IO, C, Unit]
}

object ApplicationStore {
  /**
   * Summons the ApplicationStore instance from implicit scope.
   */
  def apply[C: ApplicationStore]: ApplicationStore[C] = implicitly[ApplicationStore[C]]
}
