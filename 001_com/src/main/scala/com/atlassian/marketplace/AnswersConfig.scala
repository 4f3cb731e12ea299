/*
 * Pairs the answers ServiceConfig with an AbsoluteURI kept in the webUri field.
 */
package com.atlassian.marketplace

import com.atlassian.marketplace.external.ServiceConfig

case class AnswersConfig(answers: ServiceConfig, webUri: AbsoluteURI)
