package com.atlassian.marketplace.model

import java.net.URI

/**
 * The URI is constant, so equality checks never depend on the link text.
 */
case object LGPL extends License("lgpl", Some(new URI("http://www.gnu.org/copyleft/lesser.html")))
