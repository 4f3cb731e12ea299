package com.atlassian.marketplace.model.mongo

import com.atlassian.marketplace.model.mongo.eval._

/**
 * A structure holding the expression evaluators for each of our domain
 * types.
 */
private[mongo] case class Evals(
  apps: ApplicationExprEval,
  artifactSubmissions: ArtifactSubmissionExprEval,
  categories: CategoryExprEval,
  countries: CountryExprEval,
  vendors: VendorExprEval,
  users: UserExprEval,
  dataCollection: DataCollectionExprEval,
  plugins: PluginExprEval,
  marketingLabels: MarketingLabelExprEval,
  notificationSettings: NotificationSettingExprEval,
  pluginSubmissions: PluginSubmissionExprEval,
  pendingHamsAddOns: PendingHamsAddOnExprEval,
  rememberMe: RememberMeExprEval,
  search: SearchHistoryExprEval
)
