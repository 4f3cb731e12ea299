/*
 * Declares one evaluator type for each expression algebra: a natural transformation from Free
 * programs over that algebra into IO. The type lambda ({type λ[α] = ...})#λ is needed because ~>
 * expects a type constructor with one parameter. Free takes two, so it has to be partially applied
 * to the algebra.
 */
package com.atlassian.marketplace.model.mongo

import com.atlassian.marketplace.expr._
import com.atlassian.marketplace.model._
import scalaz._
import scalaz.effect.IO
import Scalaz._

package object eval {
  /**
   * A value of this type runs Free[ApplicationExpr, A] for every result type A, so one evaluator
   * serves programs of all result types.
   */
  type ApplicationExprEval = ({type λ[α] = Free[ApplicationExpr, α]})#λ ~> IO
  type ArtifactSubmissionExprEval = ({type λ[α] = Free[ArtifactSubmissionExpr, α]})#λ ~> IO
  type CategoryExprEval = ({type λ[α] = Free[CategoryExpr, α]})#λ ~> IO
  type CountryExprEval = ({type λ[α] = Free[CountryExpr, α]})#λ ~> IO
  type DataCollectionExprEval = ({type λ[α] = Free[DataCollectionExpr, α]})#λ ~> IO
  type FileExprEval = ({type λ[α] = Free[FileExpr, α]})#λ ~> IO
  type MarketingLabelExprEval = ({type λ[α] = Free[MarketingLabelExpr, α]})#λ ~> IO
  type NotificationSettingExprEval = ({type λ[α] = Free[NotificationSettingExpr, α]})#λ ~> IO
  type PendingHamsAddOnExprEval = ({type λ[α] = Free[PendingHamsAddOnExpr, α]})#λ ~> IO
  type PluginExprEval = ({type λ[α] = Free[PluginExpr, α]})#λ ~> IO
  /**
   * The PluginSubmissionExprEval object's apply produces a value of this type once the DAO is
   * open.
   */
  type PluginSubmissionExprEval = ({type λ[α] = Free[PluginSubmissionExpr, α]})#λ ~> IO
  type RememberMeExprEval = ({type λ[α] = Free[RememberMeExpr, α]})#λ ~> IO
  type SearchHistoryExprEval = ({type λ[α] = Free[SearchHistoryExpr, α]})#λ ~> IO
  type ScheduledJobExprEval = ({type λ[α] = Free[ScheduledJobExpr, α]})#λ ~> IO
  type UserExprEval = ({type λ[α] = Free[UserExpr, α]})#λ ~> IO
  type VendorExprEval = ({type λ[α] = Free[VendorExpr, α]})#λ ~> IO
}
