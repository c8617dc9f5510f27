-- The congress database: one per congress, installed under the congress's database name.
-- Plain CREATE TABLE statements, one per table, each ending with ";" (read by DatabaseHelper and
-- by the stub server in stubs/, which fills them from stubs/data/<database name>/*.sql).
-- Each part appends the tables its queries read.
-- congress: the congress itself; id is the congress id of the server's congress lists.
CREATE TABLE congress (id INTEGER PRIMARY KEY, name TEXT, start_date TEXT, end_date TEXT, logo TEXT);
-- congress (start screens): conferences (sub-events) of a congress, by congress id.
CREATE TABLE conference (id INTEGER PRIMARY KEY, congress_id INTEGER, long_name TEXT, description TEXT, logo TEXT, start_date TEXT, end_date TEXT);
-- congress (start screens): contact persons of a congress (conference_id NULL) or of one of its conferences.
CREATE TABLE congress_contact (id INTEGER PRIMARY KEY, congress_id INTEGER, conference_id INTEGER, first_name TEXT, last_name TEXT, position TEXT, organization TEXT, contact_details TEXT);
-- congress (start screens): partners of a congress; info may hold web addresses.
CREATE TABLE congress_partner (id INTEGER PRIMARY KEY, congress_id INTEGER, name TEXT, info TEXT);
