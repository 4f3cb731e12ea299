/*
 * Builds the Marketplace REST servlet for a context value whose type must supply instances of
 * every store and service listed as context bounds. The servlet mixes in route helpers, Scentry
 * authentication with a Basic strategy, and file uploads. Each request passes through the before
 * filter, which marks it as JSON, then the route matching its method and path, then the after
 * filter, which adds a CORS header to GET responses. Authentication state lives only in an already
 * existing HTTP session, so authenticating never starts a session.
 */
package com.atlassian.marketplace.http.rest.resources

import com.atlassian.marketplace.auth._
import com.atlassian.marketplace.http._
import com.atlassian.marketplace.http.rest.representations._
import com.atlassian.marketplace.model._
import com.atlassian.marketplace.search.Search
import com.atlassian.marketplace.external.greenzone._
import com.atlassian.marketplace.external.akismet.Akismet
import com.atlassian.marketplace.external.hamlet.{Hamlet, HamletCache}
import com.atlassian.marketplace.files.FileStore
import com.atlassian.marketplace.model.spamhaus.SpamHaus
import com.atlassian.marketplace.model.stats.{AggregateDownloadTallyStore, AggregatePluginStatsStore, DownloadTallyStore}
import bigtop.routes.scalatra._
import net.liftweb.json.{NoTypeHints, Serialization}
import org.joda.time.Duration
import org.scala_tools.time.Imports._
import org.scalatra._
import org.scalatra.servlet.FileUploadSupport
import org.scalatra.auth._
import javax.servlet.http.HttpSession
import scalaz.Scalaz._

object RestServlet
{
  /**
   * The servlet is built anew on each call. Each context bound is resolved at the call site, so a
   * context type missing any one instance fails to compile.
   */
  def apply[C
    : ConnectionManager
    : Search
    : Authentication
    : AggregateDownloadTallyStore
    : ArtifactSubmissionStore
    : DataCollectionStore
    : DownloadTallyStore
    : PluginStore
    : ApplicationStore
    : ApplicationPluginsStore
    : VendorStore
    : UserStore
    : FileStore
    : ConfigManager
    : AggregatePluginStatsStore
    : RememberMe
    : Hamlet
    : HamletCache
    : ReviewStore
    : CategoryStore
    : NotificationSettingsStore
    : GreenzoneSales
    : SearchHistoryStore
    : Akismet
    : SpamHaus](context: C) =

    new ScalatraServlet
      with BigtopRoutes
      with AuthenticationSupport[C]
      with FileUploadSupport {

      self =>

      // The implicit instances come from the context bounds, and the servlet itself is the
      // implicit authentication support.
      val AuthN = Authentication[C]
      implicit val AuthenticationSupportN = self
      override val UserS = UserStore[C]
      override implicit val RememberM = RememberMe[C]
      val ctx = context

      /**
       * Retrieves the session associated with this request without
       * creating one; returns null when the request has no session.
       */
      override implicit def session(implicit request: javax.servlet.http.HttpServletRequest): HttpSession = request.getSession(false)

      val scentryConfig = new ScentryConfig {}

      override protected def configureScentry: Unit = {
        // Each operation uses only a session that already exists. With no session, get returns
        // null, while set and invalidate do nothing.
        scentry.store = new ScentryAuthStore.ScentryAuthStore {
          def get(implicit request: javax.servlet.http.HttpServletRequest, response: javax.servlet.http.HttpServletResponse): String = {
            Option(session).map(_.getAttribute(Scentry.scentryAuthKey).asInstanceOf[String]).orNull
          }
          def set(value: String)(implicit request: javax.servlet.http.HttpServletRequest, response: javax.servlet.http.HttpServletResponse) {
            Option(session).foreach(_.setAttribute(Scentry.scentryAuthKey, value))
          }
          def invalidate()(implicit request: javax.servlet.http.HttpServletRequest, response: javax.servlet.http.HttpServletResponse) {
            Option(session).foreach(_.invalidate())
          }
        }
      }

      override protected def registerAuthStrategies: Unit = {
        // The strategy is rebuilt on each lookup from the context, this servlet and its realm.
        scentry.register("Basic", _ => BasicAuthStrategy[C](ctx, this, realm))
      }

      // Returns the API's entry index: a JSON object whose "links" list points to each top-level
      // resource.
      def root: String = {
        // The URL serializer lets the URL values inside each Link be written as JSON.
        implicit val formats = (Serialization.formats(NoTypeHints) +
          new UrlSjsonSerializer)

        val links = List(Link(URL("/rest/1.0/"), "self"),
          Link(Resources.Reference.root, "reference"),
          Link(Resources.Plugins.all, "plugins"),
          Link(Resources.Applications.all, "applications"),
          Link(Resources.Statistics.root, "statistics"),
          Link(Resources.Vendors.all, "vendors"),
          Link(Categories.all, "categories"),
          Link(Resources.Users.all, "users"),
          Link(Resources.NotificationSettings.root, "notifications")
        )
        val maxAge : Duration = 5.minutes
        // The caching effect is built for this servlet, run against ctx and performed immediately,
        // so it takes place before the body is serialized and returned. Here it caches publicly
        // for 5 minutes.
        cacheForK[C](this)(maxAge, publicly = true).run(ctx).unsafePerformIO
        Serialization.write(Map("links" -> links))
      }

      // Runs before every route, so each response is labelled application/json unless a route
      // changes it.
      before() { contentType = "application/json" }

      after() {
        // An Origin header is echoed back as given. Without one, the value falls back to "*". Only
        // GET responses receive the header.
        val origin = Option(request.getHeader("Origin")).getOrElse("*")
        if (request.getMethod === "GET") response.addHeader("Access-Control-Allow-Origin", origin)
      }

      // Scalatra 2.3 answers 405 when another method's route has the path; a route that passed found nothing there.
      methodNotAllowed { _ => doNotFound() }

      get("/") { root }

      // Each read route comes from a resource object built from ctx. Reference is the only one
      // built without the context.
      get(Resources.Applications.Get(ctx))
      get(Resources.Plugins.Get(ctx))
      get(Categories.Get(ctx))
      get(Resources.Statistics.Get(ctx))
      get(Resources.Vendors.Get(ctx))
      get(Resources.Users.Get(ctx))
      get(Resources.Reference.Get())
      get(Resources.NotificationSettings.Get(ctx))
      get(Resources.MacProxy.Get(ctx))

      // For the write routes, each block yields an empty string as the response body.
      post(Resources.Plugins.Post(ctx)) { "" }
      post(Resources.NotificationSettings.Post(ctx)) { "" }
      post(Resources.MacProxy.Post(ctx)) { "" }
      post(Uploads.Post(ctx)) { "" }

      put(Resources.Applications.Put(ctx)) { "" }
      put(Resources.Plugins.Put(ctx)) { "" }

      delete(Resources.Applications.Delete(ctx)) { "" }
      delete(Resources.Vendors.Delete(ctx)) { "" }
      delete(Resources.Plugins.Delete(ctx)) { "" }
      delete(Resources.NotificationSettings.Delete(ctx)) { "" }
      delete(Uploads.Delete(ctx)) { "" }
    }
}
