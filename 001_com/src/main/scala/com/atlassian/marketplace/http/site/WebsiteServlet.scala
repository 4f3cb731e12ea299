/*
 * Builds the site's Scalatra servlet around a context value that provides every store and service
 * as a type class instance. Each route runs a handler written against abstract type classes, fixed
 * at KIO. The servlet itself supplies the web, upload, flash-message and rendering instances those
 * handlers need. Pages come from Scalate views wrapped in a shared layout, while form sections and
 * emails come from Soy templates. Unknown paths render a 404 page, and uncaught exceptions render
 * a 500 page.
 */
package com.atlassian.marketplace.http.site

import com.atlassian.marketplace.{AbsoluteURI, MConfig, returning}
import com.atlassian.marketplace.auth.{Authentication, AuthenticationSupport, RememberMe}
import com.atlassian.marketplace.external.akismet.Akismet
import com.atlassian.marketplace.external.answers.AtlassianAnswers
import com.atlassian.marketplace.external.approvals.ApprovalsJira
import com.atlassian.marketplace.external.hamlet.{Hamlet, HamletCache}
import com.atlassian.marketplace.files.FileStore
import com.atlassian.marketplace.http.{EmailSender, FilterBy, MFlashMessage, ScalatraFunctions, ScalatraServletWebSupport, ScalatraWebUploadSupport, WebUpload}
import com.atlassian.marketplace.http.site.admin._
import com.atlassian.marketplace.http.site.plugins.PluginsByApp
import com.atlassian.marketplace.http.site.manage._
import com.atlassian.marketplace.http.site.search.SimpleSearch
import com.atlassian.marketplace.http.site.search.{AdvancedSearch, LegacyCategorySearch, LegacySearchBy, LegacySearchWith}
import com.atlassian.marketplace.model.{ApplicationPluginsStore, ApplicationStore, ArtifactSubmissionStore, CategoryStore, ConfigManager, ConnectionManager, CountryStore, DownloadStore, MarketingLabelStore, NotificationSettingsStore, PendingHamsAddOnStore, PluginStore, PluginSubmissionStore, SearchHistoryStore, UserStore, VendorStore}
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
import scalaz.effect.{IO, MonadCatchIO, kleisliEffect}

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
    "/views/flash-messages.ssp" -> "views.$_scalate_$flash$minusmessages_ssp") // the compiler writes `-` as $minus

  /** Every `.soy` file under `js/layouts` on the classpath, compiled on first use. */
  private lazy val tofu = {
    // The Soy file set builder is obtained from a Guice injector holding both the Soy module and
    // AmktFunctionsModule, so the builder is configured with the bindings of both.
    val files = Guice.createInjector(new SoyModule, new AmktFunctionsModule).getInstance(classOf[SoyFileSet.Builder])
    // Recurses into subdirectories and adds only files whose name ends in .soy.
    def add(d: java.io.File): Unit = d.listFiles foreach { f =>
      if (f.isDirectory) add(f) else if (f.getName endsWith ".soy") files.add(f)
    }
    // The resource URL is turned into a java.io.File, so js/layouts must resolve to a directory on
    // the file system, since File accepts only file URIs.
    add(new java.io.File(getClass.getClassLoader.getResource("js/layouts").toURI))
    files.build.compileToTofu
  }

  /**
   * Curried: fixing a template name and injected data gives a function that renders that template
   * for each data map passed to it. The injected data defaults to an empty map.
   */
  def soy(template: String, ij: SoyMapData = new SoyMapData): SoyMapData => String = data =>
    tofu.newRenderer(template).setData(data).setIjData(ij).render

  /**
   * Each context bound lets handlers reach one store or service through the context. A new servlet
   * is built around the given context on every call.
   */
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
    : ArtifactSubmissionStore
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

      // The context and the instances taken from it are kept on the servlet for the mixed-in
      // support traits to use.
      val ctx = context
      val ConnectionM = ConnectionManager[C]
      val AuthN = Authentication[C]
      override val UserS = UserStore[C]
      override implicit val RememberM = RememberMe[C]
      // The servlet is itself the implicit AuthenticationSupport, and kernel returns the same
      // object.
      implicit val AuthS: AuthenticationSupport[C] = this
      def kernel = this

      val scentryConfig = new ScentryConfig {}

      // The upload lookup is deferred: fileParams is read from the request only when the arrow
      // runs. A missing part gives None.
      implicit val ScalatraWebUpload = new WebUpload[({type L[A] = Kleisli[IO, C, A]})#L] {
        def rqFilePart(name: String) = Kleisli(_ => IO(fileParams(request).get(name) map toUploadedFile))
      }

      // The MonadCatchIO instance for Kleisli over IO with the context as input, used by handlers
      // that need MonadIO or MonadCatchIO.
      implicit val MonadIOK: MonadCatchIO[KIO] = kleisliEffect.KleisliMonadCatchIO[IO, C]

      // Flash reads and writes are wrapped in IO, so they act on the current request's flash map
      // only when the handler runs.
      implicit val FlashK: MFlashMessage[KIO] = new MFlashMessage[KIO] {
        def getFlashMessage(key: String) = Kleisli(_ => IO(flash.get(key)))
        def putFlashMessage(key: String, value: Any) = Kleisli(_ => IO(flash.update(key, value)))
      }

      // Lazy, so the engine is built on the first render. URIs listed in named are loaded by
      // reflection as precompiled classes, and any other URI goes through Scalate's normal load.
      // The layout strategy wraps views in the default layout.
      lazy val engine = returning(new TemplateEngine {
        override def load(source: TemplateSource, extraBindings: Traversable[Binding]) =
          named.get(source.uri).map(Class.forName(_).newInstance.asInstanceOf[Template]) getOrElse super.load(source, extraBindings)
      })(e => e.layoutStrategy = new DefaultLayoutStrategy(e, "/layouts/default.ssp"))

      // The attributes every view and the layout may read, the session's CSRF token made on first use
      def renderView(page: String, attributes: Seq[(String, Any)]): KIO[String] =
        // The base URI loses its trailing slash, and an unconfigured one becomes an empty string.
        // The caller's attributes are appended last, so they replace a default of the same name.
        for {
          rb <- resourceBase[KIO]
          base <- MConfig.configBaseUri[KIO]
        } yield engine.layout("/views/" + page + ".ssp", Map("resourceBase" -> rb, "localResourceBase" -> localResourceBase,
          "baseUrl" -> base.map(u => AbsoluteURI.removeTrailingSlash(u.toURI.toString)).getOrElse(""), "flash" -> flash,
          Csrf.key -> token, "account" -> account) ++ attributes)

      // getOrElseUpdate stores a random UUID in the session the first time it runs, so every later
      // call in that session returns the same token.
      def token = session.getOrElseUpdate(Csrf.key, java.util.UUID.randomUUID.toString).toString

      // Handlers render through this instance: pages and includes go through Scalate, while
      // sections and emails go through Soy.
      implicit val RendererK: Renderer[KIO] = new Renderer[KIO] {
        def renderPage(page: String, attributes: (String, Any)*) = renderView(page, attributes)
        // Renders the same way as renderPage but adds a layout attribute, which is the only
        // difference between an include and a page.
        def renderInclude(fragment: String, attributes: (String, Any)*) = renderView(fragment, attributes :+ ("layout" -> ""))
        def renderSection(template: String, prefix: Option[String]) =
          // Section names are prefixed with the site Soy namespace, so login becomes
          // com.atlassian.marketplace.site.login. The session's CSRF token is passed as injected
          // data.
          soy("com.atlassian.marketplace.site." + template, new SoyMapData(Csrf.key, token)) // forms read $ij.atl_token
        // Email templates get no injected data, so they carry no CSRF token.
        def renderEmail(template: String) = soy("com.atlassian.marketplace.email." + template)
      }

      // Every response is sent as HTML unless a handler sets another content type.
      before() { contentType = "text/html" }

      get("/")(run(Homepage[KIO]))
      // Each filter adds one listing route under /plugins and one under the by-app path. A filter
      // with key Some(k) adds the suffix /k, and one with no key uses the bare path.
      for (f <- List(FilterBy.All, FilterBy.Featured, FilterBy.HighestRated, FilterBy.Recent, FilterBy.Popular,
          FilterBy.TopGrossing, FilterBy.Trending, FilterBy.ByAtlassian, FilterBy.Codegeist)) {
        val sub = f.key.map("/" + _).getOrElse("")
        get("/plugins" + sub)(run(PluginListing[KIO](f)))
        get(PluginsByApp.pathTemplate + sub)(run(PluginListing.byApp[KIO](f)))
      }
      get(VendorById.pathTemplate)(run(VendorById[KIO]))
      // The ESI fragment is the homepage body, rendered as an include rather than a full page.
      get(Homepage.esiPath)(run(Homepage.body[KIO](RendererK.renderInclude(_, _: _*))))
      get(PluginDetails.pathTemplate)(run(PluginDetails[KIO]))
      // The versioned and unversioned plugin paths share one handler.
      get(PluginDetails.versionPathTemplate)(run(PluginDetails[KIO]))
      get(PluginReviews.pathTemplate)(run(PluginReviews[KIO]))
      post(PluginReviews.pathTemplate)(run(PluginReviewPost[KIO]))
      post(PluginReviews.pathTemplate + "/:id/response")(run(ReviewResponsePost[KIO]))
      get(PluginSupportDetails.pathTemplate)(run(PluginSupportDetails[KIO]))
      get(PluginDetails.pathTemplate + "/support")(run(PluginSupportDetails.latestVersion[KIO]))
      get(PluginDetails.versionPathTemplate + "/pricing")(run(PluginPricing[KIO]))
      get(PluginDetails.versionPathTemplate + "/terms")(run(PluginTermsOfUse[KIO]))
      get(PluginDetails.versionPathTemplate + "/installation")(run(PluginInstallation[KIO]))
      get(PluginDetails.pathTemplate + "/history")(run(PluginHistory[KIO]))
      get(PluginDetails.pathTemplate + "/visitors")(run(PluginVisitors[KIO]))
      get(PluginDetails.pathTemplate + "/icon")(run(PluginImageRedirect.icon[KIO]))
      get(PluginDetails.pathTemplate + "/icon/tiny")(run(PluginImageRedirect.tiny[KIO]))
      get(PluginDetails.pathTemplate + "/banner")(run(PluginImageRedirect.banner[KIO]))
      get("/users/:id")(run(UserById[KIO]))
      get("/categories")(run(SearchCategories[KIO]))
      get(AdvancedSearch.url)(run(AdvancedSearch[KIO]))
      // The legacy URLs' paths are inferred from the parameters their handlers read
      get("/plugin/:pluginId")(run(LegacyPluginByKey[KIO]))
      get("/search/by/:key")(run(LegacySearchBy[KIO]))
      get("/search/with")(run(LegacySearchWith[KIO]))
      get("/search/category")(run(LegacyCategorySearch[KIO]))
      get("/codegeist")(run(InfoPages.codegeist[KIO]))
      get("/agreement")(run(InfoPages.agreement[KIO]))
      // Each static info page maps its path straight to a view, with no handler logic.
      for ((path, page) <- InfoPages.static) get(path)(run(RendererK.renderPage(page)))
      get(SimpleSearch.pathTemplate)(run(SimpleSearch[KIO]))
      get(Login.pathTemplate)(run(Login[KIO]))
      post(Login.pathTemplate)(run(Login.post[KIO]))
      // Logout runs directly in Scalatra rather than through run: it calls logOut and then
      // redirects to the site root.
      get("/logout") { logOut(); redirect("/") }
      get(Signup.pathTemplate)(run(Signup.form[KIO]))
      get(ForgotPassword.pathTemplate)(run(ForgotPassword.form[KIO]))
      get(ManageProfile.pathTemplate)(run(ManageProfile[KIO]))
      post(ManageProfile.pathTemplate)(run(ManageProfile.post[KIO]))
      get(ManagePassword.pathTemplate)(run(ManagePassword[KIO]))
      post(ManagePassword.pathTemplate)(run(ManagePassword.post[KIO]))
      // Vendor self-service; the more specific paths come later, as Scalatra tries routes from the last one up
      get("/manage/plugins")(run(ManagePlugins[KIO]))
      get(ManagePluginByKey.pathTemplate)(run(ManagePluginByKey[KIO]))
      post(ManagePluginByKey.pathTemplate + "/resubmit")(run(ManagePluginResubmit[KIO]))
      post(ManagePluginByKey.pathTemplate + "/images")(run(ManagePluginByKey.postImages[KIO]))
      get(ManageAddPluginForm.pathTemplate)(run(ManageAddPluginForm[KIO]))
      post(ManageAddPluginForm.pathTemplate)(run(ManageAddPlugin[KIO]))
      get(ManagePluginEditForm.pathTemplate)(run(ManagePluginEditForm[KIO]))
      post(ManagePluginEditForm.pathTemplate)(run(ManageUpdatePlugin[KIO]))
      get(ManageUpdatePluginVersionForm.pathTemplate)(run(ManageUpdatePluginVersionForm[KIO]))
      post(ManageUpdatePluginVersionForm.pathTemplate)(run(ManageUpdatePluginVersion[KIO]))
      get(ManageAddPluginVersionForm.pathTemplate)(run(ManageAddPluginVersionForm[KIO]))
      post(ManageAddPluginVersionForm.pathTemplate)(run(ManageAddPluginVersion[KIO]))
      get(ManagePluginPricin.pathTemplate)(run(ManagePluginPricin[KIO]))
      post(ManagePluginPricin.pathTemplate)(run(ManageUpdatePluginPricing[KIO]))
      get(ManagePluginUpload.pathTemplate)(run(ManagePluginUpload[KIO]))
      post(ManagePluginUpload.pathTemplate)(run(ManagePluginUpload.post[KIO]))
      get(ManagePluginScreenshots.pathTemplate)(run(ManagePluginScreenshots[KIO]))
      post(ManagePluginScreenshots.pathTemplate)(run(ManagePluginScreenshots.post[KIO]))
      get(ManageVendorById.pathTemplate)(run(ManageVendorById[KIO]))
      post(ManageVendorById.pathTemplate + "/images")(run(ManageVendorById.postImages[KIO]))
      get(ManageVendorForm.createPath)(run(ManageVendorForm.create[KIO]))
      post(ManageVendorForm.createPath)(run(ManageVendorForm.postCreate[KIO]))
      get(ManageVendorForm.editPath)(run(ManageVendorForm.edit[KIO]))
      post(ManageVendorForm.editPath)(run(ManageVendorForm.postEdit[KIO]))
      get(ManageVendorPaymentDetailsForm.pathTemplate)(run(ManageVendorPaymentDetailsForm[KIO]))
      post(ManageVendorPaymentDetailsForm.pathTemplate)(run(ManageVendorPaymentDetailsForm.post[KIO]))
      get(ManageAddOnListing.stepTemplate)(run(ManageAddOnListing.step[KIO]))
      post(ManageAddOnListing.stepTemplate)(run(ManageAddOnListing.postStep[KIO]))
      get(ManageAddOnListing.pathTemplate)(run(ManageAddOnListing[KIO]))
      post(ManageAddOnListing.pathTemplate)(run(ManageAddOnListing.post[KIO]))
      post(ForgotPassword.pathTemplate)(run(ForgotPassword[KIO]))
      post(Signup.pathTemplate)(run(Signup[KIO]))
      get(AdminApps.pathTemplate)(run(AdminApps[KIO]))
      get(AdminEditMarketingLabelForm.pathTemplate)(run(AdminEditMarketingLabelForm[KIO]))
      get(AdminReviewBanners.pathTemplate)(run(AdminReviewBanners[KIO]))
      get(AdminReviewPlugins.pathTemplate)(run(AdminReviewPlugins[KIO]))
      get("/admin")(run(Admin[KIO]))
      post(AdminApps.pathTemplate)(run(AdminAddApplication[KIO]))
      post(AdminApps.pathTemplate + "/edit")(run(EditApplicationByKey[KIO]))
      get(AdminAppVersions.pathTemplate)(run(AdminAppVersions[KIO]))
      post(AdminAppVersions.pathTemplate + "/versions")(run(AdminAddAppVersion[KIO]))
      post(AdminAppVersions.pathTemplate + "/versions/:oldBuildNum")(run(AdminUpdateAppVersion[KIO]))
      get(AdminMarketingLabels.pathTemplate)(run(AdminMarketingLabels[KIO]))
      post(AdminMarketingLabels.pathTemplate)(run(AdminAddMarketingLabel[KIO]))
      post(AdminEditMarketingLabelForm.pathTemplate)(run(AdminUpdateMarketingLabel[KIO]))
      post(AdminMarketingLabels.pathTemplate + "/:name/delete")(run(AdminDeleteMarketingLabel[KIO]))
      post(AdminReviewPlugins.pathTemplate + "/approve/:key")(run(AdminApprovePlugin[KIO]))
      post(AdminReviewPlugins.pathTemplate + "/approve/:key/:buildNum")(run(AdminApproveMarketplaceVersion[KIO]))
      post(AdminReviewPlugins.pathTemplate + "/reject/:key")(run(AdminRejectPlugin[KIO]))
      post(AdminReviewPlugins.pathTemplate + "/reject/:key/:buildNum")(run(AdminRejectMarketplaceVersion[KIO]))
      // GETs on the reject paths show the forms whose POST routes are registered above.
      get(AdminReviewPlugins.pathTemplate + "/reject/:key")(run(AdminRejectPluginForm[KIO]))
      get(AdminReviewPlugins.pathTemplate + "/reject/:key/:buildNum")(run(AdminRejectMarketplaceVersionForm[KIO]))
      // Each banner object supplies its own path and handler, so one loop registers both POST
      // routes.
      for (b <- List(AdminApproveBanner, AdminRejectBanner)) post(b.pathTemplate)(run(b[KIO]))
      get("/admin/review/flagged")(run(AdminReviewFlagged[KIO]))
      // Each search's path is built from its searchType in lower case.
      for (s <- List(AdminPluginSearch, AdminUserSearch, AdminVendorSearch))
        get("/admin/search/" + s.searchType.toLowerCase)(run(s[KIO]))
      get("/admin/vendors/contacts")(run(AdminVendorContacts[KIO]))
      // Each admin script page carries its own path, so one loop registers all three.
      for (p <- List(AdminDownloadStats, AdminPluginStats, AdminLabels)) get(p.pathTemplate)(run(p[KIO]))

      // The status is set before rendering, so the not-found page is sent with 404.
      notFound {
        status = 404
        run(RendererK.renderPage("error404"))
      }
      // a route that passes (a non-admin on /admin) ends in not found, not in 405 for the path's other methods
      methodNotAllowed(_ => doNotFound())

      // Any exception thrown by a route ends here. It sets status 500 and renders the error page
      // with the exception as its error attribute.
      error { case e =>
        status = 500
        run(RendererK.renderPage("error500", "error" -> e))
      }
    }
}
