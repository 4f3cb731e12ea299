/*
 * Data for a lookup instruction: find by id, and f continues with the optional result.
 */
package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model._
import scalaz.{concurrent=>_,_}

case class FindOnePluginSubmission[A](id: Long, f: Option[PluginSubmission] => A) extends PluginSubmissionExpr[A]
