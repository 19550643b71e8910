-- Runs at every connection (INIT=RUNSCRIPT), so it leaves an existing database as it is.
CREATE TABLE IF NOT EXISTS customers (id INT PRIMARY KEY, name VARCHAR(40));
CREATE TABLE IF NOT EXISTS orders (id INT PRIMARY KEY, customer_id INT, amount DECIMAL(10,2));
MERGE INTO customers KEY(id) VALUES (1, 'Ada'), (2, 'Bob');
MERGE INTO orders KEY(id) VALUES (1, 1, 10.50), (2, 1, 4.00), (3, 2, 7.25);
