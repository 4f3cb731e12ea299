/*
 * Declares Documentation as a singleton VersionFocus case, matched and compared by identity.
 */
package com.atlassian.marketplace.model

case object Documentation extends VersionFocus
