/*
 * Builds per-application collection names by appending the application id's Show text to a fixed
 * prefix.
 */
package com.atlassian.marketplace.model.mongo.eval

import com.atlassian.marketplace.model._, Application.Id.ApplicationIdShow

import scalaz._, Scalaz._

object PluginApplicationsDao {
  def collectionName(aid: Application.Id) = "pluginApplications" + aid.shows
}
