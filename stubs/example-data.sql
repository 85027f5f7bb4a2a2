-- Example input data for the host stand-in (ids below 1000): alice signs in with email codes and
-- has two backup codes, bob uses an authenticator app (TOTP), carol is not enrolled. The
-- SensitiveResources access rule guards three resources of stubs/webapp/WEB-INF/resources.xml.
INSERT INTO AaaLogin VALUES (1, 'alice', '-'), (2, 'bob', '-'), (3, 'carol', '-');
INSERT INTO HostUser VALUES (1, 'Alice Example', 'alice@example.com', 'TFA_MAIL_AUTHENTICATOR'),
    (2, 'Bob Example', 'bob@example.com', 'TFA_GOOGLE_AUTHENTICATOR'), (3, 'Carol Example', NULL, NULL);
INSERT INTO IDSAuthnFwUserEnrollment VALUES (1, 1, 1, 0, 0), (2, 2, 1, 0, 0);
-- bob's TOTP enrollment (factor config 2) and alice's backup codes (factor config 3)
INSERT INTO IDSAuthnFwUserEnrollmentVsFactorConfig VALUES (1, 2, 2, 1, 0, 0), (2, 1, 3, 1, 0, 0);
INSERT INTO IDSAuthnFwFactorTOTPEnrollment VALUES (1, 1, 'JBSWY3DPEHPK3PXP');
INSERT INTO IDSAuthnFwFactorBackupCodeEnrollment VALUES (1, 2, '11112222'), (2, 2, '33334444');
INSERT INTO IDSFwEndpointAccessRuleVsResources VALUES (1, 2, 'Reports.Export'), (2, 2, 'UserManagement'), (3, 2, 'AuditLogs');
