-- Datos de ejemplo: los servicios remotos apuntan al stand-in de stubs/ (puerto 18090) y
-- las llamadas desde esta maquina llegan como plataformas registradas.
REPLACE INTO tbl_config (Param, Value) VALUES
  ('urlEMSG', 'http://127.0.0.1:18090/emsg'),
  ('urlMigration', 'http://127.0.0.1:18090/migration'),
  ('urlAsIs', 'http://127.0.0.1:18090/asis'),
  ('urlCreateNotification', 'http://127.0.0.1:18090/notification');

REPLACE INTO tbl_platform (Platform, IP, isGetMigration, IsEMSG) VALUES
  ('LOCAL_EMSG', '127.0.0.1', 0, 1),
  ('LOCAL_MIGRATION', '127.0.0.2', 1, 0),
  ('LOCAL_NOTIFICATION', '127.0.0.3', 0, 0);
