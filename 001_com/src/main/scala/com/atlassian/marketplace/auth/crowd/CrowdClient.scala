/*
 * Wraps the Crowd SOAP security server client in calls that return plain values instead of
 * throwing. Every call uses one crowdClient fetched from SecurityServerClientFactory when the case
 * class is built. Errors are logged and turned into false, an empty stream or None; invalid
 * credentials and a missing principal give those results without logging. Most operations are
 * deferred in IO, while authenticate runs at once.
 */
package com.atlassian.marketplace.auth.crowd

import com.atlassian.marketplace.model._
import com.atlassian.crowd.integration.exception.InvalidAuthenticationException
import com.atlassian.crowd.integration.exception.ObjectNotFoundException
import com.atlassian.crowd.integration.soap.SOAPAttribute
import com.atlassian.crowd.integration.soap.SOAPPrincipal
import com.atlassian.crowd.integration.authentication.PasswordCredential
import scalaz.Scalaz
import scalaz.effect.IO
import com.atlassian.crowd.integration.service.soap.client.SecurityServerClientFactory

import org.slf4j.LoggerFactory

/**
 * An Atlassian Crowd client.
 *
 * @param config the app config
 */
case class CrowdClient(config: CrowdConfig) {
  import Scalaz._

  val logger = LoggerFactory.getLogger(classOf[CrowdClient])
  val crowdClient = SecurityServerClientFactory.getSecurityServerClient

  def authenticate(username: String, password: String) : Boolean = {
    try {
      crowdClient.authenticatePrincipalSimple(username, password)
      true
    } catch {
      case e: InvalidAuthenticationException => false
      case e =>
        logger.error("Failed to authenticate:", e)
        false
    }
  }

  def findGroupMemberships(u: String) : IO[Stream[String]] = IO {
    try {
      crowdClient.findGroupMemberships(u).toStream
    } catch {
      case e =>
        logger.error("Failed to find group memberships:", e)
        Stream()
    }
  }

  private def getPrincipal(u: String) : Option[SOAPPrincipal] = try {
    crowdClient.findPrincipalByName(u).some
  } catch {
    case e: ObjectNotFoundException => none
    case e =>
      logger.error("Failed to retrieve principal %s".format(u), e)
      none
  }

  def userExists(u: String) : IO[Boolean] = IO {
    getPrincipal(u).isDefined
  }

  def retrieveUser(u: String) : IO[User.Id => User] = IO {
    // When the principal is missing or lookup failed, get throws NoSuchElementException when the
    // IO runs.
    val p = getPrincipal(u).get
    // Yields the first value of attribute a, or None when the attribute is null or has no values.
    def getAttribute(a: String) = Option(p.getAttribute(a)).flatMap {
      attr => attr.getValues.headOption.map(v => v)
    }

    val firstName = getAttribute("givenName").getOrElse("")
    val lastName = getAttribute("sn").getOrElse("")
    // With givenName "Ann" and no sn or displayName, this gives "Ann" after trim; with none of
    // them it is empty, so the username is used below.
    val displayName = getAttribute("displayName").getOrElse((firstName + " " + lastName).trim)
    // Email falls back to the username itself.
    val email = getAttribute("mail").getOrElse(u)

    (id: User.Id) => User(id, u, email, firstName, lastName, if (displayName.isEmpty) u else displayName)
  }

  def addUser(f: User.Id => User, password: String) : IO[Boolean] = IO {
    // The placeholder id is discarded; only the name, email and name fields are copied into the
    // principal.
    val u = f(User.Id(0)) // the ID is ignored
    val principal: SOAPPrincipal = new SOAPPrincipal
    principal.setActive(true)
    principal.setName(u.username)
    // These attribute names match the ones retrieveUser reads back.
    principal.setAttributes(Array[SOAPAttribute](
      new SOAPAttribute("mail", u.email),
      new SOAPAttribute("givenName", u.firstName),
      new SOAPAttribute("sn", u.lastName),
      new SOAPAttribute("displayName", u.displayName)))
    try {
      crowdClient.addPrincipal(principal, new PasswordCredential(password))
      true
    } catch {
      case e =>
        logger.error("Failed to add user %s".format(u.username), e)
        false
    }
  }

  def updatePassword(username: String, password: String) : IO[Boolean] = IO {
    try {
      crowdClient.updatePrincipalCredential(username, new PasswordCredential(password))
      true
    } catch {
      case e =>
        logger.error("Failed to update password for user %s".format(username), e)
        false
    }
  }
}
