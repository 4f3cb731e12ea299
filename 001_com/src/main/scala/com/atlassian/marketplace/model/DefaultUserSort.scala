/*
 * Singleton UQSort that UserQuery uses as its sort when none is given.
 */
package com.atlassian.marketplace.model

case object DefaultUserSort extends UQSort
