-- Base tables of the point of sale, for MariaDB, with the rows a new shop starts with.
-- AppSchema runs this file on a database that has no "people" table yet. Statements
-- end with ";" at the end of a line; lines starting with "--" are comments.
-- Tables named duo_* are made by the program itself when first used (ui/DuoSchema),
-- except duo_deliveries, whose own code never creates it.
--
-- Conventions: ids are text (UUIDs; roles and the first user use '0'..'3'), money and
-- quantities DOUBLE, flags SMALLINT 0/1, times DATETIME, properties XML and pictures
-- MEDIUMBLOB. The character set is the database's own (utf8mb4).

-- Database version, written into backups (backup/DatabaseBackup).
CREATE TABLE applications (
    VERSION VARCHAR(255)
);

-- Roles: '0' super user, '3' administrator, '1' manager, '2' employee (new users).
-- PERMISSIONS is the permissions XML of config/MenuAccess: one <class name="..."/> a line.
CREATE TABLE roles (
    ID VARCHAR(255) NOT NULL PRIMARY KEY,
    NAME VARCHAR(255) NOT NULL,
    PERMISSIONS MEDIUMBLOB
);

-- People: ID '0' is the first super user. APPPASSWORD is a Hashcypher hash, NULL = no PIN.
CREATE TABLE people (
    ID VARCHAR(255) NOT NULL PRIMARY KEY,
    NAME VARCHAR(255) NOT NULL,
    APPPASSWORD VARCHAR(255),
    CARD VARCHAR(255),
    ROLE VARCHAR(255) NOT NULL,
    VISIBLE SMALLINT NOT NULL DEFAULT 1
);

CREATE TABLE shifts (
    ID VARCHAR(255) NOT NULL PRIMARY KEY,
    STARTSHIFT DATETIME NOT NULL,
    ENDSHIFT DATETIME NULL,
    PPLID VARCHAR(255) NOT NULL,
    KEY shifts_ppl (PPLID)
);

CREATE TABLE shift_breaks (
    SHIFTID VARCHAR(255) NOT NULL,
    ENDTIME DATETIME NULL,
    KEY shift_breaks_shift (SHIFTID)
);

CREATE TABLE breaks (
    ID VARCHAR(255) NOT NULL PRIMARY KEY,
    NAME VARCHAR(255) NOT NULL,
    VISIBLE SMALLINT NOT NULL DEFAULT 1,
    NOTES VARCHAR(255)
);

CREATE TABLE leaves (
    ID VARCHAR(255) NOT NULL PRIMARY KEY,
    PPLID VARCHAR(255) NOT NULL,
    NAME VARCHAR(255) NOT NULL,
    STARTDATE DATETIME NOT NULL,
    ENDDATE DATETIME NOT NULL,
    NOTES VARCHAR(255)
);

CREATE TABLE taxcustcategories (
    ID VARCHAR(255) NOT NULL PRIMARY KEY,
    NAME VARCHAR(255) NOT NULL
);

-- SEARCHKEY: 'Cnnnn' for customers made here, 'WEB...' for web-shop customers.
CREATE TABLE customers (
    ID VARCHAR(255) NOT NULL PRIMARY KEY,
    SEARCHKEY VARCHAR(255) NOT NULL UNIQUE,
    TAXID VARCHAR(255),
    NAME VARCHAR(255) NOT NULL,
    TAXCATEGORY VARCHAR(255),
    CARD VARCHAR(255),
    MAXDEBT DOUBLE NOT NULL DEFAULT 0,
    ADDRESS VARCHAR(255),
    ADDRESS2 VARCHAR(255),
    POSTAL VARCHAR(255),
    CITY VARCHAR(255),
    REGION VARCHAR(255),
    COUNTRY VARCHAR(255),
    FIRSTNAME VARCHAR(255),
    LASTNAME VARCHAR(255),
    EMAIL VARCHAR(255),
    PHONE VARCHAR(255),
    PHONE2 VARCHAR(255),
    CURDEBT DOUBLE DEFAULT 0,
    VISIBLE SMALLINT NOT NULL DEFAULT 1,
    ISVIP SMALLINT NOT NULL DEFAULT 0,
    DISCOUNT DOUBLE DEFAULT 0
);

-- SEARCHKEY: 'Snnnn'.
CREATE TABLE suppliers (
    ID VARCHAR(255) NOT NULL PRIMARY KEY,
    SEARCHKEY VARCHAR(255) NOT NULL UNIQUE,
    NAME VARCHAR(255) NOT NULL,
    FIRSTNAME VARCHAR(255),
    PHONE VARCHAR(255),
    EMAIL VARCHAR(255),
    TAXID VARCHAR(255),
    ADDRESS VARCHAR(255),
    NOTES VARCHAR(255),
    MAXDEBT DOUBLE NOT NULL DEFAULT 0,
    CURDEBT DOUBLE DEFAULT 0,
    VISIBLE SMALLINT NOT NULL DEFAULT 1
);

CREATE TABLE reservations (
    ID VARCHAR(255) NOT NULL PRIMARY KEY,
    CREATED DATETIME NOT NULL,
    DATENEW DATETIME NOT NULL,
    TITLE VARCHAR(255),
    CHAIRS INT NOT NULL DEFAULT 0,
    ISDONE SMALLINT NOT NULL DEFAULT 0,
    DESCRIPTION VARCHAR(255)
);

-- ID is the reservation's ID.
CREATE TABLE reservation_customers (
    ID VARCHAR(255) NOT NULL PRIMARY KEY,
    CUSTOMER VARCHAR(255) NOT NULL
);

CREATE TABLE floors (
    ID VARCHAR(255) NOT NULL PRIMARY KEY,
    NAME VARCHAR(255) NOT NULL
);

-- Restaurant tables. SEATS is stored as text.
CREATE TABLE places (
    ID VARCHAR(255) NOT NULL PRIMARY KEY,
    NAME VARCHAR(255) NOT NULL,
    SEATS VARCHAR(6),
    X INT NOT NULL DEFAULT 0,
    Y INT NOT NULL DEFAULT 0,
    FLOOR VARCHAR(255) NOT NULL,
    WIDTH INT,
    HEIGHT INT,
    TICKETID VARCHAR(255)
);

-- Open (held) tickets; ID is a place ID or a UUID. LOCKED is 'locked' or NULL.
-- NAME, APPUSER, PICKUPID and CONTENT (the ticket) are for the ticket store (DataLogicReceipts).
CREATE TABLE sharedtickets (
    ID VARCHAR(255) NOT NULL PRIMARY KEY,
    NAME VARCHAR(255),
    APPUSER VARCHAR(255),
    PICKUPID INT NOT NULL DEFAULT 0,
    LOCKED VARCHAR(20),
    CONTENT MEDIUMBLOB
);

CREATE TABLE categories (
    ID VARCHAR(255) NOT NULL PRIMARY KEY,
    NAME VARCHAR(255) NOT NULL,
    PARENTID VARCHAR(255),
    CATORDER INT
);

CREATE TABLE taxcategories (
    ID VARCHAR(255) NOT NULL PRIMARY KEY,
    NAME VARCHAR(255) NOT NULL
);

-- RATE is a fraction: 0.21 for 21 %.
CREATE TABLE taxes (
    ID VARCHAR(255) NOT NULL PRIMARY KEY,
    NAME VARCHAR(255) NOT NULL,
    CATEGORY VARCHAR(255) NOT NULL,
    CUSTCATEGORY VARCHAR(255),
    PARENTID VARCHAR(255),
    RATE DOUBLE NOT NULL DEFAULT 0,
    RATECASCADE SMALLINT NOT NULL DEFAULT 0,
    RATEORDER INT
);

-- ATTRIBUTES is a properties XML (variants, food.* keys, ...).
CREATE TABLE products (
    ID VARCHAR(255) NOT NULL PRIMARY KEY,
    REFERENCE VARCHAR(255) NOT NULL UNIQUE,
    CODE VARCHAR(255) NOT NULL,
    NAME VARCHAR(255) NOT NULL,
    PRICEBUY DOUBLE NOT NULL DEFAULT 0,
    PRICESELL DOUBLE NOT NULL DEFAULT 0,
    CATEGORY VARCHAR(255) NOT NULL,
    TAXCAT VARCHAR(255) NOT NULL,
    SUPPLIER VARCHAR(255),
    ISCOM SMALLINT NOT NULL DEFAULT 0,
    ISSCALE SMALLINT NOT NULL DEFAULT 0,
    ISSERVICE SMALLINT NOT NULL DEFAULT 0,
    ISCONSTANT SMALLINT NOT NULL DEFAULT 0,
    IMAGE MEDIUMBLOB,
    ATTRIBUTES MEDIUMBLOB,
    KEY products_code (CODE)
);

-- Products shown in the sales catalogue.
CREATE TABLE products_cat (
    PRODUCT VARCHAR(255) NOT NULL PRIMARY KEY,
    CATORDER INT
);

CREATE TABLE locations (
    ID VARCHAR(255) NOT NULL PRIMARY KEY,
    NAME VARCHAR(255) NOT NULL,
    ADDRESS VARCHAR(255)
);

-- Variant (size, colour) instances of a product.
CREATE TABLE attributesetinstance (
    ID VARCHAR(255) NOT NULL PRIMARY KEY,
    ATTRIBUTESET_ID VARCHAR(255) NOT NULL,
    DESCRIPTION VARCHAR(255)
);

CREATE TABLE attributevalue (
    ID VARCHAR(255) NOT NULL PRIMARY KEY,
    ATTRIBUTE_ID VARCHAR(255) NOT NULL,
    VALUE VARCHAR(255)
);

CREATE TABLE stockcurrent (
    LOCATION VARCHAR(255) NOT NULL,
    PRODUCT VARCHAR(255) NOT NULL,
    ATTRIBUTESETINSTANCE_ID VARCHAR(255),
    UNITS DOUBLE NOT NULL DEFAULT 0,
    UNIQUE KEY stockcurrent_key (LOCATION, PRODUCT, ATTRIBUTESETINSTANCE_ID)
);

-- REASON is a movement code (inventory.MovementReason). ID, ATTRIBUTESETINSTANCE_ID and
-- APPUSER are for the stock writer (DataLogicSales).
CREATE TABLE stockdiary (
    ID VARCHAR(255) NOT NULL PRIMARY KEY,
    DATENEW DATETIME NOT NULL,
    REASON INT NOT NULL,
    LOCATION VARCHAR(255) NOT NULL,
    PRODUCT VARCHAR(255) NOT NULL,
    ATTRIBUTESETINSTANCE_ID VARCHAR(255),
    UNITS DOUBLE NOT NULL,
    PRICE DOUBLE NOT NULL DEFAULT 0,
    APPUSER VARCHAR(255),
    SUPPLIER VARCHAR(255),
    SUPPLIERDOC VARCHAR(255),
    KEY stockdiary_product (PRODUCT)
);

-- Low-stock threshold per product and location.
CREATE TABLE stocklevel (
    LOCATION VARCHAR(255) NOT NULL,
    PRODUCT VARCHAR(255) NOT NULL,
    STOCKSECURITY DOUBLE,
    KEY stocklevel_key (LOCATION, PRODUCT)
);

-- Cash sessions: MONEY is the session ID, HOST the till (AppProperties.getHost()),
-- DATEEND NULL while open.
CREATE TABLE closedcash (
    MONEY VARCHAR(255) NOT NULL PRIMARY KEY,
    HOST VARCHAR(255) NOT NULL,
    HOSTSEQUENCE INT NOT NULL,
    DATESTART DATETIME NOT NULL,
    DATEEND DATETIME NULL,
    NOSALES INT NOT NULL DEFAULT 0,
    UNIQUE KEY closedcash_seq (HOST, HOSTSEQUENCE)
);

-- Cash drawer openings without a sale.
CREATE TABLE draweropened (
    OPENDATE DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    NAME VARCHAR(255),
    TICKETID VARCHAR(255)
);

-- receipts.ID = tickets.ID = ticketlines.TICKET = payments.RECEIPT = taxlines.RECEIPT.
-- ATTRIBUTES is the ticket's properties XML.
CREATE TABLE receipts (
    ID VARCHAR(255) NOT NULL PRIMARY KEY,
    MONEY VARCHAR(255) NOT NULL,
    DATENEW DATETIME NOT NULL,
    ATTRIBUTES MEDIUMBLOB,
    PERSON VARCHAR(255),
    KEY receipts_money (MONEY),
    KEY receipts_date (DATENEW)
);

-- Last number given per counter ('sale', 'refund', 'payment', 'pickup'), kept by DataLogicSales.
CREATE TABLE ticketsnum (
    ID VARCHAR(20) NOT NULL PRIMARY KEY,
    NUM INT NOT NULL DEFAULT 0
);

-- TICKETTYPE 0 sale, 1 refund, 2 debt payment; TICKETID the visible number. STATUS on a
-- refund is the sale's TICKETID, on a sale above 0 once refunded.
CREATE TABLE tickets (
    ID VARCHAR(255) NOT NULL PRIMARY KEY,
    TICKETTYPE INT NOT NULL DEFAULT 0,
    TICKETID INT NOT NULL,
    PERSON VARCHAR(255) NOT NULL,
    CUSTOMER VARCHAR(255),
    STATUS INT NOT NULL DEFAULT 0,
    KEY tickets_number (TICKETTYPE, TICKETID),
    KEY tickets_customer (CUSTOMER)
);

-- PRICE is the net unit price; ATTRIBUTES the line's properties XML (product.name, ...).
CREATE TABLE ticketlines (
    TICKET VARCHAR(255) NOT NULL,
    LINE INT NOT NULL DEFAULT 0,
    PRODUCT VARCHAR(255),
    ATTRIBUTESETINSTANCE_ID VARCHAR(255),
    UNITS DOUBLE NOT NULL,
    PRICE DOUBLE NOT NULL,
    TAXID VARCHAR(255) NOT NULL,
    ATTRIBUTES MEDIUMBLOB,
    KEY ticketlines_ticket (TICKET),
    KEY ticketlines_product (PRODUCT)
);

-- PAYMENT: cash, cashrefund, cashin, cashout, debt, debtpaid, online, coupon, voucherin, ...
CREATE TABLE payments (
    ID VARCHAR(255) NOT NULL PRIMARY KEY,
    RECEIPT VARCHAR(255) NOT NULL,
    PAYMENT VARCHAR(255) NOT NULL,
    TOTAL DOUBLE NOT NULL DEFAULT 0,
    NOTES VARCHAR(255),
    KEY payments_receipt (RECEIPT)
);

-- One row per tax of a receipt: BASE is the taxed amount, AMOUNT the tax.
CREATE TABLE taxlines (
    ID VARCHAR(255),
    RECEIPT VARCHAR(255) NOT NULL,
    TAXID VARCHAR(255) NOT NULL,
    BASE DOUBLE NOT NULL DEFAULT 0,
    AMOUNT DOUBLE NOT NULL DEFAULT 0,
    KEY taxlines_receipt (RECEIPT)
);

-- STATUS 'A' active, 'D' used up. PRODUCT is the voucher product it was sold as.
CREATE TABLE vouchers (
    ID VARCHAR(255) NOT NULL PRIMARY KEY,
    VOUCHER_NUMBER VARCHAR(255) NOT NULL UNIQUE,
    CUSTOMER VARCHAR(255),
    AMOUNT DOUBLE,
    STATUS CHAR(1) NOT NULL DEFAULT 'A',
    ISSUED_ON DATETIME NULL,
    EXPIRES_ON DATETIME NULL,
    USED_ON DATETIME NULL,
    PRODUCT VARCHAR(100),
    BATCH VARCHAR(100)
);

-- Stored files by name: receipt templates (Printer.Ticket, ...), logo, QR picture.
-- RESTYPE 0 text, 1 image, 2 binary.
CREATE TABLE resources (
    ID VARCHAR(255) NOT NULL PRIMARY KEY,
    NAME VARCHAR(255) NOT NULL UNIQUE,
    RESTYPE INT NOT NULL DEFAULT 0,
    CONTENT MEDIUMBLOB
);

-- Deliveries of orders (online.Delivery).
CREATE TABLE duo_deliveries (
    ID VARCHAR(100) NOT NULL PRIMARY KEY,
    ORDERID VARCHAR(120),
    ORDERNO VARCHAR(40),
    CREATED DATETIME,
    CUSTOMER VARCHAR(200),
    PHONE VARCHAR(80),
    PICKUP VARCHAR(400),
    DROPOFF VARCHAR(400),
    KM DOUBLE,
    MINUTES DOUBLE,
    FEE DOUBLE,
    APP VARCHAR(60),
    STAGE VARCHAR(20),
    STAFF VARCHAR(200),
    NOTE VARCHAR(2000),
    TRAVEL VARCHAR(20),
    FROMLAT DOUBLE,
    FROMLON DOUBLE,
    TOLAT DOUBLE,
    TOLON DOUBLE
);

-- ---------------------------------------------------------------------------------------
-- Rows a new shop starts with.
-- ---------------------------------------------------------------------------------------

INSERT INTO applications (VERSION) VALUES ('6.0.06');

INSERT INTO roles (ID, NAME, PERMISSIONS) VALUES ('0', 'Super user', '<?xml version="1.0" encoding="UTF-8"?>
<permissions>
    <class name="com.brivaro.pos.dashboard.DashboardPanel"/>
    <class name="com.brivaro.pos.sales.JPanelTicketSales"/>
    <class name="com.brivaro.pos.sales.JPanelTicketEdits"/>
    <class name="com.brivaro.pos.panels.JPanelPayments"/>
    <class name="com.brivaro.pos.ui.DuoClosePanel"/>
    <class name="com.brivaro.pos.forms.MenuSalesManagement"/>
    <class name="com.brivaro.pos.forms.MenuStockManagement"/>
    <class name="com.brivaro.pos.inventory.ProductsPanel"/>
    <class name="com.brivaro.pos.inventory.LabelPrintPanel"/>
    <class name="com.brivaro.pos.forms.MenuCustomers"/>
    <class name="com.brivaro.pos.customers.CustomersPanel"/>
    <class name="com.brivaro.pos.forms.MenuSuppliers"/>
    <class name="com.brivaro.pos.forms.MenuEmployees"/>
    <class name="com.brivaro.pos.epm.JPanelEmployeePresence"/>
    <class name="com.brivaro.pos.epm.BreaksPanel"/>
    <class name="com.brivaro.pos.config.JPanelConfiguration"/>
    <class name="com.brivaro.pos.admin.PeoplePanel"/>
    <class name="com.brivaro.pos.admin.RolesPanel"/>
    <class name="com.brivaro.pos.mant.JPanelFloors"/>
    <class name="com.brivaro.pos.mant.JPanelPlaces"/>
    <class name="com.brivaro.pos.inventory.TaxPanel"/>
    <class name="com.brivaro.pos.inventory.TaxCategoriesPanel"/>
    <class name="com.brivaro.pos.inventory.TaxCustCategoriesPanel"/>
    <class name="com.brivaro.pos.inventory.LocationsPanel"/>
    <class name="com.brivaro.pos.inventory.VariantStockPanel"/>
    <class name="com.brivaro.pos.food.FoodOrdersPanel"/>
    <class name="com.brivaro.pos.food.FoodBatchPanel"/>
    <class name="com.brivaro.pos.ui.DuoAboutPanel"/>
    <class name="sales.EditTicket"/>
    <class name="sales.PrintTicket"/>
    <class name="sales.RefundTicket"/>
    <class name="Menu.ChangePassword"/>
</permissions>
');

INSERT INTO roles (ID, NAME, PERMISSIONS) SELECT '3', 'Administrator', PERMISSIONS FROM roles WHERE ID = '0';

INSERT INTO roles (ID, NAME, PERMISSIONS) VALUES ('1', 'Manager', '<?xml version="1.0" encoding="UTF-8"?>
<permissions>
    <class name="com.brivaro.pos.dashboard.DashboardPanel"/>
    <class name="com.brivaro.pos.sales.JPanelTicketSales"/>
    <class name="com.brivaro.pos.sales.JPanelTicketEdits"/>
    <class name="com.brivaro.pos.panels.JPanelPayments"/>
    <class name="com.brivaro.pos.ui.DuoClosePanel"/>
    <class name="com.brivaro.pos.forms.MenuSalesManagement"/>
    <class name="com.brivaro.pos.forms.MenuStockManagement"/>
    <class name="com.brivaro.pos.inventory.ProductsPanel"/>
    <class name="com.brivaro.pos.inventory.LabelPrintPanel"/>
    <class name="com.brivaro.pos.forms.MenuCustomers"/>
    <class name="com.brivaro.pos.customers.CustomersPanel"/>
    <class name="com.brivaro.pos.forms.MenuSuppliers"/>
    <class name="com.brivaro.pos.forms.MenuEmployees"/>
    <class name="com.brivaro.pos.epm.JPanelEmployeePresence"/>
    <class name="sales.EditTicket"/>
    <class name="sales.PrintTicket"/>
    <class name="sales.RefundTicket"/>
    <class name="Menu.ChangePassword"/>
</permissions>
');

INSERT INTO roles (ID, NAME, PERMISSIONS) VALUES ('2', 'Employee', '<?xml version="1.0" encoding="UTF-8"?>
<permissions>
    <class name="com.brivaro.pos.sales.JPanelTicketSales"/>
    <class name="com.brivaro.pos.forms.MenuEmployees"/>
    <class name="com.brivaro.pos.epm.JPanelEmployeePresence"/>
    <class name="sales.PrintTicket"/>
    <class name="Menu.ChangePassword"/>
</permissions>
');

-- The first user: super user, no PIN.
INSERT INTO people (ID, NAME, APPPASSWORD, ROLE, VISIBLE) VALUES ('0', 'Administrator', NULL, '0', 1);

-- New products and customers take the first tax category; the shop sets its rate in Settings.
INSERT INTO taxcategories (ID, NAME) VALUES ('000', 'Standard');

INSERT INTO taxes (ID, NAME, CATEGORY, RATE, RATECASCADE) VALUES ('000', 'Standard', '000', 0, 0);

INSERT INTO categories (ID, NAME) VALUES ('000', 'General');

-- The stock location of the tills (AppView.getInventoryLocation()).
INSERT INTO locations (ID, NAME) VALUES ('0', 'General');
