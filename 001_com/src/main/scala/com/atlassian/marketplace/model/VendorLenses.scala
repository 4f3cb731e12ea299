/*
 * Scalaz lenses over Vendor fields, each setting by copying the Vendor with one field replaced.
 * Name and email are plain Strings and authorizedToImportLicenses is a Boolean, so these have no
 * None that clears them. All other fields except users are Options, where setting None clears the
 * value.
 */
package com.atlassian.marketplace.model

import com.atlassian.marketplace.URI

trait VendorLenses {
  import scalaz._, Scalaz._

  val name: Vendor @> String = Lens.lensu((v, n) => v.copy(name = n), _.name)
  val description: Vendor @> Option[String] = Lens.lensu((v, d) => v.copy(description = d), _.description)
  val uri: Vendor @> Option[URI] = Lens.lensu((v, u) => v.copy(uri = u), _.uri)
  val email: Vendor @> String = Lens.lensu((v, e) => v.copy(email = e), _.email)
  val phone: Vendor @> Option[String] = Lens.lensu((v, p) => v.copy(phone = p), _.phone)
  val otherContactDetails: Vendor @> Option[String] = Lens.lensu((v, o) => v.copy(otherContactDetails = o),
    _.otherContactDetails)
  val address: Vendor @> Option[Address] = Lens.lensu((v, a) => v.copy(address = a), _.address)
  val supportOrg: Vendor @> Option[SupportOrganization] = Lens.lensu((v, s) => v.copy(supportOrg = s), _.supportOrg)
  /**
   * Setting replaces the full list of user ids, so adding or removing one means modifying the list
   * read through this lens and setting the result.
   */
  val users: Vendor @> List[User.Id] = Lens.lensu((v, u) => v.copy(users = u), _.users)
  val authorizedToImportLicenses: Vendor @> Boolean = Lens.lensu((v, a) => v.copy(authorizedToImportLicenses = a),
    _.authorizedToImportLicenses)
}
