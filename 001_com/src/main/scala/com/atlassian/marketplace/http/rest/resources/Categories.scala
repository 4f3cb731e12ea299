/*
 * Serves two read-only REST endpoints that return category data as JSON. The route table built in
 * Get binds the all-categories path and the per-application path to two monadic handlers. Each
 * handler first requests caching for cacheTime and then queries the stores.
 */
package com.atlassian.marketplace.http.rest.resources

import com.atlassian.marketplace.auth.{Authentication, AuthenticationSupport}
import com.atlassian.marketplace.http.Web
import com.atlassian.marketplace.http.rest.representations.{RepresentationFactory, RepresentationParser}
import com.atlassian.marketplace.model.{ApplicationPluginsStore, ApplicationStore, CategoryStore, ConfigManager, ConnectionManager}
import com.atlassian.marketplace.{MApplication, MApplicationPlugins, MCategory, MConfig}
import bigtop.routes.core._
import org.scala_tools.time.Imports._
import scalaz.Monad
import scalaz.syntax.monad._

object Categories {

  val categories = "categories"

  val all = categories :/: end
  /**
   * StringArg captures the segment after "app", so a request to categories/app/foo calls getByApp
   * with "foo".
   */
  val byApp = categories :/: "app" :/: StringArg :/: end

  /**
   * Both handlers use this one five-minute duration.
   */
  val cacheTime = 5.minutes

  object Get {
    def apply[C: ApplicationPluginsStore : ApplicationStore : Authentication : AuthenticationSupport : ConnectionManager : CategoryStore : ConfigManager](context: C) = {

      new RestRoot(context) {
        // request.M supplies the effect type that the handlers run in for this request.
        all >> { run { getAll[request.M] } }
        byApp >> { (appKey: String) => run { getByApp[request.M](appKey) } }
      }
    }

    def getAll[M[+_]: Monad : MCategory : MConfig : Web] =
      for {
        _ <- Web.cacheFor[M](Categories.cacheTime)
        categories <- MCategory.findAllCategories[M]
      } yield {
        import net.liftweb.json.Serialization.write
        // Lift serialization needs these formats in implicit scope for write.
        implicit val formats = RepresentationParser.formats
        // only the category names are returned
        write(categories.map(_.name))
      }

    def getByApp[M[+_]: Monad : MApplication : MApplicationPlugins : MCategory : MConfig : Web](appKey: String) =
      for {
        _ <- Web.cacheFor[M](Categories.cacheTime)
        // The lookup result goes through Web.maybePass, and the app it yields supplies the _id
        // used in the next query.
        app <- MApplication.findApplicationByKey[M](appKey) >>= (Web.maybePass(_))
        categories <- MApplicationPlugins.findCategoriesForApplication[M](app._id)
      } yield RepresentationFactory.applicationCategoriesCollectionRepresentor((app, categories.toList)).representation.asJson
  }
}
