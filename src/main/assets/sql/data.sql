INSERT INTO subject (_id, name, d_aim, w_aim, m_aim, t_aim, priority, color, backcolor) VALUES (1, 'âpåÍ', 0, 0, 0, 0, 1, 5, 0);
INSERT INTO subject (_id, name, d_aim, w_aim, m_aim, t_aim, priority, color, backcolor) VALUES (2, 'êîäw', 0, 0, 0, 0, 2, 0, 0);
INSERT INTO subject (_id, name, d_aim, w_aim, m_aim, t_aim, priority, color, backcolor) VALUES (3, 'çëåÍ', 0, 0, 0, 0, 3, 6, 0);
INSERT INTO subject (_id, name, d_aim, w_aim, m_aim, t_aim, priority, color, backcolor) VALUES (4, 'óùâ»', 0, 0, 0, 0, 4, 7, 0);
INSERT INTO subject (_id, name, d_aim, w_aim, m_aim, t_aim, priority, color, backcolor) VALUES (5, 'é–âÔ', 0, 0, 0, 0, 5, 2, 0);
