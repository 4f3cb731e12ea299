package com.atlassian.marketplace.model

import scalaz.Id._

/**
 * A single label and value pair; nothing here enforces unique labels.
 */
case class SupportDetail(
  /** The name of this support data label. */
  label: String,
  /** The value of this support data label.
    *
    * For instance, the `mailing_list` label could have the value `http://mywebsite/mailing_list`.
    */
  text: String
)
