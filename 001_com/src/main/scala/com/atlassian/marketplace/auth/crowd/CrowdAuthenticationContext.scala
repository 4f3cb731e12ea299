/*
 * Builds the Crowd-backed login context and supplies its Authentication type-class instance. init
 * writes the Crowd settings into JVM system properties, then wraps a new CrowdClient; each
 * instance operation is a Kleisli over the context that delegates to that client, with login
 * routed through Crowd.authenticate.
 */
package com.atlassian.marketplace.auth.crowd

import com.atlassian.marketplace.model._
import com.atlassian.marketplace.auth._
import scalaz._, Scalaz._
import scalaz.effect.IO

/**
 * Implements authenticating remote user logins using an Atlassian Crowd server.
 *
 * @see com.atlassian.marketplace.auth.Authentication
 */
case class CrowdAuthenticationContext(client: CrowdClient)

object CrowdAuthenticationContext {
  /**
   * Initializes crowd base on configuration values.
   *
   * @param config the app config
   * @return an initialized CrowdAuthenticationContext
   */
  def init(config: CrowdConfig): CrowdAuthenticationContext = {
    // These are set before CrowdClient is built, which fetches its Crowd client from
    // SecurityServerClientFactory at that point; being JVM-wide, a later init call overwrites
    // them.
    System.setProperty("crowd.property.session.validationinterval", "0")
    // The shown baseUri gets "services" appended with no separator inserted.
    System.setProperty("crowd.property.crowd.server.url", config.baseUri.shows + "services")
    System.setProperty("crowd.property.application.name", config.application)
    System.setProperty("crowd.property.application.password", config.password)
    new CrowdAuthenticationContext(CrowdClient(config))
  }

  implicit def CrowdAuthentication: Authentication[CrowdAuthenticationContext] = new Authentication[CrowdAuthenticationContext] {
    def authenticate[C: UserStore](username: String, password: String)(crowd: CrowdAuthenticationContext)(users: C): OptionT[IO, Account] =
      // Only login lowercases the username; the other operations pass it as given.
      OptionT(Crowd.authenticate(crowd.client, username.toLowerCase, password, users))

    def findGroupMemberships(username: String) = Kleisli[StreamT[IO, +?], CrowdAuthenticationContext, String] { ctx =>
      StreamT.fromStream[IO, String](ctx.client.findGroupMemberships(username))
    }

    def addUser(f: User.Id => User, password: String) = Kleisli { ctx: CrowdAuthenticationContext =>
      ctx.client.addUser(f, password)
    }

    def updatePassword(username: String, password: String) = Kleisli { ctx: CrowdAuthenticationContext =>
      ctx.client.updatePassword(username, password)
    }

    def userExists(username: String) = Kleisli { ctx: CrowdAuthenticationContext =>
      ctx.client.userExists(username)
    }
  }
}
