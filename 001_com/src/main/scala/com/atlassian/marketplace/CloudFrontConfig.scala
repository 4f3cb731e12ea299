/*
 * Wraps the single absolute base URI kept under the CloudFront name.
 */
package com.atlassian.marketplace

case class CloudFrontConfig(baseUri: AbsoluteURI)
