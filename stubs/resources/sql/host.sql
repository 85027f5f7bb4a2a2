-- Stand-in for the host's own tables: sign-in names, sessions, and one plain user table that the
-- user adapter and the two-factor handler read (TFA_MODE such as TFA_MAIL_AUTHENTICATOR or
-- TFA_GOOGLE_AUTHENTICATOR).

CREATE TABLE AaaLogin (
    USER_ID BIGINT PRIMARY KEY,
    NAME VARCHAR(100) NOT NULL,
    DOMAINNAME VARCHAR(100) DEFAULT '-' NOT NULL
);

CREATE TABLE AaaAccSession (
    SESSION_ID BIGINT PRIMARY KEY,
    USER_ID BIGINT,
    STATUS VARCHAR(20)
);

CREATE TABLE HostUser (
    USER_ID BIGINT PRIMARY KEY,
    DISPLAY_NAME VARCHAR(100),
    EMAIL_ADDRESS VARCHAR(250),
    TFA_MODE VARCHAR(50)
);
