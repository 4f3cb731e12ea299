/*
 * Records downloads asynchronously. Messages sent to the scalaz actor are handled one at a time;
 * for binary downloads the client IP is checked against the SpamHaus block list, the event is
 * stored with that return code, and the stored download is logged.
 */
package com.atlassian.marketplace.model.stats

import com.atlassian.marketplace.model.spamhaus.SpamHaus
import com.atlassian.marketplace.model.{DownloadStore, PluginStore, ApplicationStore}
import scalaz.concurrent.Actor
import scalaz.effect.IO
import com.atlassian.marketplace.pointK
import com.atlassian.marketplace.collectKO

class DownloadRecorder[C](ctx: C)
  (implicit downloadStore: DownloadStore[C],
    spamHaus: SpamHaus[C],
    pluginStore: PluginStore[C],
    applicationStore: ApplicationStore[C]) {

  val actor: Actor[DownloadMessage] = Actor[DownloadMessage](msg =>
    {
      import scalaz.effect.IO._
      // Only plugin binary downloads are looked up in the block list and recorded
      val kleisli = msg.downloadType match {
        case PluginBinaryDownloadType =>
          for {
            // The block-list return code is stored with the event; it does not stop the recording.
            returnCode <- spamHaus.queryBlockList(msg.ipAddr)
            dl <- downloadStore.recordDownloadEventForToday(msg.plugin, msg.version,
                msg.ipAddr, msg.referrer, msg.userAgent, msg.from, msg.clientContext, returnCode)
            _ <- collectKO { Download.log(dl) }
          } yield ()
        case _ => pointK(())
      }
      // Runs the Kleisli against ctx and performs its IO synchronously inside the actor's handler.
      kleisli.run(ctx).unsafePerformIO()
    })
}
