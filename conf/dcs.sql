-- The DCS table of the documents database: the registered document cluster servers that DCSDatabase reads.
CREATE TABLE IF NOT EXISTS DCS (
    ID VARCHAR(64) NOT NULL PRIMARY KEY,
    Host VARCHAR(255) NOT NULL,
    Interface VARCHAR(255),
    JMSPort INT,
    UseSSL BOOLEAN NOT NULL DEFAULT FALSE
);
