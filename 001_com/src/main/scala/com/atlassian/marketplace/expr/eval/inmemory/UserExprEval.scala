package com.atlassian.marketplace.expr.eval
package inmemory

import com.atlassian.marketplace.expr._
import com.atlassian.marketplace.model._
import com.atlassian.marketplace.Cursor

import scalaz.Scalaz._
import scalaz.{Source => _, _}

object UserExprEval {

  /**
   * Runs a user expression in memory.
   *
   * @tparam A the expression result type
   * @param a the expression
   * @param us initial items in the repository, if any
   * @param nid initial next-id value
   * @return a tuple of the result value, the resulting repository data, and the resulting next-id value
   */
  def apply[A](a: Free[UserExpr, A], us: Map[Long, User], nid: Long): (A, Map[Long, User], Long) =
    a.resume match {
      case \/-(result) ⇒ (result, us, nid)

      case -\/(CreateUser(build, f)) ⇒
        // Each created user takes the current next-id, which then advances by one.
        val uid = User.Id(nid)
        val u = build(uid)
        apply(f(u), us.updated(uid, u), nid + 1)

      case -\/(UpdateUser(o, updater, f)) ⇒
        val n = updater.apply(o)
        // Stored under the original's id, replacing it.
        apply(f(n), us.updated(o._id, n), nid)

      case -\/(FindOneUser(idOrName, f)) ⇒
        val opt = idOrName match {
          case Left(id) ⇒ us.get(id)
          // With duplicate usernames, whichever the map yields first wins.
          case Right(un) ⇒ us.values.find(u ⇒ u.username === un)
        }
        apply(f(opt), us, nid)

      case -\/(FindUsersWithIds(ids, f)) ⇒
        // Unknown ids are skipped; order follows the map, not ids.
        val s = us.values.toStream.filter(u ⇒ ids.contains(u._id))
        apply(f(s), us, nid)

      case -\/(FindAllUsers(query, bounds, f)) ⇒
        val cursor = runSimpleQ(us.values.toStream, query, bounds)
        apply(f(cursor), us, nid)
    }

  def runSimpleQ(us: Stream[User], query: UserQuery, bounds: QueryBounds): Cursor[User] = {
    // The search text is quoted and made case-insensitive by the prefix; its special
    // characters match literally.
    val regex = query.search map (s ⇒ ("(?i)" + java.util.regex.Pattern.quote(s)).r)

    // Without a search every user matches; otherwise any of the name or email fields must match.
    def matches(user: User): Boolean = regex.cata({ r ⇒
      r.findFirstIn(user.email).orElse(
        r.findFirstIn(user.firstName)).orElse(
        r.findFirstIn(user.lastName)).orElse(
        r.findFirstIn(user.displayName)).cata(_ ⇒ true, false)
    }, true)

    val filtered = us filter matches

    def order(u1: User, u2: User): Boolean = {
      query.sort match {
          case DefaultUserSort | FirstNameSort ⇒ u1.firstName lt u2.firstName
          case LastNameSort ⇒ u1.lastName lt u2.lastName
          case EmailSort ⇒ u1.email lt u2.email
          case ByUserId | NaturalUserSort ⇒ u1._id lt u2._id
      }
    }

    // The cursor's total is the filtered count before offset and limit, so it reports all matches,
    // not just the returned page.
    filtered |>
      (s ⇒ new Cursor(s.sortWith(order).drop(bounds.offset).take(bounds.limit), s.size))
  }
}
