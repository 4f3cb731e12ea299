package com.atlassian.marketplace.http.site.manage

import com.atlassian.marketplace.http.urlEncode
import com.atlassian.marketplace.model.Vendor
import scalaz.syntax.show._

object ManageVendorById {
  val pathTemplate: String = "/manage/vendors/:id"
  def url(id: Vendor.Id): String = pathTemplate.replace(":id", urlEncode(id.shows))
}
