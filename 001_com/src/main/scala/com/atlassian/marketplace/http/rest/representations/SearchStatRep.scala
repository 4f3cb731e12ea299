/*
 * Pairs each search query with a count, and wraps such pairs in a list.
 */
package com.atlassian.marketplace.http.rest.representations

sealed case class SearchStatRep(
  query: String,
  count: Int
) extends Representation

sealed case class SearchStatCollectionRep(
  searches: List[SearchStatRep]
) extends Representation
