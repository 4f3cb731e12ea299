/*
 * Data for an update instruction: apply f to p, then g continues with the updated submission.
 */
package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model._
import scalaz.{concurrent=>_,_}

case class UpdatePluginSubmission[A](p: PluginSubmission, f: PluginSubmission => PluginSubmission, g: PluginSubmission => A) extends PluginSubmissionExpr[A]
