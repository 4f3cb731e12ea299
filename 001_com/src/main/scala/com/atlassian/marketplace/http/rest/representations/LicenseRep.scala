package com.atlassian.marketplace.http.rest.representations

import com.atlassian.marketplace.http.Links

/**
 * Represents a type of software license.
 */
sealed case class LicenseRep(links: Links, id: String, name: String) extends Representation
