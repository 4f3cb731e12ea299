package com.atlassian.marketplace.model

import java.net.URI

/**
 * Singleton like the other licenses; its key and link never change.
 */
case object EPL extends License("epl", Some(new URI("http://www.eclipse.org/org/documents/epl-v10.php")))
