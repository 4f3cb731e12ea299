/*
 * Groups draft and submitted plugin versions with rejections; every list defaults to empty.
 */
package com.atlassian.marketplace.model

sealed case class MarketplaceVersions(
  draft: List[PluginVersion] = Nil,
  submitted: List[PluginVersion] = Nil,
  rejected: List[Rejection] = Nil
)
