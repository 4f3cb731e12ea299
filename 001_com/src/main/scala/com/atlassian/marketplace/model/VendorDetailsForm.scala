/*
 * Plain record of vendor profile details; only name and email are required, every other field
 * defaults to None, and it uses the case class's generated toString.
 */
package com.atlassian.marketplace.model

import java.net.URI

case class VendorDetailsForm(name: String,
                             email: String,
                             uri: Option[URI] = None,
                             phone: Option[String] = None,
                             otherContactDetails: Option[String] = None,
                             address: Option[Address] = None,
                             logo: Option[Image] = None,
                             icon: Option[Image] = None,
                             supportOrg: Option[VendorSupportOrganizationForm] = None)
