-- Stand-in for the company's LHGWS web service (schema + seed data of its database),
-- used for running and testing the app. Run by lhgws.LHGWS at every start; idempotent.
CREATE SCHEMA IF NOT EXISTS dbo;
SET SCHEMA dbo;

CREATE TABLE IF NOT EXISTS Employee (
  PKey VARCHAR(36) PRIMARY KEY,
  EmplID VARCHAR(20) NOT NULL UNIQUE,
  EmplPassword NVARCHAR(50),
  DisplayName NVARCHAR(50),
  IsMobilePhone BIT NOT NULL DEFAULT 0,
  LastAliveDT DATETIME
);

CREATE TABLE IF NOT EXISTS EmployeeLink (
  EmplID VARCHAR(20) NOT NULL,
  EmplID2 VARCHAR(20) NOT NULL,
  PRIMARY KEY (EmplID, EmplID2)
);

CREATE TABLE IF NOT EXISTS AttFileInfo (
  PKey VARCHAR(36) PRIMARY KEY,
  UserID VARCHAR(20),
  UpLoadUserID VARCHAR(20),
  CCFromID VARCHAR(20),
  FileName NVARCHAR(260),
  FileExt NVARCHAR(20),
  FileSize BIGINT,
  FullPath NVARCHAR(1000),
  WebPath NVARCHAR(1000),
  UploadDate VARCHAR(8),
  UploadDateTime VARCHAR(23),
  IsBeDown BIT NOT NULL DEFAULT 0,
  IsPostBeDel BIT NOT NULL DEFAULT 0,
  IsReceBeDel BIT NOT NULL DEFAULT 0,
  Statement NVARCHAR(500)
);

-- Table-valued function fn_Data_EmployeeLink() -> (EmplID, EmplID2, EmplName2)
CREATE ALIAS IF NOT EXISTS fn_Data_EmployeeLink FOR 'lhgws.LHGWS.employeeLink';

MERGE INTO Employee t USING (VALUES
  ('E001', 'z9001', '1234', N'王小明', 1),
  ('E002', 'z9002', '1234', N'陳美玲', 1),
  ('E003', 'z9003', '1234', N'林志豪', 1),
  ('E004', 'z9004', '1234', N'張大同', 0)
) s (PKey, EmplID, EmplPassword, DisplayName, IsMobilePhone) ON t.EmplID = s.EmplID
WHEN NOT MATCHED THEN INSERT (PKey, EmplID, EmplPassword, DisplayName, IsMobilePhone)
  VALUES (s.PKey, s.EmplID, s.EmplPassword, s.DisplayName, s.IsMobilePhone);

MERGE INTO EmployeeLink t USING (VALUES
  ('z9001', 'z9002'), ('z9001', 'z9003'),
  ('z9002', 'z9001'), ('z9002', 'z9003'),
  ('z9003', 'z9001'), ('z9003', 'z9002'),
  ('z9004', 'z9001')
) s (EmplID, EmplID2) ON t.EmplID = s.EmplID AND t.EmplID2 = s.EmplID2
WHEN NOT MATCHED THEN INSERT (EmplID, EmplID2) VALUES (s.EmplID, s.EmplID2);
