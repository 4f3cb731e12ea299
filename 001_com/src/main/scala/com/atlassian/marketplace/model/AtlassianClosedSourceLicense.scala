package com.atlassian.marketplace.model

import java.net.URI

/**
 * Built once on first access; a malformed URI would throw there and fail object initialization.
 */
case object AtlassianClosedSourceLicense extends License("atlassian-closed-source", Some(new URI("http://www.atlassian.com/about/licensing/license.jsp")))
