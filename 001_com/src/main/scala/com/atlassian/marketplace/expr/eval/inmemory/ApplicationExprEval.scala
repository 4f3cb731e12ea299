/*
 * Runs a free-monad program of application operations against an in-memory map of applications,
 * and returns the program's result together with the final map and the next id counter. Each call
 * resumes the program one step, applies that single operation to the map, and recurses with the
 * continuation. State therefore passes from one operation to the next in program order.
 */
package com.atlassian.marketplace.expr.eval.inmemory

import com.atlassian.marketplace.expr.{ApplicationExpr, _}
import com.atlassian.marketplace.model._
import scalaz.{Free, -\/, \/-}
import scalaz.std.string._
import scalaz.syntax.equal._
import scalaz.syntax.std.option._

/**
  * In-memory implementation of expressions for operating on Marketplace applications.
  */
object ApplicationExprEval {
  def apply[A](a: Free[ApplicationExpr, A],
    as: Map[Application.Id, Application],
    nid: Long): (A, Map[Application.Id, Application], Long) =
    // Resuming yields either the finished result or the next suspended operation.
    a.resume match {
      case \/-(b) => (b, as, nid)
      case -\/(expr) => expr match {
        case c: CreateApplication[_] =>
          // The counter supplies the new id and then increases by one, so a counter of 5 assigns
          // id 5 and continues with 6.
          val aid = Application.Id(nid)
          val a = c.f(aid)
          ApplicationExprEval(c.g(a), as + (aid -> a), nid + 1)
        case u: UpdateApplication[_] =>
          ApplicationExprEval(u.a, as + (u.o._id -> u.n), nid)
        case d: DeleteApplication[_] =>
          ApplicationExprEval(d.a, as - d.app._id, nid)
        case x: AddApplicationVersion[_] =>
          // If the application is absent, the continuation receives None and the map stays
          // unchanged.
          as.get(x.app._id).cata({ app =>
            val na = app.copy(versions = x.v :: app.versions)
            ApplicationExprEval(x.f(Some(na)), as + (app._id -> na), nid)
          }, ApplicationExprEval(x.f(None), as, nid))
        case x: DeleteApplicationVersion[_] =>
          as.get(x.app._id).cata({ app =>
            // The filter removes every version equal to the given one, not just the first.
            val na = app.copy(versions = app.versions.filter(_ /== x.v))
            ApplicationExprEval(x.f(Some(na)), as + (app._id -> na), nid)
          }, ApplicationExprEval(x.f(None), as, nid))
        case x: FindOneApplication[_] =>
          x.e match {
            case Left(id) => ApplicationExprEval(x.f(as.get(id)), as, nid)
            // Returns the first application whose key matches, in the map's iteration order.
            case Right(key) => ApplicationExprEval(x.f(as.values.find(_.key === key)), as, nid)
          }
        case x: FindAllApplications[_] =>
          ApplicationExprEval(x.f(as.values.toStream), as, nid)
        case x: FindApplicationsWithStatus[_] =>
          ApplicationExprEval(x.f(as.values.toStream.filter(_.status === x.s)), as, nid)
        case x: FindApplicationByName[_] =>
          ApplicationExprEval(x.f(as.values.find(_.name === x.n)), as, nid)
        case x: FindApplicationsWithIds[_] =>
          ApplicationExprEval(x.f(as.values.toStream.filter(a => x.ids.contains(a._id))), as, nid)
      }
    }
}
