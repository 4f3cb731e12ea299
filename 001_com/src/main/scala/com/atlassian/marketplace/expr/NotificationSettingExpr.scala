/*
 * Defines the notification-setting operations as a Free-monad instruction set, where each case
 * class holds its arguments plus a continuation that turns the operation's result into the next
 * step. The Functor instance maps a function over that continuation, which Free needs in order to
 * chain steps. Each smart constructor injects one instruction into a larger functor F through the
 * Injection's inj and wraps it in Suspend, with a continuation that ends in Return. Callers
 * therefore get plain Free programs, or OptionT and StreamT over Free for results that may be
 * absent or hold many values.
 */
package com.atlassian.marketplace.expr

import scalaz.{Free, Functor, Id, OptionT, StreamT, Traverse}
import scalaz.Id._
import com.atlassian.marketplace.model._

trait NotificationSettingExpr[+A]

object NotificationSettingExpr {
  import Free._

  // Functor required by Free
  
  implicit val NotificationSettingExprFunctor: Functor[NotificationSettingExpr] =
    new Functor[NotificationSettingExpr] {
      // Each case composes f after the existing continuation, so the arguments stay as they are
      // and only the value passed on changes. For example, mapping _.toString over
      // FindPluginWatchersCount(pk, k) gives FindPluginWatchersCount(pk, i => k(i).toString).
      def map[A,B](a: NotificationSettingExpr[A])(f: A => B): NotificationSettingExpr[B] = a match {
        case e @ CreateNotificationSetting(_, _) => e.copy(g = f compose e.g)
        case e @ FindOneNotificationSetting(_, _) => e.copy(f = f compose e.f)
        case e @ FindAllPluginWatchers(_, _) => e.copy(f = f compose e.f)
        case e @ FindUserNotificationSettings(_, _) => e.copy(f = f compose e.f)
        case e @ FindPluginWatchersCount(_, _) => e.copy(f = f compose e.f)
        // Delete carries a plain value rather than a function, so f is applied to that value
        // directly.
        case e @ DeleteNotificationSetting(_, _) => e.copy(a = f(e.a))
        case e @ FindPluginWatcher(_, _, _) => e.copy(f = f compose e.f)
      }
    }

  // Smart constructors for NotificationSettingExpr operations

  def createNotificationSettingG[F[+_], G[_]](fs: G[java.lang.Long => NotificationSetting])(implicit FF: Functor[F], FG: Injection[NotificationSettingExpr, F], G: Traverse[G]) =
    // Sequences the Free programs held in G into one program that yields a G of settings, so two
    // builders in a List become one program producing a List of two settings.
    G.sequence[({type L[x] = Free[F, x]})#L, NotificationSetting](
      G.map(fs)(f => (Suspend(FG.inj(CreateNotificationSetting(f, (setting: NotificationSetting) => Return[F, NotificationSetting](setting)))): Free[F, NotificationSetting])))

  def createNotificationSetting[F[+_]](f: java.lang.Long => NotificationSetting)(implicit FF: Functor[F], FG: Injection[NotificationSettingExpr, F]): Free[F, NotificationSetting] =
    // With Id as G, the single builder is its own container, so the result is one Free program.
    createNotificationSettingG[F, Id](f)
  
  def findNotificationSettingById[F[+_]](id: java.lang.Long)(implicit FF: Functor[F], FG: Injection[NotificationSettingExpr, F]): OptionT[({type L[+x] = Free[F, x]})#L, NotificationSetting] =
    // OptionT lets a missing setting short-circuit the later steps of a for-comprehension.
    OptionT[({type L[+x] = Free[F, x]})#L, NotificationSetting](Suspend(FG.inj(FindOneNotificationSetting(id,
      (option: Option[NotificationSetting]) => Return[F, Option[NotificationSetting]](option)))))

  def findAllPluginWatchers[F[+_]](pk: String)(implicit FF: Functor[F], FG: Injection[NotificationSettingExpr, F]): StreamT[({type L[+x] = Free[F, x]})#L, NotificationSetting] =
    // fromStream turns the single query result into a StreamT whose elements are the individual
    // settings.
    StreamT.fromStream[({type L[+x] = Free[F, x]})#L, NotificationSetting](
      Suspend(FG.inj(FindAllPluginWatchers(pk,
        (stream: Stream[NotificationSetting]) => Return[F, Stream[NotificationSetting]](stream)))))
    
  def findUserNotificationSettings[F[+_]](userId: java.lang.Long)(implicit FF: Functor[F], FG: Injection[NotificationSettingExpr, F]): StreamT[({type L[+x] = Free[F, x]})#L, NotificationSetting] =
    StreamT.fromStream[({type L[+x] = Free[F, x]})#L, NotificationSetting](
      Suspend(FG.inj(FindUserNotificationSettings(userId, (stream: Stream[NotificationSetting]) => Return[F, Stream[NotificationSetting]](stream)))))

  def findPluginWatchersCount[F[+_]](pk: String)(implicit FF: Functor[F], FG: Injection[NotificationSettingExpr, F]): Free[F, Int] =
    Suspend(FG.inj(FindPluginWatchersCount(pk,
      (i: Int) => Return[F, Int](i))))
  
  def deleteNotificationSetting[F[+_]](n: NotificationSetting)(implicit FF: Functor[F], FG: Injection[NotificationSettingExpr, F]): Free[F, Unit] =
    // The continuation is an already-built Return of unit, because deletion has no result to pass
    // on.
    Suspend(FG.inj(DeleteNotificationSetting(n, Return[F, Unit](()))))

  def findPluginWatcher[F[+_]](pk: String, userId: java.lang.Long)(implicit FF: Functor[F], FG: Injection[NotificationSettingExpr, F]): OptionT[({type L[+x] = Free[F, x]})#L, NotificationSetting] =
    OptionT[({type L[+x] = Free[F, x]})#L, NotificationSetting](Suspend(FG.inj(FindPluginWatcher(pk, userId,
      (option: Option[NotificationSetting]) => Return[F, Option[NotificationSetting]](option)))))
}
