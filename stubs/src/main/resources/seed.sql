-- Stand-in for the host platform's data: loaded by SeedData into an empty database.
-- Sign-ins (login / password): admin / admin (every right); anna, bob, mark, dora, carl, cecilia / user.

insert into bps_Rights(name) values ('PROCESSES_ADMIN'), ('PROCESSES_TEMPLATE_EDITOR'), ('REPORTING'), ('ADMIN_BPS');

insert into bps_Users(login, password, firstName, lastName, acronym, email, phone, lang, disabled, deleted) values
 ('admin', '{bcrypt}$2a$10$sAh80juhs3/9HIeaVddE/uWMy6va/LF6MCerzFpMCeiykv5rRf19.', 'Ada', 'Admin', 'ADA', 'admin@example.com', '100', 'en', false, false),
 ('anna', '{bcrypt}$2a$10$ee.8jBWAu4CQh4oTDhg2xufw4MtkKrTBwueJfLnRJUVa6ICPpql76', 'Anna', 'Ordinary', 'ANO', 'anna@example.com', '101', 'en', false, false),
 ('bob', '{bcrypt}$2a$10$ee.8jBWAu4CQh4oTDhg2xufw4MtkKrTBwueJfLnRJUVa6ICPpql76', 'Bob', 'Other', 'BOO', 'bob@example.com', '102', 'en', false, false),
 ('mark', '{bcrypt}$2a$10$ee.8jBWAu4CQh4oTDhg2xufw4MtkKrTBwueJfLnRJUVa6ICPpql76', 'Mark', 'Manager', 'MMA', 'mark@example.com', '103', 'en', false, false),
 ('dora', '{bcrypt}$2a$10$ee.8jBWAu4CQh4oTDhg2xufw4MtkKrTBwueJfLnRJUVa6ICPpql76', 'Dora', 'Director', 'DDI', 'dora@example.com', '104', 'en', false, false),
 ('carl', '{bcrypt}$2a$10$ee.8jBWAu4CQh4oTDhg2xufw4MtkKrTBwueJfLnRJUVa6ICPpql76', 'Carl', 'Counter', 'CCO', 'carl@example.com', '105', 'en', false, false),
 ('cecilia', '{bcrypt}$2a$10$ee.8jBWAu4CQh4oTDhg2xufw4MtkKrTBwueJfLnRJUVa6ICPpql76', 'Cecilia', 'Ledger', 'CLE', 'cecilia@example.com', '106', 'en', false, false);

insert into bps_UserRights(User_id, rights_id) select u.id, r.id from bps_Users u, bps_Rights r where u.login = 'admin';

insert into org_PositionLevels(level) values (1), (2), (3);
insert into org_PositionLevelTitles(PositionLevel_id, lang, title) select id, 'EN', 'Board' from org_PositionLevels where level = 1;
insert into org_PositionLevelTitles(PositionLevel_id, lang, title) select id, 'EN', 'Department' from org_PositionLevels where level = 2;
insert into org_PositionLevelTitles(PositionLevel_id, lang, title) select id, 'EN', 'Team' from org_PositionLevels where level = 3;

-- The leader chain: STAFF (anna) -> MGR (mark) -> DIR (dora); OTHER (bob) has no leader.
insert into org_Positions(code, title, level, deleted) values ('DIR', 'Director', 1, false);
insert into org_Positions(code, title, level, leader_id, deleted) select 'MGR', 'Sales manager', 2, id, false from org_Positions where code = 'DIR';
insert into org_Positions(code, title, level, leader_id, deleted) select 'STAFF', 'Sales clerk', 3, id, false from org_Positions where code = 'MGR';
insert into org_Positions(code, title, level, deleted) values ('OTHER', 'Warehouse clerk', 3, false);
insert into org_Positions(code, title, level, deleted) values ('ACCOUNTANTS', 'Accountants', 10, false);
insert into org_Positions(code, title, level, deleted) values ('AUDITORS', 'Auditors', 20, false);

insert into org_UserPositions(user_id, position_id, primaryPosition) select u.id, p.id, true from bps_Users u, org_Positions p where
 (u.login = 'dora' and p.code = 'DIR') or (u.login = 'mark' and p.code = 'MGR') or (u.login = 'anna' and p.code = 'STAFF')
 or (u.login = 'bob' and p.code = 'OTHER') or (u.login = 'admin' and p.code = 'DIR');
insert into org_UserPositions(user_id, position_id, primaryPosition) select u.id, p.id, false from bps_Users u, org_Positions p where
 (u.login in ('carl', 'cecilia') and p.code = 'ACCOUNTANTS') or (u.login = 'mark' and p.code = 'AUDITORS');

insert into bps_NotificationTemplates(title, sendEmail, notificationPeriodMinutes, firstNotificationTimeMinutes,
 beforeDeadlineTimeMinutes, leaderEscalationTimeMinutes, delayNotificationPeriodMinutes, deleted)
 values ('Standard notification', true, 60, 1, 60, 120, 60, false);
insert into bps_NotificationTemplateTexts(template_id, locale, notificationType, text) select id, 'en', 1, 'An activity is waiting for you.' from bps_NotificationTemplates;
insert into bps_NotificationTemplateTexts(template_id, locale, notificationType, text) select id, 'en', 2, 'The deadline of an activity is near.' from bps_NotificationTemplates;
insert into bps_NotificationTemplateTexts(template_id, locale, notificationType, text) select id, 'en', 3, 'The deadline of an activity has passed.' from bps_NotificationTemplates;
insert into bps_NotificationTemplateTexts(template_id, locale, notificationType, text) select id, 'en', 4, 'An activity is still late.' from bps_NotificationTemplates;
insert into bps_NotificationTemplateTexts(template_id, locale, notificationType, text) select id, 'en', 5, 'An activity of your team is late.' from bps_NotificationTemplates;

insert into sql_Connections(name, connectionString) values ('Cobra', '${bps.cobra.url}');
insert into bps_Settings(settingKey, settingValue) select 'bp_hpm_cobra_SQL_CONNECTION_ID', cast(id as varchar) from sql_Connections where name = 'Cobra';
insert into bps_Settings(settingKey, settingValue) values ('bp_hpm_cobra_LOGIN', 'sa'), ('bp_hpm_cobra_PASSWORD', '');

insert into sap_Servers(sid, client, host, defaultServer) values ('DEV', '100', 'localhost', true);
insert into sap_Users(username, firstName, lastName, email, phone, passwordHash)
 values ('REFUSER', 'Reference', 'User', 'refuser@example.com', '200', LOWER(RAWTOHEX(HASH('SHA-256', CAST('secret' AS VARBINARY)))));
insert into sap_UserProfiles(sapUser_id, profile, text) select id, 'Z_SALES', 'Sales profile' from sap_Users where username = 'REFUSER';
insert into sap_UserActivityGroups(sapUser_id, activityGroup, text) select id, 'Z_SALES_CLERK', 'Sales clerk' from sap_Users where username = 'REFUSER';
insert into sap_UserActivityGroups(sapUser_id, activityGroup, text) select id, 'Z_REPORTING', 'Reporting' from sap_Users where username = 'REFUSER';
insert into sap_UserParameters(sapUser_id, parid, parva, partxt) select id, 'BUK', '1000', 'Company code' from sap_Users where username = 'REFUSER';
