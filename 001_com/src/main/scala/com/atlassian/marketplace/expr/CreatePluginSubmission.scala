/*
 * Data for a create instruction: f builds the submission from a Long, and g continues with the
 * created submission.
 */
package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model._
import scalaz.{concurrent=>_,_}

case class CreatePluginSubmission[A](f: Long => PluginSubmission, g: PluginSubmission => A) extends PluginSubmissionExpr[A]
