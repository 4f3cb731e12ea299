package com.atlassian.marketplace.http.site

import com.atlassian.marketplace.{AbsoluteURI, MConfig, returning}
import com.atlassian.marketplace.auth.{Authentication, AuthenticationSupport, RememberMe}
import com.atlassian.marketplace.external.akismet.Akismet
import com.atlassian.marketplace.external.answers.AtlassianAnswers
import com.atlassian.marketplace.external.approvals.ApprovalsJira
import com.atlassian.marketplace.external.hamlet.{Hamlet, HamletCache}
import com.atlassian.marketplace.files.FileStore
import com.atlassian.marketplace.http.{EmailSender, FilterBy, MFlashMessage, ScalatraFunctions, ScalatraServletWebSupport, ScalatraWebUploadSupport, WebUpload}
import com.atlassian.marketplace.http.site.admin.{AdminApps, AdminEditMarketingLabelForm, AdminReviewBanners, AdminReviewPlugins}
import com.atlassian.marketplace.http.site.plugins.PluginsByApp
import com.atlassian.marketplace.http.site.search.SimpleSearch
import com.atlassian.marketplace.model.{ApplicationPluginsStore, ApplicationStore, CategoryStore, ConfigManager, ConnectionManager, CountryStore, DownloadStore, MarketingLabelStore, NotificationSettingsStore, PendingHamsAddOnStore, PluginStore, PluginSubmissionStore, SearchHistoryStore, UserStore, VendorStore}
import com.atlassian.marketplace.model.stats.DownloadTallyStore
import com.atlassian.marketplace.search.Search
import com.atlassian.marketplace.soy.AmktFunctionsModule
import com.google.inject.Guice
import com.google.template.soy.{SoyFileSet, SoyModule}
import com.google.template.soy.data.SoyMapData
import org.fusesource.scalate.{Binding, Template, TemplateEngine, TemplateSource}
import org.fusesource.scalate.layout.DefaultLayoutStrategy
import org.scalatra.{FlashMapSupport, ScalatraServlet}
import org.scalatra.auth.ScentryConfig
import org.scalatra.servlet.FileUploadSupport
import scalaz.Kleisli
import scalaz.effect.IO

/**
 * The website, mounted at the root: the routes of the site's handlers, run as Kleisli arrows over the context, with the
 * pages rendered by the precompiled Scalate views under `views` inside `/layouts/default.ssp`.
 */
object WebsiteServlet {
  /** Views whose class names do not follow Scalate's naming, by the URI they are rendered under. */
  val named = Map(
    "/views/login/login.ssp" -> "views.login.LoginTemplate",
    "/views/profile/details.ssp" -> "views.profile.DetailsTemplate",
    "/views/profile/forgot.ssp" -> "views.profile.ForgotTemplate",
    "/views/vendor/details.ssp" -> "views.vendor.DetailsSsp",
    "/views/flash-messages.ssp" -> "views.$_scalate_$flash-messages_ssp")

  /** Every `.soy` file under `js/layouts` on the classpath, compiled on first use. */
  private lazy val tofu = {
    val files = Guice.createInjector(new SoyModule, new AmktFunctionsModule).getInstance(classOf[SoyFileSet.Builder])
    def add(d: java.io.File): Unit = d.listFiles foreach { f =>
      if (f.isDirectory) add(f) else if (f.getName endsWith ".soy") files.add(f)
    }
    add(new java.io.File(getClass.getClassLoader.getResource("js/layouts").toURI))
    files.build.compileToTofu
  }

  def soy(template: String): SoyMapData => String = data => tofu.newRenderer(template).setData(data).render

  def apply[C
    : ConnectionManager
    : Search
    : Authentication
    : DownloadTallyStore
    : PluginStore
    : ApplicationStore
    : ApplicationPluginsStore
    : FileStore
    : CountryStore
    : CategoryStore
    : VendorStore
    : PendingHamsAddOnStore
    : UserStore
    : MarketingLabelStore
    : DownloadStore
    : PluginSubmissionStore
    : ConfigManager
    : Hamlet
    : HamletCache
    : AtlassianAnswers
    : ApprovalsJira
    : EmailSender
    : RememberMe
    : NotificationSettingsStore
    : SearchHistoryStore
    : Akismet](context: C) =

    new ScalatraServlet
      with ScalatraFunctions[C]
      with ScalatraServletWebSupport[C]
      with ScalatraWebUploadSupport[C]
      with AuthenticationSupport[C]
      with FlashMapSupport
      with FileUploadSupport {

      val ctx = context
      val ConnectionM = ConnectionManager[C]
      val AuthN = Authentication[C]
      override val UserS = UserStore[C]
      override implicit val RememberM = RememberMe[C]
      implicit val AuthS: AuthenticationSupport[C] = this
      def kernel = this

      val scentryConfig = (new ScentryConfig {}).asInstanceOf[ScentryConfiguration]

      implicit val ScalatraWebUpload = new WebUpload[({type L[A] = Kleisli[IO, C, A]})#L] {
        def rqFilePart(name: String) = Kleisli(_ => IO(fileParams(request).get(name) map toUploadedFile))
      }

      implicit val FlashK: MFlashMessage[KIO] = new MFlashMessage[KIO] {
        def getFlashMessage(key: String) = Kleisli(_ => IO(flash.get(key)))
        def putFlashMessage(key: String, value: Any) = Kleisli(_ => IO(flash.update(key, value)))
      }

      lazy val engine = returning(new TemplateEngine {
        override def load(source: TemplateSource, extraBindings: Traversable[Binding]) =
          named.get(source.uri).map(Class.forName(_).newInstance.asInstanceOf[Template]) getOrElse super.load(source, extraBindings)
      })(e => e.layoutStrategy = new DefaultLayoutStrategy(e, "/layouts/default.ssp"))

      // The attributes every view and the layout may read, the session's CSRF token made on first use
      def renderView(page: String, attributes: Seq[(String, Any)]): KIO[String] =
        for {
          rb <- resourceBase[KIO]
          base <- MConfig.configBaseUri[KIO]
        } yield engine.layout("/views/" + page + ".ssp", Map("resourceBase" -> rb, "localResourceBase" -> localResourceBase,
          "baseUrl" -> base.map(u => AbsoluteURI.removeTrailingSlash(u.toURI.toString)).getOrElse(""), "flash" -> flash,
          Csrf.key -> session.getOrElseUpdate(Csrf.key, java.util.UUID.randomUUID.toString)) ++ attributes)

      implicit val RendererK: Renderer[KIO] = new Renderer[KIO] {
        def renderPage(page: String, attributes: (String, Any)*) = renderView(page, attributes)
        def renderInclude(fragment: String, attributes: (String, Any)*) = renderView(fragment, attributes :+ ("layout" -> ""))
        def renderSection(template: String, prefix: Option[String]) = soy("com.atlassian.marketplace.site." + template)
        def renderEmail(template: String) = soy("com.atlassian.marketplace.email." + template)
      }

      before() { contentType = "text/html" }

      // The plugin listing stands at the root until the homepage has a handler
      get("/")(run(PluginListing[KIO](FilterBy.All)))
      for (f <- List(FilterBy.All, FilterBy.Featured, FilterBy.HighestRated, FilterBy.Recent, FilterBy.Popular,
          FilterBy.TopGrossing, FilterBy.Trending, FilterBy.ByAtlassian, FilterBy.Codegeist)) {
        val sub = f.key.map("/" + _).getOrElse("")
        get("/plugins" + sub)(run(PluginListing[KIO](f)))
        get(PluginsByApp.pathTemplate + sub)(run(PluginListing.byApp[KIO](f)))
      }
      get(VendorById.pathTemplate)(run(VendorById[KIO]))
      get(SimpleSearch.pathTemplate)(run(SimpleSearch[KIO]))
      post(ForgotPassword.pathTemplate)(run(ForgotPassword[KIO]))
      post(Signup.pathTemplate)(run(Signup[KIO]))
      get(AdminApps.pathTemplate)(run(AdminApps[KIO]))
      get(AdminEditMarketingLabelForm.pathTemplate)(run(AdminEditMarketingLabelForm[KIO]))
      get(AdminReviewBanners.pathTemplate)(run(AdminReviewBanners[KIO]))
      get(AdminReviewPlugins.pathTemplate)(run(AdminReviewPlugins[KIO]))

      notFound {
        status = 404
        run(RendererK.renderPage("error404"))
      }

      error { case e =>
        status = 500
        run(RendererK.renderPage("error500", "error" -> e))
      }
    }
}
