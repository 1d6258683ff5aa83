-- Stand-in for a FileMaker file with the FMRPC module: its FMRPC table and an example layout (Notes) for the AddNote script
CREATE TABLE FMRPC (
    ID VARCHAR(100),
    Input VARCHAR,
    "Script name" VARCHAR(100),
    Layout VARCHAR(100),
    currentRecordId BIGINT,
    "Connected user count" INT DEFAULT 1,
    "SQL field separator" VARCHAR(10),
    "SQL row separator" VARCHAR(10)
);
INSERT INTO FMRPC (ID) VALUES ('login');
CREATE TABLE Notes (
    ID INT AUTO_INCREMENT PRIMARY KEY,
    Note VARCHAR
);
