/*
 * Plain record of a vendor's support organization: name and email are required, while URL, phone
 * and other contact details are optional.
 */
package com.atlassian.marketplace.model

import java.net.URI

case class VendorSupportOrganizationForm(name: String,
                                         email: String,
                                         url: Option[URI] = None,
                                         phone: Option[String] = None,
                                         otherContactDetails: Option[String] = None)
