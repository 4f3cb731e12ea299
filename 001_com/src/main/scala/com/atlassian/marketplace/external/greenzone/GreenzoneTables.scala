/*
 * Reads a vendor's sales from the "sale" table, left-joined to "license" on sen, through
 * ScalaQuery on Postgres, and turns each row into a PluginSale. findSales builds one query
 * filtered to the vendor and to the optional conditions from queryConds, and ordered by orderBy.
 * It then reads one page of rows within the bounds and counts all matching rows, returning both as
 * a Cursor. readSaleType maps raw sale-type strings to display values, with "Other" for unknown
 * ones.
 */
package com.atlassian.marketplace.external.greenzone

import java.sql.Date

import com.atlassian.marketplace.Cursor
import com.atlassian.marketplace.expr.QueryBounds
import org.scalaquery.ql.extended.PostgresDriver.Implicit._
import org.joda.time.LocalDate
import org.scalaquery.ql.Column
import org.scalaquery.ql.Join
import org.scalaquery.ql.Ordering
import org.scalaquery.ql.Query
import org.scalaquery.ql.ConstColumn
import org.scalaquery.ql.extended.ExtendedTable
import org.scalaquery.session.Database
import org.scalaquery.session.Database.threadLocalSession

import org.slf4j.LoggerFactory

object GreenzoneTables {
  private[this] val logger = LoggerFactory.getLogger(getClass)

  class SaleTable extends ExtendedTable[(String, Date, Long, String, String, String, String, String, String, String,
    String, Float, Float, Float, Option[String], Date, Date)]("sale") {
    def invoice = column[String]("invoice")
    def date = column[Date]("date")
    def sen = column[Long]("sen")
    def marketplaceVendor = column[String]("marketplace_vendor")
    def marketplaceProduct = column[String]("marketplace_product")
    def organisation = column[String]("organisation")
    def email = column[String]("email")
    def techName = column[String]("tech_name")
    def country = column[String]("country")
    def edition = column[String]("edition")
    def licenseType = column[String]("license_type")
    def saleType = column[String]("sale_type")
    def amount = column[Float]("amount")
    def vendorAmount = column[Float]("addon_vendor_amount")
    def partnerDiscount = column[Float]("partner_discount_amount")
    def partner = column[Option[String]]("partner")
    def startDate = column[Date]("maintenance_start_date")
    def endDate = column[Date]("maintenance_end_date")

    /**
     * Computed in SQL: an amount of 10 and a vendor amount of 30 give a price of 40. The
     * projection below uses it in the slot where amount would be.
     */
    def price = amount + vendorAmount

    /**
     * The projection leaves out marketplaceVendor, and its order must match the tuple type above
     * and the pattern in findSales.
     */
    def * = invoice ~ date ~ sen ~ marketplaceProduct ~ organisation ~ email ~ techName ~ country ~ edition ~
      licenseType ~ saleType ~ price ~ vendorAmount ~ partnerDiscount ~ partner ~ startDate ~ endDate
  }
  val Sale = new SaleTable

  class LicenseTable extends ExtendedTable[(Long, String, String, String)]("license") {
    def sen = column[Long]("sen")
    def billEmail = column[String]("bill_email")
    def billFirstName = column[String]("bill_first_name")
    def billLastName = column[String]("bill_last_name")

    def * = sen ~ billEmail ~ billFirstName ~ billLastName
  }
  val License = new LicenseTable

  /**
   * The page query and the count both run in this session through the thread-local session.
   */
  def findSales(db: Database, sq: SaleQuery, bounds: QueryBounds): Cursor[PluginSale] = db.withSession {
    val q = Sale
      .leftJoin(License)
      .on(_.sen is _.sen)
      .filter(_ ⇒ true)
      .withFilter { case Join(s, l) ⇒ s.marketplaceVendor === sq.vendor }
      .withFilter { case Join(s, l) ⇒ queryConds(sq, s) }
      .flatMap { case Join(s, l) ⇒ orderBy(sq.order, s) map { _ ⇒
        // billEmail.? makes the email optional, so a sale with no matching license gives None and
        // then no billContact.
        s.* ~ l.billEmail.? ~ l.billFirstName ~ l.billLastName }
      }

    // With an offset of 20 and a limit of 10, rows 21 to 30 of the ordered, filtered result come
    // back.
    val results = q.drop(bounds.offset).take(bounds.limit).to[Stream]() map { p ⇒ p match {
      case (invoice, date, sen, product, organisation, email, techName,
          country, edition, licenseType, saleType, price,
          vendorAmount, partnerDiscount, partner, startDate, endDate, billEmail, billFirstName, billLastName) ⇒
        PluginSale(
          invoice = invoice,
          date = new LocalDate(date.getTime),
          licenseId = "SEN-%s".format(sen),
          pluginName = product,
          organisationName = organisation,
          techContact = SaleContact(email, techName),
          billContact = billEmail map { e ⇒ SaleContact(e, "%s %s".format(billFirstName, billLastName)) },
          country = country,
          licenseSize = edition,
          licenseType = licenseType,
          saleType = readSaleType(saleType),
          purchasePrice = price,
          vendorAmount = vendorAmount,
          discount = partnerDiscount,
          expertName = partner,
          startDate = new LocalDate(startDate.getTime),
          endDate = new LocalDate(endDate.getTime))
    }}

    // Counts q without drop and take, so the Cursor holds the total number of matches and not the
    // size of the page.
    val count = Query(q.count).first

    Cursor(results, count)
  }

  /**
   * Gives an ordering-only Query[Unit]; findSales flatMaps through it so the ORDER BY becomes part
   * of the joined query.
   */
  private def orderBy(order: SQOrdering, sale: SaleTable): Query[Unit] = {
    val col = order.sort match {
      case AddOnSort ⇒ sale.marketplaceProduct
      case CustomerSort ⇒ sale.email
      case DateSort ⇒ sale.date
      case InvoiceSort ⇒ sale.invoice
      case LicenseIdSort ⇒ sale.sen
      case LicenseSizeSort ⇒ sale.edition
      case LicenseTypeSort ⇒ sale.licenseType
      case OrganizationSort ⇒ sale.organisation
      case PriceSort ⇒ sale.price
      case SaleTypeSort ⇒ sale.saleType
    }
    Query.orderBy(if (order.asc) Ordering.Asc(col) else Ordering.Desc(col))
  }

  /**
   * Each license type matches one exact stored string; queryConds joins several of them with OR.
   */
  private def licenseTypeCond(sale: SaleTable)(lt: SQLicenseType): Column[Boolean] = sale.licenseType === (lt match {
    case AcademicLicenseType ⇒ "Academic"
    case CommercialLicenseType ⇒ "Commercial"
    case StarterLicenseType ⇒ "Starter"
  })

  /**
   * Each missing option becomes ConstColumn(true), so it drops out of the AND. For text, the
   * lowered search is wrapped in % and matched against the lowered email, tech name, organisation
   * and invoice, and against "sen-" followed by sen. For example, "SEN-12" becomes "%sen-12%" and
   * matches a sen of 1234.
   */
  private def queryConds(sq: SaleQuery, sale: SaleTable): Column[Boolean] =
    sq.startDate.map { d ⇒ sale.date >= new Date(d.toDate.getTime) }.getOrElse(ConstColumn(true)) &&
      sq.endDate.map { d ⇒ sale.date <= new Date(d.toDate.getTime) }.getOrElse(ConstColumn(true)) &&
      sq.text.map { text ⇒
        val q = "%" + text.toLowerCase + "%"
        (sale.email.toLowerCase like q) ||
          (sale.techName.toLowerCase like q) ||
          (sale.organisation.toLowerCase like q) ||
          (sale.invoice.toLowerCase like q) ||
          (ConstColumn("sen-") ++ sale.sen.asColumnOf[String] like q)
      }.getOrElse(ConstColumn(true)) &&
      (if (sq.licenseTypes.isEmpty) ConstColumn(true)
      else sq.licenseTypes.map(licenseTypeCond(sale)).reduceLeft(_ || _))

  // Maps the raw values of Greenzone's "sale_type" field to the values shown in the vendor UI.
  private[this] val saleTypeTransforms = Map(
    "New" -> "New",
    "New to Existing" -> "New",
    "New to New" -> "New",
    "Renewal" -> "Renewal",
    "Starter New" -> "New",
    "Starter Renewal" -> "Renewal",
    "Upgrade" -> "Upgrade"
  )

  /**
   * Known values map through the table above. Any other value is logged as a warning for each row
   * and comes back as "Other".
   */
  private def readSaleType(saleType: String): String =
    saleTypeTransforms.get(saleType) getOrElse {
      logger.warn("Received an unknown sale type from Greenzone: {}", saleType)
      "Other"
    }
}
