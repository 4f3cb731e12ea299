/*
 * Immutable REST representations of a named, keyed collection of application categories.
 */
package com.atlassian.marketplace.http.rest.representations

import com.atlassian.marketplace.http.Links

sealed case class ApplicationCategoriesCollectionRep(
  name: String,
  key: String,
  categories: Iterable[ApplicationCategoryRep]
) extends Representation

/**
 * Each category holds only its links and name.
 */
sealed case class ApplicationCategoryRep(
  links: Links,
  name: String
) extends Representation
