package com.atlassian.marketplace.http.rest.representations

import com.atlassian.marketplace.http.Links

/**
 * Represents a state that is defined by the Marketplace API as a key-value pair.
 */
sealed case class KeyValueRep[T](key: String, value: String) extends Representation

/**
 * Represents a collection of statuses.
 */
sealed case class KeyValueCollectionRep[T](links: Links, statuses: Seq[KeyValueRep[T]]) extends Representation
