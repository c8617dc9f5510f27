-- The congress database: one per congress, installed under the congress's database name.
-- Plain CREATE TABLE statements, one per table, each ending with ";" (read by DatabaseHelper and
-- by the stub server in stubs/, which fills them from stubs/data/<database name>/*.sql).
-- Each part appends the tables its queries read.
-- congress: the congress itself; id is the congress id of the server's congress lists.
CREATE TABLE congress (id INTEGER PRIMARY KEY, name TEXT, start_date TEXT, end_date TEXT, logo TEXT);
