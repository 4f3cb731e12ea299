/*
 * Builds the address of an app's plugin listing, URL-encoding the key into the path.
 */
package com.atlassian.marketplace.http.site.plugins

import com.atlassian.marketplace.http._

object PluginsByApp {
  val pathTemplate = "/plugins/app/:key"

  def url(appKey: String): String = pathTemplate.replace(":key", urlEncode(appKey))
}
