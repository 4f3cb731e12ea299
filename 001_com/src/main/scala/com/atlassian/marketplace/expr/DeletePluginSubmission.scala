/*
 * Data for a delete instruction: remove p, then continue with the fixed value a.
 */
package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model._
import scalaz.{concurrent=>_,_}

case class DeletePluginSubmission[A](p: PluginSubmission, a: A) extends PluginSubmissionExpr[A]
