/*
 * Names a plugin category and carries its links.
 */
package com.atlassian.marketplace.http.rest.representations

case class PluginCategoryRep(
  links: List[Link],
  name: String
) extends Representation
