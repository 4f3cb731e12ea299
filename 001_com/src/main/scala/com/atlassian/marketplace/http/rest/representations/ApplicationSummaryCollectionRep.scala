/*
 * Groups a collection of application summaries with a list of links.
 */
package com.atlassian.marketplace.http.rest.representations

case class ApplicationSummaryCollectionRep(
  links: List[Link],
  applications: Iterable[ApplicationSummaryRep]
) extends Representation
