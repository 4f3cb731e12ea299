package com.atlassian.marketplace.expr.eval.inmemory

import scalaz.{Free, -\/, \/-}
import scalaz.std.anyVal._
import scalaz.syntax.show._

import com.atlassian.marketplace.expr._

/**
 * An interpreter for remember-me expressions.
 *
 * To run the remember-me DSL, we represent the mock data set simply as a map from an account ID to a set of token
 * strings which are assumed to be associated with that account.
 *
 * To "create" a token, we simply generate the next token, which is just the sequence number converted to a string.
 * That way, we have a predictable way to test the result and can see that two tokens created for the same account
 * are not the same.
 */
object RememberMeExprEval {
  /**
   * Runs a remember-me expression using the supplied data set and initial "next token name" counter value.  This
   * returns a triple containing the result value, the updated data set, and the updated "next token name" value.
   *
   * @param e an expression object
   * @param uts0 the token data set
   * @param nt0 the next-token sequence value
   * @tparam A the expression's return type
   * @return a triple of the result value, the updated data set, and the updated next-token value
   */
  def apply[A](e: Free[RememberMeExpr, A], uts0: Map[String, Set[String]], nt0: Long): (A, Map[String, Set[String]], Long) = {
    var result: Option[A] = None
    var uts = uts0
    var nt = nt0
    var e1 = e
    while (result.isEmpty) {
      e1.resume match {
        case -\/(ct: CreateRememberMeToken[Free[RememberMeExpr, A]] @unchecked) =>
          // The token is the counter rendered with Show, so nt = 3 yields "3", and the next create
          // yields "4".
          val (u, t) = (ct.u, nt.shows)
          // Adds to the account's existing tokens; an account with none starts from an empty set.
          val ts = uts.get(u).getOrElse(Set()) + t
          val next = ct.f(t)
          uts = uts + (u -> ts)
          nt = nt + 1
          e1 = next
          
        case -\/(vt: ValidateRememberMeToken[Free[RememberMeExpr, A]] @unchecked) =>
          val t = vt.t
          // An unknown account validates as false rather than failing.
          val r = uts.get(vt.u).map(_ contains t).getOrElse(false)
          e1 = vt.f(r)
          
        case -\/(dt: DeleteRememberMeToken[Free[RememberMeExpr, A]] @unchecked) =>
          val u = dt.u
          val t = dt.t
          // Removing from an unknown account still stores an empty set for it, so the key exists
          // afterwards.
          val ts = uts.get(u).getOrElse(Set()) - t
          val next = dt.a
          uts = uts + (u -> ts)
          e1 = next
          
        case -\/(dt: DeleteRememberMeTokensFor[Free[RememberMeExpr, A]] @unchecked) =>
          val next = dt.a
          // Drops the account's whole entry, not just its tokens.
          uts = uts - dt.u
          e1 = next
          
        case \/-(a) =>
          result = Some(a)
      }
    }
    (result.get, uts, nt)
  }
}
