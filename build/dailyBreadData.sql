-- Source of src/main/assets/dailyBreadData.db (columns in the order DailyBreadApplicationDatabase reads them).
-- Rebuild from the repository root: rm -f src/main/assets/dailyBreadData.db && sqlite3 src/main/assets/dailyBreadData.db < build/dailyBreadData.sql
CREATE TABLE reading_schedule (id INTEGER PRIMARY KEY, start_day TEXT, end_day TEXT, book_name TEXT NOT NULL,
    start_chapter TEXT, end_chapter TEXT, filenames TEXT, outline TEXT, meditation TEXT,
    reference TEXT NOT NULL DEFAULT '', supplement TEXT, color TEXT, author TEXT);
CREATE TABLE reference_info (id INTEGER PRIMARY KEY, reference TEXT, author TEXT, title TEXT);
CREATE TABLE daily_schedule (date TEXT PRIMARY KEY, title TEXT);
INSERT INTO reading_schedule VALUES
    (1, '20231001', '20231031', '馬可福音', '1', '16', 'issues/2023Q4/Mark.txt', 'issues/2023Q4/Mark_Outline.txt',
     'issues/2023Q4/Mark_Med.txt', 'issues/2023Q4/Mark_Ref-TC.html', '', 'B5651D', '梁思恆 (牧師)'),
    (2, '20231101', '20231130', '帖撒羅尼迦前書', '1', '5', 'issues/2023Q4/1Thess.txt', 'issues/2023Q4/1Thess_Outline.html',
     'issues/2023Q4/1Thess_Med.txt', 'issues/2023Q4/1Thess_Ref-TC.pdf', '', '2E7D6B', '何家明 (博士)');
INSERT INTO reference_info VALUES
    (1, 'issues/2023Q4/Mark_Ref-TC.html', '梁思恆 (牧師)', '馬可福音背景導讀'),
    (2, 'issues/2023Q4/1Thess_Ref-TC.pdf', '周文彥 (教授)', '帖撒羅尼迦前書研讀指引');
INSERT INTO daily_schedule VALUES
    ('20231001', '福音的起頭'), ('20231002', '蒙愛的兒子'), ('20231003', '撇下網跟從'), ('20231004', '帶着權柄的教導'),
    ('20231005', '醫治的手'), ('20231101', '信心、愛心、盼望'), ('20231102', '如母如父的牧養'), ('20231103', '牽掛與代禱'),
    ('20231104', '聖潔的生活'), ('20231105', '安靜作工');
PRAGMA user_version = 4;
