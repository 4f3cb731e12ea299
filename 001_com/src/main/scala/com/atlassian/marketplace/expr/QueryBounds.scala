package com.atlassian.marketplace.expr

/**
 * QueryBounds corresponds to the common "limit" and "offset" query parameters used in paginated queries.
 */
case class QueryBounds(offset: Int = 0, limit: Int = QueryBounds.defaultLimit)
{
  /**
   * Returns a QueryBounds describing the previous page, constrained so as not to go below offset 0.
   */
  lazy val prev: QueryBounds = QueryBounds(if (offset > limit) offset - limit else 0, limit)

  /**
   * Returns a QueryBounds describing the next page.
   */
  lazy val next: QueryBounds = QueryBounds(offset + limit, limit)
}

/**
 * prev stops at 0: offset 25, limit 10 gives 15, and offset 5 gives 0.
 */
object QueryBounds {
  /**
   * The constructor's default limit, so QueryBounds() equals default.
   */
  val defaultLimit: Int = 10
  val maxLimit: Int = 50
  def default = QueryBounds(0, defaultLimit)
}
