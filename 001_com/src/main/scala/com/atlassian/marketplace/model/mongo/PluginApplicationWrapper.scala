/*
 * Pairs a Plugin value with an _id of type Plugin.Id.
 */
package com.atlassian.marketplace.model.mongo

import com.atlassian.marketplace.model._

case class PluginApplicationWrapper(_id: Plugin.Id, value: Plugin)
