package com.atlassian.marketplace.model

import java.net.URI

/**
 * The key "gpl" is fixed here; the link is always present.
 */
case object GPL extends License("gpl", Some(new URI("http://www.gnu.org/licenses/gpl.html")))
