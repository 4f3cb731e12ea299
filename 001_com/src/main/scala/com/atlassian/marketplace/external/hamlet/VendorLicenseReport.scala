/*
 * Turns a vendor license report into CSV text. writeCsv wraps the whole write in a scalaz IO, so
 * nothing is written until that action runs. When it runs, it emits a fixed heading row, then one
 * row per license entry, and closes the given writer.
 */
package com.atlassian.marketplace.external.hamlet

import au.com.bytecode.opencsv.CSVWriter

import scalaz.effect

import java.io.Writer

/**
 * Only the license list reaches the CSV; id, count, offset and maxResults are carried but never
 * written.
 */
sealed case class VendorLicenseReport(id: Long,
                                      count: Int,
                                      offset: Int,
                                      maxResults: Int,
                                      `license`: List[LicenseReportEntry])

object VendorLicenseReport {
  /**
   * A None report still produces output with just the heading row. The writer is closed at the
   * end, so the caller cannot keep writing to it.
   */
  def writeCsv(report: Option[VendorLicenseReport], writer: Writer): effect.IO[Unit] =
    effect.IO {
      val headings: Array[String] = Array("licenseId", "organisationName", "addOnName", "addOnKey",
        "technicalContactName", "technicalContactEmail", "technicalContactPhone",
        "technicalContactAddress1", "technicalContactAddress2", "technicalContactCity", "technicalContactState",
        "technicalContactPostcode", "technicalContactCountry", "billingContactName", "billingContactEmail",
        "billingContactPhone", "edition", "licenseType", "startDate", "endDate", "renewalAction"
      )
      val csvWriter: CSVWriter = new CSVWriter(writer)

      // Positions must match headings one for one: sen fills licenseId, product fills addOnName,
      // and addOnKey, declared last on the entry, goes fourth. Changing a column means editing
      // both arrays at the same index.
      def getValues(entry: LicenseReportEntry): Array[String] = {
        Array(entry.sen, entry.organisationName, entry.product, entry.addOnKey,
          entry.technicalContactName, entry.technicalContactEmail, entry.technicalContactPhone,
          entry.technicalContactAddress1, entry.technicalContactAddress2, entry.technicalContactCity,
          entry.technicalContactState, entry.technicalContactPostcode, entry.technicalContactCountry,
          entry.billingContactName, entry.billingContactEmail, entry.billingContactPhone,
          entry.edition, entry.licenseType, entry.startDate, entry.endDate, entry.renewalAction
        )
      }

      csvWriter.writeNext(headings)
      // map runs only for its side effect on Some, and the Option it returns is discarded; rows
      // follow list order.
      report map(_.license foreach(entry => csvWriter.writeNext(getValues(entry))))
      writer.close()
    }
}

/**
 * Every field is a String copied unchanged into a CSV cell.
 */
sealed case class LicenseReportEntry(sen: String,
                                     organisationName: String,
                                     product: String,
                                     technicalContactName: String,
                                     technicalContactEmail: String,
                                     technicalContactPhone: String,
                                     technicalContactAddress1: String,
                                     technicalContactAddress2: String,
                                     technicalContactCity: String,
                                     technicalContactState: String,
                                     technicalContactPostcode: String,
                                     technicalContactCountry: String,
                                     billingContactName: String,
                                     billingContactEmail: String,
                                     billingContactPhone: String,
                                     edition: String,
                                     licenseType: String,
                                     startDate: String,
                                     endDate: String,
                                     renewalAction: String,
                                     addOnKey: String)
