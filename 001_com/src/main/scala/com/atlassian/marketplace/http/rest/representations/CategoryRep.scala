package com.atlassian.marketplace.http.rest.representations

import com.atlassian.marketplace.http.Links

/**
 * Represents a category where addons be can associated with
 * @param links information on how to get more detailed information of the category and its children
 * @param name category name
 * @param description category description
 * @param entries contains all the categories under this category in nested format
 */
sealed case class CategoryRep(links: Links,
                             name: String,
                             description: String,
                             entries: Iterable[CategoryEntryRep] = Nil) extends Representation

/**
 * Represents a child in a nested category
 *
 * @param name name of category
 * @param description description of category
 * @param links information on more detailed information on next level child categories
 */
sealed case class CategoryEntryRep(name: String,
                                  description: Option[String],
                                  icon: Option[String],
                                  links: Links) extends Representation

/**
 * Grid entry for a category. Unlike CategoryEntryRep, the icon is a required ImageRep rather than
 * an optional string, and there is no description. Being sealed, it can be subclassed only within
 * this file.
 */
sealed case class CategoryGridEntryRep(links: Links, name: String, icon: ImageRep, count: Int) extends Representation
