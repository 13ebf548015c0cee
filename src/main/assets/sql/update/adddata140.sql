INSERT OR IGNORE INTO subject (_id, name, d_aim, w_aim, m_aim, t_aim, priority, color, backcolor) VALUES (-1, '‘S‰È–Ú', 0, 0, 0, 0, 0, -1, 0);
INSERT INTO dbversion (version) SELECT 'adddata140.sql' WHERE NOT EXISTS (SELECT 1 FROM dbversion WHERE version = 'adddata140.sql');
