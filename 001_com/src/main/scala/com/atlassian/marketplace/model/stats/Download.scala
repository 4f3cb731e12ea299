/*
 * Records a plugin download as a data-collection event. Download carries the raw request facts,
 * while Download.log resolves the plugin, its version and an optional client application through
 * the implicit stores, then passes the resolved values to the logger.
 */
package com.atlassian.marketplace.model.stats

import java.util.Date
import com.atlassian.marketplace._
import com.atlassian.marketplace.model._
import com.atlassian.marketplace.model.spamhaus.SpamHausReturnCode
import scalaz._
import Scalaz._

case class Download(
  pluginId: Long,
  buildNumber: Long,
  time: Date,
  ipAddr: Option[String] = None,
  referrer: Option[String] = None,
  userAgent: Option[String] = None,
  from: Option[String] = None,
  clientContext: Option[ClientContext] = None,
  spamHausResult: Option[SpamHausReturnCode]
)

object Download {
  def log[C](download: Download)
    (implicit
      pluginStore: PluginStore[C],
      appStore: ApplicationStore[C]
    ): OptionKOT[C, Unit] =
  {
    val ps = PluginStore[C]
    val as = ApplicationStore[C]
    for {
      // A plugin that isn't found ends the chain as none, so nothing is logged.
      p ← ps.find(download.pluginId)
      v ← liftKOIO(p.version(download.buildNumber))

      oa ← download.clientContext map { cc ⇒
        collectKO(as.findById(cc.appId)).liftMK[OptionT]
      } getOrElse {
        // Without a client context, some(none) lets the chain go on with no application instead of
        // stopping it.
        liftKOIO(some(none))
      }
      r = PluginRef(p.pluginKey, v.version, p._id.some, (v.buildNumber: Long).some)
      appKey = oa map { app => app.key }
      appVer = download.clientContext flatMap { cc ⇒
          oa.flatMap(_.version(Application.BuildNumber(cc.appBuildNumber)).map(_.version))
        }

      // A missing IP, app key or app version is logged as an empty string, and a missing source
      // defaults to web.
      _ ← DataCollectionLogger.log(
        "download",
        download.time,
        download.ipAddr.getOrElse(""),
        download.clientContext,
        appKey.getOrElse(""),
        appVer.getOrElse(""),
        some(r),
        "",
        download.from.getOrElse("web")
      ).liftKleisli.liftMK[OptionT]
    } yield ()
  }
}
