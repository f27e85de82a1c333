-- Stand-in for HotOA's database: its systemUsers table with a few accounts (none for bob).
CREATE TABLE IF NOT EXISTS systemUsers (aspID NUMBER(19), userID NUMBER(19) PRIMARY KEY, userName VARCHAR2(64));
MERGE INTO systemUsers KEY (userID) VALUES (1, 1, 'Administrator'), (2, 102, 'Alice');
