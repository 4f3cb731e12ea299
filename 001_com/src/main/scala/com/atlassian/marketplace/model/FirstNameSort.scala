/*
 * Singleton UQSort option passed to findAll through UserQuery's sort field.
 */
package com.atlassian.marketplace.model

case object FirstNameSort extends UQSort
