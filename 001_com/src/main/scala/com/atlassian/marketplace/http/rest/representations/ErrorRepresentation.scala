/*
 * Immutable error payload pairing a message with a sub-code as a Representation.
 */
package com.atlassian.marketplace.http.rest.representations

case class ErrorRepresentation(message: String, subCode: String) extends Representation
