package com.atlassian.marketplace.model

import java.net.URI

/**
 * The URI is parsed once when the object initializes, not on each use.
 */
case object BSD extends License("bsd", Some(new URI("http://www.opensource.org/licenses/bsd-license.php")))
