/*
 * Declares CodeCleanup, a singleton VersionFocus value whose toString yields "CodeCleanup".
 */
package com.atlassian.marketplace.model

case object CodeCleanup extends VersionFocus
