/*
 * Interprets free-monad programs of notification-setting operations as IO actions against a
 * MongoDB collection. Building the interpreter first creates the DAO and a compound index on user
 * and plugin key, then yields the natural transformation. Running a program peels off one
 * operation at a time, calls the DAO and passes the result to that operation's continuation,
 * recursing until a plain value remains.
 */
package com.atlassian.marketplace.model.mongo.eval

import com.atlassian.marketplace.expr._
import com.atlassian.marketplace.model._
import com.atlassian.marketplace.model.mongo._
import com.mongodb.casbah.MongoDB
import com.novus.salat.dao.SalatDAO
import scalaz.effect.IO
import scalaz.{~>, Free, -\/, \/-}
import scalaz.syntax.applicative._

object NotificationSettingExprEval {
  private def notificationSettingDao(db: MongoDB): IO[SalatDAO[NotificationSetting, Long]] =
    for {
      dao ← createDao[NotificationSetting, Long]("notificationSettings")(db)
      _ ← compoundIndex(dao.collection, ("user" → 1), ("details.pluginKey" → 1))
    } yield dao

  def apply(db: MongoDB): IO[({ type λ[α] = Free[NotificationSettingExpr, α] })#λ ~> IO] =
    notificationSettingDao(db).map(dao ⇒ new (({ type λ[α] = Free[NotificationSettingExpr, α] })#λ ~> IO) {
      def apply[A](e: Free[NotificationSettingExpr, A]): IO[A] = {
        // resume gives Left for a pending operation with its continuation, or Right for the
        // finished result.
        e.resume match {
          case -\/(x) ⇒ x match {
            case cn @ CreateNotificationSetting(_, _) ⇒
              Dao.create(cn.f)(dao, db).flatMap(n ⇒ apply(cn.g(n)))

            case fn @ FindOneNotificationSetting(_, _) ⇒
              Dao.find[NotificationSetting, Long](fn.id)(dao).flatMap(n ⇒ apply(fn.f(n)))

            case fa @ FindAllPluginWatchers(_, _) ⇒
              Dao.findSomeQ(QueryDSL builder "details.pluginKey" :== fa.pk)(dao).flatMap(ns ⇒ apply(fa.f(ns.toStream)))

            case fu @ FindUserNotificationSettings(_, _) ⇒
              Dao.findSomeQ(QueryDSL builder "user" :== fu.userId)(dao).flatMap(ns ⇒ apply(fu.f(ns.toStream)))

            case fc @ FindPluginWatchersCount(_, _) ⇒
              // The count comes from loading every matching setting and taking its size.
              Dao.findSomeQ(QueryDSL builder "details.pluginKey" :== fc.pk)(dao).flatMap(ns ⇒ apply(fc.f(ns.count)))

            case dn @ DeleteNotificationSetting(_, _) ⇒
              // The remove result is ignored; the program simply continues with dn.a.
              Dao.remove(dn.n)(dao).flatMap(u ⇒ apply(dn.a))

            case wm @ FindPluginWatcher(_, _, _) ⇒
              val query = QueryDSL.builder("user") :== wm.userId
              val pluginQuery = QueryDSL.builder("details.pluginKey") :== wm.pk
              // Both conditions must hold, so this looks up one user's setting for one plugin.
              Dao.findOneQ(query and pluginQuery)(dao).flatMap(n ⇒ apply(wm.f(n)))
          }

          case \/-(a) ⇒ a.point[IO]
        }
      }
    })
}
