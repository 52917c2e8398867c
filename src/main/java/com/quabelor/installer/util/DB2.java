/*
 * Supplies the DB2 flavour of an installer's database dialect: connection settings, column type
 * and function mappings, and SQL text for setting up and tearing down tablespaces, grants and
 * schema objects. The constructor fills the inherited lookup fields and maps, which getUrl and
 * getTypeString then read. Teardown and trigger creation are built as plain strings, so nothing
 * here touches a connection except getConnection, which defers to the base class. Each trigger
 * body builder assembles a BEGIN…END block that refers to the row aliases n and o, and passes it
 * with the table, name, timing and event to getBasicTriggerCreateSt.
 */
package com.quabelor.installer.util;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

class DB2 extends DatabaseType
{
	DB2()
	{
		// The URL template keeps literal {hostname}, {port} and {dbName} placeholders that getUrl
		// replaces, and appends JCC driver options so LOBs and input streams are read in full
		// rather than streamed through locators.
		driverClass = "com.ibm.db2.jcc.DB2Driver";
		urlFormat = "jdbc:db2://{hostname}:{port}/{dbName}:" + "fullyMaterializeLobData=true;"
				  + "fullyMaterializeInputStreams=true;" + "progressiveStreaming=2;" + "progressiveLocators=2;";

		vendor = "DB2";
		family = "db2";
		// Holds the single major version 10; any check against this list accepts nothing else.
		supportedVersions = Arrays.asList(10);
		dialectClass = "com.invoqsystems.apex.dao.hibernate.dialect.AlarmPointDB2Dialect";
		quartzLockClass = "org.quartz.impl.jdbcjobstore.UpdateLockRowSemaphore";
		quartzDelegateClass = "org.quartz.impl.jdbcjobstore.DB2v8Delegate";

		typeMap.put("BIGINT", "BIGINT");
		typeMap.put("BLOB", "BLOB");
		// BYTEA and BLOB both land on DB2 BLOB, and BOOL becomes a one-character VARCHAR, so
		// boolean columns are stored as text.
		typeMap.put("BYTEA", "BLOB");
		typeMap.put("CHAR", "CHAR");
		typeMap.put("CLOB", "CLOB");
		typeMap.put("BOOL", "VARCHAR(1)");
		typeMap.put("TIMESTAMP", "TIMESTAMP");
		// NUMERIC is widened to BIGINT, so generic numeric columns become 64-bit integers with no
		// scale.
		typeMap.put("NUMERIC", "BIGINT");
		typeMap.put("VARCHAR", "VARCHAR");

		// CURRENT_USER_FUNCTION resolves to the DB2 special register USER, the same value the
		// audit triggers below write into WHO_CREATED and WHO_UPDATED.
		functionMap.put("CURRENT_TIME_FUNCTION", "CURRENT_TIMESTAMP");
		functionMap.put("CURRENT_USER_FUNCTION", "USER");
	}

	/**
	 * Foreign keys whose CASCADE delete rule is replaced by NO ACTION in getOnDeleteBehaviour;
	 * matching is exact and case-sensitive.
	 */
	private static final List<String> DB2_PROBLEM_FKS = Arrays.asList("ORGS_RECIPIENTS_FK1");

	@Override
	public List<String> getCreateDatabaseStatements(String databaseName)
	{
		// Two tablespaces are created per database: one named exactly databaseName and a 32K-page
		// temporary one named databaseName plus TEMP; for "QB" that gives QB and QBTEMP, with the
		// system-managed container directory 'QBTEMP'.
		String tempTablespaceName = constructTempTablespaceName(databaseName);
		return Arrays.asList(
				"CREATE TABLESPACE " + databaseName + " MANAGED BY AUTOMATIC STORAGE INITIALSIZE 650M INCREASESIZE 50M",
				"CREATE USER TEMPORARY TABLESPACE " + tempTablespaceName + " PAGESIZE 32 K MANAGED BY SYSTEM USING ('"
						+ tempTablespaceName.toUpperCase() + "')");
	}

	@Override
	public List<String> getDropDatabaseStatements(String databaseName)
	{
		String tempTablespaceName = constructTempTablespaceName(databaseName);
		// The temporary tablespace is dropped through a throwaway procedure that loops over
		// syscat.tablespaces, so the DROP runs only if a row with that upper-cased name exists and
		// an absent tablespace raises no error; the procedure is then called and removed before
		// the main tablespace is dropped without such a guard.
		return Arrays.asList(
				"create procedure TTMP_DROP_TEMPTBSPACE () LANGUAGE SQL BEGIN  DECLARE q VARCHAR(400); FOR row AS SELECT tbspace FROM syscat.tablespaces WHERE tbspace = '"
						+ tempTablespaceName.toUpperCase()
						+ "' DO SET q = 'DROP TABLESPACE '||row.tbspace; execute immediate q; END FOR;END",
				"CALL TTMP_DROP_TEMPTBSPACE", "DROP PROCEDURE TTMP_DROP_TEMPTBSPACE",
				"DROP TABLESPACE " + databaseName);
	}

	@Override
	public List<String> getDropObjectsStatement(String databaseName)
	{
		// Every object kind follows the same three-step pattern: create a TTMP_ procedure that
		// walks a syscat catalog view filtered by owner or definer and runs a dynamic DROP per
		// row, call it, then drop it. Names are upper-cased because DB2 stores unquoted
		// identifiers in upper case. Foreign keys are dropped before tables so no table is still
		// referenced when its DROP TABLE runs. The list order is the execution order the caller
		// must keep, since each CALL needs its CREATE first.
		return Arrays.asList(
				// Triggers
				"create procedure TTMP_DROP_TRIGGERS () LANGUAGE SQL BEGIN  DECLARE q VARCHAR(400); FOR row AS SELECT trigschema, trigname FROM syscat.triggers WHERE OWNER='"
						+ databaseName.toUpperCase()
						+ "' DO SET q = 'DROP TRIGGER '||row.trigschema||'.'||row.trigname; execute immediate q; END FOR;END",
				"CALL TTMP_DROP_TRIGGERS",
				"DROP PROCEDURE TTMP_DROP_TRIGGERS",
				// Sequences
				"create procedure TTMP_DROP_SEQUENCES () LANGUAGE SQL BEGIN  DECLARE q VARCHAR(400); FOR row AS SELECT seqname FROM syscat.sequences WHERE OWNER='"
						+ databaseName.toUpperCase() + "' DO SET q = 'DROP SEQUENCE " + databaseName.toUpperCase()
						+ ".'||row.seqname; execute immediate q; END FOR;END",
				"CALL TTMP_DROP_SEQUENCES",
				"DROP PROCEDURE TTMP_DROP_SEQUENCES",
				// Functions
				"create procedure TTMP_DROP_FUNCTIONS () LANGUAGE SQL BEGIN  DECLARE q VARCHAR(400); FOR row AS SELECT funcname FROM syscat.functions WHERE DEFINER='"
						+ databaseName.toUpperCase() + "' AND funcschema = '" + databaseName.toUpperCase()
						+ "' DO SET q = 'DROP FUNCTION " + databaseName.toUpperCase()
						+ ".'||row.funcname; execute immediate q; END FOR;END",
				"CALL TTMP_DROP_FUNCTIONS",
				"DROP PROCEDURE TTMP_DROP_FUNCTIONS",
				// Procedures
				"create procedure TTMP_DROP_PROCEDURES () LANGUAGE SQL BEGIN  DECLARE q VARCHAR(400); FOR row AS SELECT procname FROM syscat.procedures WHERE DEFINER='"
						+ databaseName.toUpperCase() + "' DO SET q = 'DROP PROCEDURE " + databaseName.toUpperCase()
						+ ".'||row.procname; execute immediate q; END FOR;END",
				"CALL TTMP_DROP_PROCEDURES",
				"DROP PROCEDURE TTMP_DROP_PROCEDURES",
				// Types
				"create procedure TTMP_DROP_TYPES () LANGUAGE SQL BEGIN  DECLARE q VARCHAR(400); FOR row AS SELECT typename FROM syscat.datatypes WHERE OWNER='"
						+ databaseName.toUpperCase() + "' DO SET q = 'DROP TYPE " + databaseName.toUpperCase()
						+ ".'||row.typename; execute immediate q; END FOR;END",
				"CALL TTMP_DROP_TYPES",
				"DROP PROCEDURE TTMP_DROP_TYPES",
				// Foreign Keys
				"create procedure TTMP_DROP_FKS () LANGUAGE SQL BEGIN  DECLARE q VARCHAR(400); FOR row AS SELECT tabname, constname FROM syscat.references WHERE DEFINER='"
						+ databaseName.toUpperCase() + "' DO SET q = 'ALTER TABLE " + databaseName.toUpperCase()
						+ ".'||row.tabname||' DROP FOREIGN KEY '||row.constname; execute immediate q; END FOR;END",
				"CALL TTMP_DROP_FKS",
				"DROP PROCEDURE TTMP_DROP_FKS",
				// Tables
				"create procedure TTMP_DROP_TABLES () LANGUAGE SQL BEGIN  DECLARE q VARCHAR(400); FOR row AS SELECT tabname FROM syscat.tables WHERE DEFINER='"
						+ databaseName.toUpperCase() + "' and TYPE='T' AND tabschema = definer DO SET q = 'DROP TABLE "
						+ databaseName.toUpperCase() + ".'||row.tabname; execute immediate q; END FOR;END",
				"CALL TTMP_DROP_TABLES",
				"DROP PROCEDURE TTMP_DROP_TABLES",
				// Views
				"create procedure TTMP_DROP_VIEWS () LANGUAGE SQL BEGIN  DECLARE q VARCHAR(400); FOR row AS SELECT viewname FROM syscat.views WHERE DEFINER='"
						+ databaseName.toUpperCase() + "' DO SET q = 'DROP VIEW " + databaseName.toUpperCase()
						+ ".'||row.viewname; execute immediate q; END FOR;END",
				"CALL TTMP_DROP_VIEWS",
				"DROP PROCEDURE TTMP_DROP_VIEWS");
	}

	@Override
	public String getCreateUserStatement(String username, String password)
	{
		// No user-creation statement exists for DB2; this returns null instead of SQL.
		return null;
	}

	@Override
	public String getDropUserStatement(String username)
	{
		return null;
	}

	@Override
	public String getUserTablesStatement(String username)
	{
		// Both sides are upper-cased, so the schema match ignores case; user "app" matches schema
		// APP.
		return "SELECT tabname FROM syscat.tables WHERE UPPER(tabschema) = '" + username.toUpperCase() + "'";
	}

	@Override
	public List<String> getGrantStatements(String databaseName, String username)
	{
		// Grants connect and table-creation rights plus use of both tablespaces made by
		// getCreateDatabaseStatements, deriving the temporary name the same way.
		return Arrays.asList("GRANT CONNECT, CREATETAB ON DATABASE TO USER " + username,
				"GRANT USE OF TABLESPACE " + databaseName + " TO USER " + username,
				"GRANT USE OF TABLESPACE " + constructTempTablespaceName(databaseName) + " TO USER " + username);
	}

	@Override
	public String getCreateTriggerStatement(String tableName, String triggerName, String event, String type)
	{
		// Builds only the trigger header; any type string containing BEFORE yields BEFORE,
		// everything else AFTER. For trigger T1 with type "BEFORE" and event "INSERT" on ORGS it
		// produces CREATE OR REPLACE TRIGGER T1 BEFORE INSERT ON ORGS. The REFERENCING clause
		// declares the n and o aliases that the body builders rely on.
		StringBuilder query = new StringBuilder("CREATE OR REPLACE TRIGGER " + triggerName + " \n");

		query.append(type.contains("BEFORE") ? "BEFORE " : "AFTER ");
		query.append(event).append(" \n");
		query.append(" ON ").append(tableName).append("\n").append(" REFERENCING NEW AS n OLD AS o ").append("\n")
				.append(" FOR EACH ROW \n");

		return query.toString();
	}

	@Override
	public List<String> getCreateTriggerIA(String tableName, String triggerName, String type, String event,
			List<String> comparisonColumns, PrimaryKey primaryKey, String triggerDetails)
	{
		// Construct the if string
		StringBuilder ifClause = new StringBuilder();
		// Plain != is unknown when either side is NULL, so two extra branches count a change from
		// NULL to a value and back; each changed column adds one to changeCount.
		for (String column : comparisonColumns)
		{
			ifClause.append("    IF ((o." + column + " != n." + column + ")\n");
			ifClause.append("        OR (o." + column + " IS NULL AND n." + column + " IS NOT NULL)\n");
			ifClause.append("        OR (o." + column + " IS NOT NULL AND n." + column + " IS NULL)) THEN\n");
			ifClause.append("           SET changeCount = changeCount + 1;\n");
			ifClause.append("    END IF;\n");
		}

		// Construct the full statement
		StringBuilder query = new StringBuilder("BEGIN \n");
		query.append("  DECLARE changeCount INTEGER DEFAULT 0; \n");
		// Insert
		query.append("  IF INSERTING THEN\n");
		// Subtracting CURRENT_TIMEZONE from CURRENT_TIMESTAMP gives UTC time, so audit stamps do
		// not depend on the server's zone.
		query.append("      SET n.WHEN_CREATED=(CURRENT_TIMESTAMP-CURRENT_TIMEZONE),\n");
		query.append("               n.WHO_CREATED=USER,\n");
		query.append("               n.WHEN_UPDATED=(CURRENT_TIMESTAMP-CURRENT_TIMEZONE),\n");
		query.append("               n.WHO_UPDATED=USER;\n");
		query.append("  END IF;\n");

		// Update
		query.append("  IF UPDATING THEN\n");
		query.append(ifClause);
		// The updated stamps are rewritten only when at least one comparison column differs; with
		// an empty comparison list changeCount stays 0 and updates never touch them.
		query.append("    IF changeCount != 0 THEN\n");
		query.append("      SET n.WHEN_UPDATED=(CURRENT_TIMESTAMP-CURRENT_TIMEZONE),\n");
		query.append("          n.WHO_UPDATED=USER;\n");
		query.append("    END IF;\n");
		query.append("  END IF;\n");
		query.append("END");

		return getBasicTriggerCreateSt(tableName, triggerName, type, event, query.toString());
	}

	@Override
	public List<String> getCreateTriggerREV(String tableName, String triggerName, String type, String event,
			List<String> columns, List<String> comparisonColumns, PrimaryKey primaryKey, String triggerDetails)
	{
		// Construct the column list
		String insertColumns = "";
		// Each column is prefixed with ", " so the lists follow the leading ACTION column and
		// action literal directly; columns [ID, NAME] give ", ID, NAME", ", n.ID, n.NAME" and ",
		// o.ID, o.NAME".
		for (String column : columns)
		{
			insertColumns += ", " + column;
		}

		// Construct the value list
		String newColumnList = "";
		String oldColumnList = "";
		for (String column : columns)
		{
			newColumnList += ", n." + column;
			oldColumnList += ", o." + column;
		}

		// Construct the if string
		StringBuilder ifClause = new StringBuilder();
		for (String column : comparisonColumns)
		{
			// On the NODES table the last_alive column is left out of change detection, so an
			// update that alters only last_alive writes no revision row.
			if (tableName.equalsIgnoreCase("NODES") && column.equalsIgnoreCase("last_alive"))
			{
				continue;
			}
			ifClause.append("        IF ((o." + column + " != n." + column + ")\n");
			ifClause.append("            OR (o." + column + " IS NULL AND n." + column + " IS NOT NULL)\n");
			ifClause.append("            OR (o." + column + " IS NOT NULL AND n." + column + " IS NULL)) THEN\n");
			ifClause.append("                SET changeCount = changeCount + 1;\n");
			ifClause.append("        END IF;\n");
		}

		// Construct the full statment
		StringBuilder query = new StringBuilder("BEGIN \n");
		query.append("    DECLARE changeCount INTEGER DEFAULT 0;\n");

		// Insert
		query.append("    IF INSERTING THEN\n");
		// Every insert or update or delete appends one row to the table named tableName plus _REV,
		// taking REV_SEQ from rev_seq.nextval and the four audit columns plus WEB_UPDATED from the
		// row.
		query.append("        INSERT INTO ").append(tableName).append("_REV( ACTION").append(insertColumns)
				.append(", REV_SEQ, WHEN_CREATED, WHO_CREATED, WHEN_UPDATED, WHO_UPDATED, WEB_UPDATED )\n");
		query.append("            VALUES ('CREATE'").append(newColumnList)
				.append(", rev_seq.nextval, n.WHEN_CREATED, n.WHO_CREATED, n.WHEN_UPDATED, n.WHO_UPDATED, n.WEB_UPDATED);\n");
		query.append("    END IF;\n");

		// Update
		query.append("    IF UPDATING THEN\n");
		query.append(ifClause);
		query.append("        IF changeCount != 0 THEN\n");
		// The DELETE branch needs a DELETED_ID column and exactly one primary key column;
		// composite or missing keys fall through to a plain UPDATE revision.
		if (columns.contains("DELETED_ID") && (primaryKey.getColumnNames().size() == 1))
		{
			String ifPKString = "";
			// With the size check above, this loop runs once and leaves ifPKString as n. plus the
			// sole key column.
			for (String column : primaryKey.getColumnNames())
			{
				ifPKString = "n." + column;
			}
			// An update that sets DELETED_ID equal to the row's own key is recorded as a DELETE
			// revision carrying the new values; any other detected change is recorded as UPDATE.
			query.append("            IF n.DELETED_ID = ").append(ifPKString).append(" THEN\n");
			query.append("                INSERT INTO ").append(tableName).append("_REV( ACTION").append(insertColumns)
					.append(", REV_SEQ, WHEN_CREATED, WHO_CREATED, WHEN_UPDATED, WHO_UPDATED, WEB_UPDATED )\n");
			query.append("                    VALUES ('DELETE'").append(newColumnList)
					.append(", rev_seq.nextval, n.WHEN_CREATED, n.WHO_CREATED, n.WHEN_UPDATED, n.WHO_UPDATED, n.WEB_UPDATED);\n");

			query.append("            ELSE\n");
			query.append("                INSERT INTO ").append(tableName).append("_REV( ACTION").append(insertColumns)
					.append(", REV_SEQ, WHEN_CREATED, WHO_CREATED, WHEN_UPDATED, WHO_UPDATED, WEB_UPDATED )\n");
			query.append("                    VALUES ('UPDATE'").append(newColumnList)
					.append(", rev_seq.nextval, n.WHEN_CREATED, n.WHO_CREATED, n.WHEN_UPDATED, n.WHO_UPDATED, n.WEB_UPDATED);\n");

			query.append("            END IF;\n");
		}
		else
		{
			query.append("            INSERT INTO ").append(tableName).append("_REV( ACTION").append(insertColumns)
					.append(", REV_SEQ, WHEN_CREATED, WHO_CREATED, WHEN_UPDATED, WHO_UPDATED, WEB_UPDATED )\n");
			query.append("                VALUES ('UPDATE'").append(newColumnList)
					.append(", rev_seq.nextval, n.WHEN_CREATED, n.WHO_CREATED, n.WHEN_UPDATED, n.WHO_UPDATED, n.WEB_UPDATED);\n");
		}
		query.append("        END IF;\n");
		query.append("    END IF;\n");

		// Delete
		query.append("    IF DELETING THEN\n");
		query.append("        INSERT INTO ").append(tableName).append("_REV( ACTION").append(insertColumns)
				.append(", REV_SEQ, WHEN_CREATED, WHO_CREATED, WHEN_UPDATED, WHO_UPDATED, WEB_UPDATED )\n");
		// A physical delete logs the old values, since no new row exists at that point.
		query.append("            VALUES ('DELETE'").append(oldColumnList)
				.append(", rev_seq.nextval, o.WHEN_CREATED, o.WHO_CREATED, o.WHEN_UPDATED, o.WHO_UPDATED, o.WEB_UPDATED);\n");
		query.append("    END IF;\n");

		query.append("END ");

		return getBasicTriggerCreateSt(tableName, triggerName, type, event, query.toString());
	}

	@Override
	public List<String> getCreateTriggerARC(String tableName, String triggerName, String type, String event,
			List<String> allColumns, String triggerDetails)
	{
		// Construct the column list
		String insertColumns = "";
		String oldColumnList = "";
		for (String column : allColumns)
		{
			// Each name gets a trailing ", " that the substring calls then strip, so [ID, NAME]
			// becomes "ID, NAME" and "o.ID, o.NAME". allColumns must not be empty: with empty
			// strings the substring end index is -2 and substring throws.
			insertColumns += column + ", ";
			oldColumnList += "o." + column + ", ";
		}

		// Strip off the trailing ", "
		insertColumns = insertColumns.substring(0, insertColumns.length() - 2);
		oldColumnList = oldColumnList.substring(0, oldColumnList.length() - 2);

		// Now construct the query
		StringBuilder query = new StringBuilder("BEGIN \n");
		// Copies the whole old row into tableName plus _ARC with the same column order on both
		// sides.
		query.append("    INSERT INTO ").append(tableName).append("_ARC( ").append(insertColumns).append(")\n");
		query.append("        VALUES (").append(oldColumnList).append(");\n");
		query.append("END ");

		return getBasicTriggerCreateSt(tableName, triggerName, type, event, query.toString());
	}

	@Override
	public List<String> getCreateAuditEvsAllArcTr(String tableName, String triggerName, String type, String event,
			String triggerDetails)
	{
		// Construct the full statement
		StringBuilder query = new StringBuilder("BEGIN \n");
		// The old row is archived unless PREVENT_ARCHIVE is 'Y'; a NULL PREVENT_ARCHIVE makes the
		// comparison unknown, so such rows are not archived either.
		query.append("      IF o.PREVENT_ARCHIVE <> 'Y' THEN\n");
		// The column and value lists must stay in the same order and length; adding a column to
		// AUDIT_EVS_ALL_ARC means editing both strings.
		query.append(
				"         INSERT INTO AUDIT_EVS_ALL_ARC( AUDIT_EV_ID, AUDIT_EV_TYPE, CREATION_DATE, AUDIT_EV_DISCRIMINATOR, AP_AUDIT_EV_TYPE, AP_AUDIT_MSG, PERSON_ID, EV_ID, PURGE_TYPE, INITIATOR, NTFN_ID, RECIPIENT_ID, MSG, SYNC_AUDIT_EV_TYPE, SYNC_LEVEL_TYPE, SYNC_NAME, CFG_FILE, STATUS, AUDIT_MSG, DIRECTION, PROV_PROT_ID, NODE_ID, LINE_NUMBER, SVC_PROV_ID, DVC_ID, PROC_DATE, ORG_ID, TBL_NAME, ROW_KEY, FLD_NAME, FLD_VALUE, WHEN_CREATED, CALL_UID, PHONE_NUMBER, CONFERENCE_ID, EXTERNAL_CONFERENCE, COUNTRY, TOKEN_MSG, COMPANY_NAME, NTFN_RECIPIENT_ID, ESCALATION_LEVEL, NTFN_CAT, NTFN_CONTENT, PARENT_NTFN_ID, ROOT_NTFN_ID, NTFN_ACTIONS, INSERT_ORDER)\n");
		query.append(
				"          VALUES (o.AUDIT_EV_ID, o.AUDIT_EV_TYPE, o.CREATION_DATE, o.AUDIT_EV_DISCRIMINATOR, o.AP_AUDIT_EV_TYPE, o.AP_AUDIT_MSG, o.PERSON_ID, o.EV_ID, o.PURGE_TYPE, o.INITIATOR, o.NTFN_ID, o.RECIPIENT_ID, o.MSG, o.SYNC_AUDIT_EV_TYPE, o.SYNC_LEVEL_TYPE, o.SYNC_NAME, o.CFG_FILE, o.STATUS, o.AUDIT_MSG, o.DIRECTION, o.PROV_PROT_ID, o.NODE_ID, o.LINE_NUMBER, o.SVC_PROV_ID, o.DVC_ID, o.PROC_DATE, o.ORG_ID, o.TBL_NAME, o.ROW_KEY, o.FLD_NAME, o.FLD_VALUE, o.WHEN_CREATED, o.CALL_UID, o.PHONE_NUMBER, o.CONFERENCE_ID, o.EXTERNAL_CONFERENCE, o.COUNTRY, o.TOKEN_MSG, o.COMPANY_NAME, o.NTFN_RECIPIENT_ID, o.ESCALATION_LEVEL, o.NTFN_CAT, o.NTFN_CONTENT, o.PARENT_NTFN_ID, o.ROOT_NTFN_ID, o.NTFN_ACTIONS, o.INSERT_ORDER);\n");
		query.append("      END IF;\n");
		query.append("END");

		return getBasicTriggerCreateSt(tableName, triggerName, type, event, query.toString());
	}

	@Override
	public List<String> getCreateAuditEvsInsertOrderTr(String tableName, String triggerName, String type, String event,
			String triggerDetails)
	{
		// Construct the full statement
		StringBuilder query =
				new StringBuilder("BEGIN    SET n.insert_order = next value for audit_evs_insert_order_seq; END");

		return getBasicTriggerCreateSt(tableName, triggerName, type, event, query.toString());
	}

	@Override
	public List<String> getCreatePersonsFormPermsUaTg(String tableName, String triggerName, String type, String event,
			String triggerDetails)
	{
		// Construct the full statement
		StringBuilder query = new StringBuilder("BEGIN \n");
		// Removes the person's form permissions when DELETED_ID changes to any value other than
		// -1; if either DELETED_ID is NULL the condition is unknown and nothing is deleted.
		query.append("      IF (n.DELETED_ID <> o.DELETED_ID AND n.DELETED_ID <> -1) THEN\n");
		query.append("         DELETE FROM FORM_PERMS WHERE PERSON_ID = n.PERSON_ID;\n");
		query.append("      END IF;\n");
		query.append("END");

		return getBasicTriggerCreateSt(tableName, triggerName, type, event, query.toString());
	}

	@Override
	public List<String> getCreateSeqIdCheckoutsTr(String tableName, String triggerName, String type, String event,
			String triggerDetails)
	{
		// Construct the full statement
		StringBuilder query = new StringBuilder("BEGIN \n");
		// Purges checkouts whose TS plus TTL/24/60/60 seconds lies before current UTC time; TTL is
		// divided by 86400 before use, so a TTL of 172800 adds 2 seconds.
		query.append("      DELETE FROM seq_id_checkouts WHERE TS + "
				+ "(TTL/24/60/60) second < (current_timestamp - current_timezone);\n");
		query.append("END");

		return getBasicTriggerCreateSt(tableName, triggerName, type, event, query.toString());
	}

	@Override
	public String getFindTablespaceStatement(String tablespaceName)
	{
		// Upper-cases the name to match the catalog's stored form.
		return "SELECT * FROM dba_tablespaces WHERE TABLESPACE_NAME = '" + tablespaceName.toUpperCase() + "'";
	}

	@Override
	public String getFindUserStatement(String username)
	{
		return "SELECT COUNT(1) FROM dba_users WHERE USERNAME='" + username.toUpperCase() + "'";
	}

	@Override
	public boolean sequencesSupported()
	{
		return true;
	}

	@Override
	public boolean functionsSupported()
	{
		return true;
	}

	@Override
	public boolean typesSupported()
	{
		return true;
	}

	@Override
	public String getUrl(String hostname, String port, String sid, String user)
	{
		return urlFormat.replace("{hostname}", hostname).replace("{port}", port).replace("{dbName}", sid);
	}

	@Override
	public String getTypeString(String name, Integer length, boolean sequencedColumn)
	{
		// These six generic names come straight from typeMap with no length, so NUMERIC yields
		// BIGINT and BOOL yields VARCHAR(1); VARCHAR, CHAR and any other name go to the base class
		// with length and sequencedColumn.
		if (name.equals("BIGINT") || name.equals("NUMERIC") || name.equals("TIMESTAMP") || name.equals("BOOL")
				|| name.equals("BLOB") || name.equals("CLOB"))
		{
			return typeMap.get(name);
		}
		return super.getTypeString(name, length, sequencedColumn);
	}

	@Override
	public Connection getConnection(String url, String user, String password) throws SQLException
	{
		return super.getConnection(url, user, password);
	}

	@Override
	public String getNextSequenceValue(String seq)
	{
		// Appends .nextVal to the given name, so "rev_seq" becomes "rev_seq.nextVal".
		return seq + ".nextVal";
	}

	@Override
	public String getOnDeleteBehaviour(String onDelete, String foreignKeyName)
	{
		// Only a CASCADE rule on a listed key is downgraded to NO ACTION; every other rule and key
		// passes through unchanged.
		if (onDelete.equals("CASCADE") && DB2_PROBLEM_FKS.contains(foreignKeyName))
		{
			return "NO ACTION";
		}
		return onDelete;
	}

	@Override
	public boolean isCreateTableDefaultBeforeRequired()
	{
		return false;
	}

	@Override
	public String getConvertDateFunction(String dateString)
	{
		// Embeds the text as a literal parsed with a year/month/day 24-hour pattern with
		// fractional seconds, so input like 2000/01/31 13:45:00.000 fits.
		return "TIMESTAMP_FORMAT('" + dateString + "', 'YYYY/MM/DD HH24:MI:SS.FF')";
	}

	private String constructTempTablespaceName(String databaseName)
	{
		// Shared by create, drop and grant so all three agree on the temporary tablespace name.
		return databaseName + "TEMP";
	}
}
