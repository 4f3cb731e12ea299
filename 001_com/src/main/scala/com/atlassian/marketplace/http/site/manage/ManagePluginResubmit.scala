package com.atlassian.marketplace.http.site.manage

import com.atlassian.marketplace.http.Web._
import com.atlassian.marketplace.http._
import com.atlassian.marketplace.http.site.Csrf
import com.atlassian.marketplace.model._
import com.atlassian.marketplace.{MAuth, MPlugin, MVendor}

import scalaz.Monad
import scalaz.syntax.monad._

object ManagePluginResubmit {
  def apply[M[+_] : Monad : Web : MAuth : MClientSession : MFlashMessage : MPlugin : MVendor]: M[Unit] = for {
    a <- site.accountOrRedirect
    k <- firstRqParam("key").orPass
    // The token is checked against this plugin's manage page URL, so the key is read first.
    _ <- Csrf.check(ManagePluginByKey.url(k))
    p <- MPlugin.findPluginByKey(k).orPass
    _ <- finishWith(conflict).whenM(!p.approval.isRejected)  // a plugin that is not rejected finishes with a conflict
    // Runs after the rejection check, so a plugin that is not rejected gets a conflict whether or
    // not this account may edit it.
    _ <- (User.canEditPluginM[M, Plugin](a, p) >>= (passUnless[M](_)))
    _ <- MPlugin.updatePlugin(p, p.copy(approval = PluginSubmitted))
    _ <- redirect(ManagePluginByKey.url(k))
  } yield ()
}
