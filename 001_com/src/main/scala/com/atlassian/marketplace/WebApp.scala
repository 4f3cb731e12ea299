/*
 * Starts the web application: it reads a resource directory and config file from the command-line
 * arguments, parses the config and opens a chain of nested service contexts. Inside the innermost
 * context it builds one Jetty server and runs it. That server has a servlet context for REST,
 * feeds, files, downloads and the website, plus two versioned static-resource handlers.
 * Configuration errors are printed instead of thrown, and because the server runs inside the
 * contexts, they all stay open while requests are served.
 */
package com.atlassian.marketplace

import java.io.File

import com.atlassian.marketplace.auth.TestUsersAuthenticationContext
import com.atlassian.marketplace.auth.crowd.CrowdAuthenticationContext
import com.atlassian.marketplace.context.ApplicationContext
import com.atlassian.marketplace.external.answers.AtlassianAnswersContext
import com.atlassian.marketplace.external.approvals.ApprovalsJiraContext
import com.atlassian.marketplace.external.hamlet.{HamletCacheContext, HamletContext}
import com.atlassian.marketplace.external.akismet.AkismetContext
import com.atlassian.marketplace.external.greenzone.GreenzoneContext
import com.atlassian.marketplace.files.FileServlet
import com.atlassian.marketplace.http.EmailSenderContext
import com.atlassian.marketplace.http.feeds.FeedsServlet
import com.atlassian.marketplace.http.rest.legacy.{AncientAprRestServlet, LegacyRestServlet}
import com.atlassian.marketplace.http.rest.resources.RestServlet
import com.atlassian.marketplace.http.site.{DownloadServlet, RobotsServlet, SitemapServlet, WebsiteServlet}
import com.atlassian.marketplace.io.FilePath
import com.atlassian.marketplace.model.mongo.MongoContext
import com.atlassian.marketplace.model.mongo.MongoContext._
import com.atlassian.marketplace.gen.{Properties => BuildProperties}
import com.atlassian.marketplace.model.spamhaus.SpamHausContext
import com.atlassian.marketplace.search.solr.Solr
import eu.medsea.mimeutil.MimeUtil
import javax.servlet.MultipartConfigElement
import org.eclipse.jetty.server.handler.{ContextHandler, HandlerList, ResourceHandler}
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.servlet.{ServletContextHandler, ServletHolder}
import scalaz.ImmutableArray
import scalaz.effect.IO

object WebApp {

  /**
   * Runs the IO program from mainIO, wrapping the raw argument array as an ImmutableArray first.
   */
  def main(args: Array[String]): Unit =
    mainIO(ImmutableArray.fromArray(args)).unsafePerformIO()

  /**
   * Steps run in order: register the MIME detector, read the resource directory and config file
   * from args, parse the config, then build and start the server inside withAppContext.
   */
  def mainIO(args: ImmutableArray[String]): IO[Unit] = {
    (for {
      // Registers the magic-number detector by its class name, before any servlet is created.
      detector       <- IO(MimeUtil.registerMimeDetector("eu.medsea.mimeutil.detector.MagicMimeMimeDetector"))
      resourcesDir   <- Args.resourceDir(args)
      configFile     <- Args.configFile(args)
      config         <- AppConfig.parse(configFile)
      // start blocks on join, so this body returns only once the server stops; every context
      // opened by withAppContext is therefore still in scope for the server's whole lifetime.
      appContext     <- withAppContext(config) { context =>
        createServer(config, resourcesDir, context) flatMap { server => start(server) }
      }
    } yield ()).except {
      // Each configuration error gets its own line. For errors "a" and "b" the output is "[error]
      // Configuration errors:", then "[error]\ta", then "[error]\tb". The IO then completes
      // normally, and any other throwable is rethrown.
      case cfg: ConfigException => IO.putStrLn("[error] Configuration errors:\n[error]\t" +
        cfg.errs.list.mkString("\n[error]\t"))
      case t                    => IO.throwIO(t)
    }
  }

  /**
   * The nesting order carries the dependencies between contexts: Mongo is opened with the hamlet
   * context and Solr with the mongo context. Each inner context therefore needs its outer ones
   * already open, and the order cannot be shuffled freely.
   */
  def withAppContext[A](config: AppConfig)(f: ApplicationContext => IO[A]): IO[A] = {
    HamletContext.withHamletContext(config.hamlet.hams) { hamlet =>
      HamletCacheContext.withHamletCacheContext(config.hamlet.cache) { hamletCache =>
        AtlassianAnswersContext.withAtlassianAnswersContext(config.answers) { answers =>
          ApprovalsJiraContext.withApprovalsJiraContext(config.approvalsJira) { approvalsJira =>
            GreenzoneContext.withGreenzoneContext(config.greenzone) { greenzone =>
              MongoContext.withMongoContext(hamlet, config.mongo) { mongo =>
                // Besides config and mongo, Solr also receives the four Mongo store instances
                // listed in the argument list after the block.
                Solr.withSolr(config.solr, mongo) { solr =>
                  AkismetContext.withAkismetContext(config.akismet, config.baseUri) { akismet =>
                    f(new ApplicationContext(
                        search = solr,
                        auth = config.crowd map {c => CrowdAuthenticationContext.init(c)} toRight {
                          // With a crowd config, auth is Right holding a Crowd context; with none,
                          // Option.toRight yields Left holding the test-users context.
                          TestUsersAuthenticationContext.init()
                        },
                        mongo = mongo,
                        hamlet = hamlet,
                        hamletCache = hamletCache,
                        answers = answers,
                        approvalsJira = approvalsJira,
                        emailSender = EmailSenderContext.init(config.email),
                        spamhaus = SpamHausContext.init(config.spamhaus),
                        greenzone = greenzone,
                        akismet = akismet,
                        config = config
                      ))
                  }
                } (DownloadTallyStoreMongoContext, VendorStoreMongo, PluginStoreMongoContext, ApplicationStoreMongoContext)
              }
            }
          }
        }
      }
    }
  }

  /**
   * Every handler is built inside IO, so no Jetty object exists until the returned action runs.
   */
  def createServer(config: AppConfig, resourcesDir: Option[FilePath], context: ApplicationContext): IO[Server] = {
    IO {
      import ApplicationContext._

      // Passing SESSIONS gives every servlet in this context access to HTTP sessions.
      val servlets = new ServletContextHandler(ServletContextHandler.SESSIONS)
      servlets.setContextPath("/")

      // The REST servlet also gets a multipart config, so it can read uploaded parts.
      // MultipartConfigElement("") means no size limits and the default temporary location.
      servlets.addServlet(returning(new ServletHolder(RestServlet(context)(ConnectionManagerApplication, ApplicationSearch,
        ApplicationAuthentication, AggregateDownloadTallyStoreApp,
        ArtifactSubmissionStore, DataCollectionStoreApp,
        DownloadTallyStoreApp,
        PluginStoreApp, ApplicationStoreApp, ApplicationPluginsStoreApp, VendorStoreApp, UserStoreApp,
        FileStoreApp, ConfigManagerApplication, AggregatePluginStatsStoreApp, RememberMeApplication,
        HamletApp, HamletCacheApp, ReviewStoreApp, CategoryStoreApp, NotificationSettingsStoreApp, GreenzoneSalesApp,
        SearchHistoryStoreApp, AkismetApp, SpamHausApp)))(_.getRegistration.setMultipartConfig(new MultipartConfigElement(""))),
        "/rest/1.0/*")

      // Each servlet receives only the stores and services it uses, passed in the second argument
      // list.
      servlets.addServlet(new ServletHolder(LegacyRestServlet(context)(ConnectionManagerApplication, ApplicationSearch,
        PluginStoreApp, DownloadTallyStoreApp, ApplicationStoreApp, ApplicationPluginsStoreApp, VendorStoreApp,
        ConfigManagerApplication, UserStoreApp, ApplicationAuthentication, HamletApp, HamletCacheApp, DataCollectionStoreApp,
        SearchHistoryStoreApp)),
        "/server/1.0/*")

      servlets.addServlet(new ServletHolder(AncientAprRestServlet(context)(ConfigManagerApplication,
        ConnectionManagerApplication, PluginStoreApp, ApplicationStoreApp, ApplicationPluginsStoreApp, VendorStoreApp,
        UserStoreApp, CategoryStoreApp)),
        "/server/legacy/*")

      servlets.addServlet(new ServletHolder(FileServlet(context)(FileStoreApp)),
        "/files/*")

      servlets.addServlet(new ServletHolder(FeedsServlet(context)(ConnectionManagerApplication, ApplicationSearch,
        ApplicationAuthentication, DownloadTallyStoreApp, PluginStoreApp, ApplicationStoreApp,
        ApplicationPluginsStoreApp, FileStoreApp, CountryStoreApp, VendorStoreApp,
        UserStoreApp, DownloadStoreApp, ReviewStoreApp, ConfigManagerApplication)),
        "/feed/*")

      servlets.addServlet(new ServletHolder(DownloadServlet(context)(ConnectionManagerApplication, PluginStoreApp,
        DownloadStoreApp, ConfigManagerApplication, ApplicationStoreApp, SpamHausApp)),
        "/download/*")

      servlets.addServlet(new ServletHolder(SitemapServlet(context)(ConfigManagerApplication,
        ConnectionManagerApplication, PluginStoreApp, VendorStoreApp)),
        "/sitemap.xml")

      servlets.addServlet(new ServletHolder(RobotsServlet(context)(ConfigManagerApplication, ConnectionManagerApplication)),
        "/robots.txt")

      val site = new ServletHolder(WebsiteServlet(context)(ConnectionManagerApplication, ApplicationSearch,
        ApplicationAuthentication, DownloadTallyStoreApp, PluginStoreApp, ApplicationStoreApp,
        ApplicationPluginsStoreApp, FileStoreApp, CountryStoreApp, CategoryStoreApp, VendorStoreApp,
        PendingHamsAddOnStoreApp, UserStoreApp, MarketingLabelStoreApp, DownloadStoreApp, PluginSubmissionStore, ArtifactSubmissionStore,
        ConfigManagerApplication, HamletApp, HamletCacheApp, AnswersApp, ApprovalsJiraApp, EmailSenderApp,
        RememberMeApplication, NotificationSettingsStoreApp, SearchHistoryStoreApp, AkismetApp))
      // the site's forms upload files: Jetty reads multipart parts only for a servlet given a multipart config
      site.getRegistration.setMultipartConfig(new MultipartConfigElement(""))
      servlets.addServlet(site, "/*")

      // static resources are located relative to css/main.css on the classpath
      val soyJs = new ResourceHandler
      // css/main.css must be on the classpath: otherwise getResource returns null and server
      // creation fails here.
      val css = WebsiteServlet.getClass.getClassLoader.getResource("css/main.css").toExternalForm
      // Strips the file name to get the classpath root. For example, "file:/x/css/main.css"
      // becomes "file:/x/", and "js/layouts" is appended to give "file:/x/js/layouts".
      val soyJsLayouts = css.substring(0, css.lastIndexOf("css/main.css")) + "js/layouts"
      soyJs.setResourceBase(soyJsLayouts)
      if (config.cache) {
        // max-age 31449600 seconds is 364 days.
        soyJs.setCacheControl("max-age=31449600, public")
      }
      // Putting the build version in the path gives each build new URLs, so long-cached files from
      // an older build are not served for a newer one.
      val soyJsContext = new ContextHandler("/s/%s/js/layouts".format(BuildProperties.version))
      soyJsContext.setHandler(soyJs)

      val resources = new ResourceHandler
      // A resource directory given on the command line replaces the classpath root as the source
      // of static files.
      resourcesDir map { dir =>
        resources.setResourceBase(new File(dir).toURI.toURL.toExternalForm)
      } getOrElse {
        resources.setResourceBase(css.substring(0, css.lastIndexOf("css/main.css")))
      }
      if (config.cache) {
        resources.setCacheControl("max-age=31449600, public")
      }
      // This "/s/<version>" path contains the JS layouts context path, so the narrower context
      // must be tried first.
      val resourcesContext = new ContextHandler("/s/%s".format(BuildProperties.version))
      resourcesContext.setHandler(resources)

      returning(new Server(config.port)) { server =>
        val handlers = new HandlerList
        // HandlerList offers a request to each handler in turn until one handles it. The JS
        // layouts context comes first, then the broader static context, and the servlets last for
        // everything else.
        handlers.setHandlers(Array(soyJsContext, resourcesContext, servlets))
        server.setHandler(handlers)
      }
    }
  }

  /**
   * join blocks the calling thread until the server stops, so this IO completes only after
   * shutdown.
   */
  def start(server: Server): IO[Unit] = IO {
    server.start()
    server.join()
  }
}
