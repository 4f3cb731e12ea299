package com.atlassian.marketplace.auth

import com.atlassian.marketplace.model._

/**
 * The authentication and authorization context for a request that has been authenticated.
 */
case class Account(user: User, roles: Set[String]) {
  /**
   * True only when roles holds exactly "pac-administrators"; lazy, so the set is checked at most
   * once per account.
   */
  lazy val isAdmin = roles("pac-administrators")
}
