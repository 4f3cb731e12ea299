/*
 * Runs GreenzoneSales.findSales against a live PostgreSQL sales database, reseeded before each
 * test with four sale rows and two license rows under SENs 901 to 904. Three sales belong to
 * vendor "v", the one every query asks for, and the fourth belongs to "w", so it must never
 * appear. The tests check how a row maps to a PluginSale, how filtering by day, text and license
 * type behaves, paging, ordering on each sort field both ways, and the failure returned when no
 * config is given.
 */
package com.atlassian.marketplace.external.greenzone

import com.atlassian.marketplace.{Cursor, GreenzoneConfig}
import com.atlassian.marketplace.expr.QueryBounds
import com.atlassian.marketplace.external.ServiceGeneralError
import java.sql.DriverManager
import org.joda.time.{DateTime, LocalDate}
import org.junit.{Before, Test}
import org.junit.Assert._
import scalaz._

/** Reads the sales database that .ci/postgres.sh starts (the example config's `greenzone`). */
class GreenzoneSalesTest {
  val config = GreenzoneConfig("127.0.0.1", 5432, "greenzone", "marketplace", "marketplace")

  /**
   * Deleting by SEN before inserting makes every run start from the same rows; only SENs 903 and
   * 904 get license rows, which supply the bill contact.
   */
  @Before def insert(): Unit = {
    val c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/greenzone", "marketplace", "marketplace")
    try c.createStatement.execute("""
      DELETE FROM sale WHERE sen BETWEEN 901 AND 904; DELETE FROM license WHERE sen BETWEEN 901 AND 904;
      INSERT INTO sale VALUES
       ('AT-2', '2013-01-10', 903, 'v', 'Agile', 'Beta', 'c@beta.org', 'Cy', 'AU', '25 Users', 'Commercial',
        'New to Existing', 80, 20, 0, NULL, '2013-01-10', '2014-01-10'),
       ('AT-3', '2013-02-10', 901, 'v', 'Boards', 'Gamma', 'a@gamma.net', 'Al', 'US', '10 Users', 'Academic',
        'Starter Renewal', 95, 0, 5, 'Experts', '2013-02-10', '2014-02-10'),
       ('AT-1', '2013-03-10', 902, 'v', 'Charts', 'Acme', 'b@acme.com', 'Bo', 'DE', 'Unlimited', 'Starter',
        'Refund', 10, 200, 0, NULL, '2013-03-10', '2014-03-10'),
       ('AT-4', '2013-02-10', 904, 'w', 'Agile', 'Acme', 'd@acme.com', 'Di', 'DE', '10 Users', 'Academic',
        'New', 1, 1, 0, NULL, '2013-02-10', '2014-02-10');
      INSERT INTO license VALUES (903, 'bill@beta.org', 'Bill', 'Payer'), (904, 'x', 'y', 'z')""")
    finally c.close()
  }

  /**
   * find returns the service's Validation as is; sales below turns a failure into an exception so
   * tests can use the Cursor directly.
   */
  def find(sq: SaleQuery, b: QueryBounds = QueryBounds.default, c: Option[GreenzoneConfig] = Some(config)) =
    GreenzoneContext.withGreenzoneContext(c)(GreenzoneSales[GreenzoneContext].findSales(sq, b).run).unsafePerformIO

  def sales(sq: SaleQuery, b: QueryBounds = QueryBounds.default) = find(sq, b).fold(e => sys.error(e.toString), identity)

  /**
   * The same day is used as both the from and to date, so a day filter matches that one date, and
   * the vendor is always "v".
   */
  def query(text: Option[String] = None, day: Option[DateTime] = None, types: Set[SQLicenseType] = Set(),
            sort: SQSort = DateSort, asc: Boolean = true) = SaleQuery("v", day, day, text, types, SQOrdering(sort, asc))

  /** The last digits of the invoices, in order. */
  def invoices(c: Cursor[PluginSale]) = c.xs.map(_.invoice.last).mkString

  @Test def findsFiltersSortsAndPagesTheVendorsSales(): Unit = {
    val all = sales(query())
    // The count is 3 because the vendor "w" sale is excluded.
    assertEquals(3, all.count)
    // The expected values show the SEN prefixed with "SEN-", "New to Existing" reported as "New",
    // the license row's names joined as "Bill Payer", and the row's 80 and 20 reported as 100 and
    // 20.
    assertEquals(PluginSale("AT-2", new LocalDate(2013, 1, 10), "SEN-903", "Agile", "Beta", SaleContact("c@beta.org", "Cy"),
      Some(SaleContact("bill@beta.org", "Bill Payer")), "AU", "25 Users", "Commercial", "New", 100f, 20f, 0f, None,
      new LocalDate(2013, 1, 10), new LocalDate(2014, 1, 10)), all.xs.head)
    // "Starter Renewal" maps to "Renewal" and "Refund" to "Other"; only AT-3 has an expert name.
    assertEquals(List(("Renewal", None, Some("Experts")), ("Other", None, None)),
      all.xs.tail.map(s => (s.saleType, s.billContact, s.expertName)).toList)

    // Both AT-3 and AT-4 fall on 2013-02-10, but AT-4 belongs to vendor "w", so only "3" is
    // returned.
    assertEquals("3", invoices(sales(query(day = Some(new DateTime(2013, 2, 10, 0, 0))))))
    // "ACME" matches the organization Acme regardless of case, and AT-4's Acme is again excluded
    // by vendor.
    assertEquals("1", invoices(sales(query(text = Some("ACME")))))
    // The text filter also matches the SEN in its "SEN-" prefixed form.
    assertEquals("3", invoices(sales(query(text = Some("SEN-901")))))
    val types = sales(query(types = Set(AcademicLicenseType, StarterLicenseType)))
    // Academic AT-3 and Starter AT-1 match, in date order February then March, giving "31".
    assertEquals(("31", 2), (invoices(types), types.count))
    // With date order "231", a one-item page at offset one holds AT-3, while count stays 3, the
    // total for the query rather than the page size.
    val page = sales(query(), QueryBounds(1, 1))
    assertEquals(("3", 3), (invoices(page), page.count))

    // Each string is the ascending order of invoice digits; for example DateSort "231" is January,
    // February, March, and the descending run must give the reverse.
    for ((sort, order) <- List(DateSort -> "231", InvoiceSort -> "123", LicenseIdSort -> "312", AddOnSort -> "231",
        CustomerSort -> "312", OrganizationSort -> "123", LicenseSizeSort -> "321", LicenseTypeSort -> "321",
        SaleTypeSort -> "213", PriceSort -> "321"); asc <- List(true, false))
      assertEquals(sort + " " + asc, if (asc) order else order.reverse, invoices(sales(query(sort = sort, asc = asc))))
  }

  @Test def failsWithoutGreenzone(): Unit =
    // With no config, findSales gives a Failure carrying this message rather than throwing.
    assertEquals(Failure(ServiceGeneralError("Greenzone is not configured")), find(query(), c = None))
}
