package com.atlassian.marketplace.model

/**
  * This class can be used to sort and search users for queries that return collections of users.
  *
  * The following example describes a query that sorts by user id:
  *
  * {{{
  *   UserQuery(sort = ByUserId)
  * }}}
  *
  * User search text is optional. When it is [[None]], as by default, it's not applied.
  *
  * @param sort the sort order
  * @param search search text
  */
case class UserQuery(
  sort: UQSort = DefaultUserSort,
  search: Option[String] = None
)
