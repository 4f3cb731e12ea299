/*
 * Groups the ServiceConfig for the akismet service into one case class value.
 */
package com.atlassian.marketplace

import com.atlassian.marketplace.external.ServiceConfig

case class AkismetConfig(akismet: ServiceConfig)
