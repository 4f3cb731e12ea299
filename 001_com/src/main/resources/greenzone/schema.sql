-- The sales database's two tables, as external/greenzone/GreenzoneTables.scala reads them.
CREATE TABLE sale (
  invoice text,
  date date,
  sen bigint,
  marketplace_vendor text,
  marketplace_product text,
  organisation text,
  email text,
  tech_name text,
  country text,
  edition text,
  license_type text,
  sale_type text,
  amount real,
  addon_vendor_amount real,
  partner_discount_amount real,
  partner text,
  maintenance_start_date date,
  maintenance_end_date date
);

CREATE TABLE license (
  sen bigint,
  bill_email text,
  bill_first_name text,
  bill_last_name text
);
