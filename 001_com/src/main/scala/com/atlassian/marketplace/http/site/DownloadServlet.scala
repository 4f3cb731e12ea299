package com.atlassian.marketplace.http.site

import java.net.URI

import com.atlassian.marketplace.model._
import com.atlassian.marketplace.model.spamhaus.SpamHaus
import com.atlassian.marketplace.model.stats.{DownloadType, _}
import com.atlassian.marketplace.{ MConfig, MApplication, MPlugin }
import com.atlassian.marketplace.http.rest.representations.LinkFactory
import com.atlassian.marketplace.http.{ScalatraServletWebSupport, ScalatraFunctions, Web, URL}
import com.atlassian.marketplace.http.Web.toWebOptionOps
import org.scalatra.{ScalatraServlet, UrlGeneratorSupport}
import org.scalatra.scalate.ScalateSupport
import scalaz.Monad
import scalaz.Scalaz._

object DownloadServlet {
  
  def apply[C: ConnectionManager: PluginStore: DownloadStore: ConfigManager: ApplicationStore: SpamHaus](context: C) =
    new ScalatraServlet
      with ScalatraFunctions[C]
      with ScalatraServletWebSupport[C]
      with ScalateSupport
      with UrlGeneratorSupport
  {
    val ctx = context
    def kernel = this

    val ConnectionM = ConnectionManager[C]

    val downloadRecorder = new DownloadRecorder(ctx)
  
    get("/plugins/:key")(redirectDownloadLatestVersion)
  
    val pluginVersionDownload = get("/plugins/:key/version/:buildNum")(getPluginVersionDownload)
  
    val pluginVersionDescriptorDownload = get("/plugins/:key/version/:buildNum/descriptor")(getPluginVersionDescriptorDownload)
    
    def redirectDownloadLatestVersion =
      run(servePluginVersionDownload[KIO](
          p => p.latestPublished.point[KIO],
          binaryUrl[KIO],
          PluginBinaryDownloadType
      ))
    
    def getPluginVersionDownload =
      run(servePluginVersionDownload[KIO](
          specificPluginVersion[KIO],
          binaryUrl[KIO],
          PluginBinaryDownloadType
      ))

    def getPluginVersionDescriptorDownload =
      run(servePluginVersionDownload[KIO](
          specificPluginVersion[KIO],
          descriptorUrl[KIO],
          PluginDescriptorDownloadType
      ))

    // Resolves plugin, version and URL (passing if any is missing), records the download, then redirects.
    private def servePluginVersionDownload[M[+_]: Monad: MApplication: MPlugin: Web](
      versionF: Plugin => M[Option[PluginVersion]],
      urlF: PluginVersion => M[Option[URI]],
      downloadType: DownloadType
    ): M[Unit] =
      for {
        p <- MPlugin.findPluginByKey(params("key")).orPass
        v <- versionF(p).orPass
        url <- urlF(v).orPass
        clientCtx <- ClientContext.fromHeader[M]
        referer <- Web.rqHeader[M]("Referer")
        userAgent <- Web.rqHeader[M]("User-Agent")
        from <- Web.firstRqParam[M]("from")
        remoteAddr <- Web.rqRemoteAddr[M]
        _ <- (downloadRecorder.actor ! DownloadMessage(p, v, downloadType, remoteAddr, referer, userAgent, from, clientCtx)).point[M]
        _ <- Web.redirect[M](url.toASCIIString)
      } yield ()
  
    private def specificPluginVersion[M[+_]: Monad: Web](p: Plugin): M[Option[PluginVersion]] =
      for {
        buildNum <- Web.firstRqParam("buildNum")
      } yield buildNum flatMap { _.parseLong.toOption } map { Plugin.BuildNumber(_) } flatMap { p.version(_) }
    
    private def binaryUrl[M[+_]: Monad](v: PluginVersion): M[Option[URI]] =
      v.links.binary.point[M]
    
    private def descriptorUrl[M[+_]: Monad: MConfig](v: PluginVersion): M[Option[URI]] =
      v.artifact.flatMap(_.descriptorFileName).cata(
          none = none[URI].point[M],
          some = fn => LinkFactory.binaryLinkM(fn) map { u => some(URL.toUri(u)) }
      )

    notFound {
      <h1>Not found.</h1>
    }
  }
}
