-- Tablas de SGW (MariaDB/MySQL).
CREATE TABLE IF NOT EXISTS tbl_config (
  Param VARCHAR(64) NOT NULL PRIMARY KEY,
  Value VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS tbl_platform (
  Platform VARCHAR(64) NOT NULL,
  IP VARCHAR(45) NOT NULL PRIMARY KEY,
  isGetMigration TINYINT NOT NULL DEFAULT 0,
  IsEMSG TINYINT NOT NULL DEFAULT 0
);

-- Nodos en ejecucion. registrarNodoEnBD escribe IP, Rest_port, Soap_port, Name y Date;
-- getNodes lee ip, puerto_rest y nombre, que aqui son columnas generadas.
CREATE TABLE IF NOT EXISTS tbl_sessions (
  IP VARCHAR(45) NOT NULL PRIMARY KEY,
  Rest_port INT NOT NULL,
  Soap_port INT NOT NULL,
  Name VARCHAR(255),
  Date DATETIME,
  puerto_rest INT AS (Rest_port) VIRTUAL,
  nombre VARCHAR(255) AS (Name) VIRTUAL
);
