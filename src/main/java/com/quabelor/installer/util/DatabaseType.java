/*
 * Describes one database vendor's SQL dialect for an installer. The abstract methods return the
 * statements to create and drop databases and users, grant rights, find users and tablespaces, and
 * build triggers; the fields and maps they use are not set in this class. forVendor is the way to
 * get an instance, and DB2 is the only vendor it checks. getConnection loads driverClass before it
 * connects, and getTypeString reads typeMap.
 */
package com.quabelor.installer.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A database vendor's dialect: its driver and URL, type and function names, and the statements
 * that create, drop and fill a database. Get one with forVendor.
 */
public abstract class DatabaseType
{
	/**
	 * Loaded by name in getConnection so the driver is present before DriverManager is asked for a
	 * connection.
	 */
	protected String driverClass;
	protected String urlFormat;
	/**
	 * Compared exactly by forVendor against the caller's vendor name.
	 */
	protected String vendor;
	protected String family;
	protected List<Integer> supportedVersions;
	protected String dialectClass;
	protected String quartzLockClass;
	protected String quartzDelegateClass;
	/**
	 * Keyed by generic type name, with the vendor's type name as the value; getTypeString looks
	 * names up here.
	 */
	protected final Map<String, String> typeMap = new HashMap<String, String>();
	protected final Map<String, String> functionMap = new HashMap<String, String>();

	/**
	 * Returns the type of the given vendor name, e.g. "DB2".
	 */
	public static DatabaseType forVendor(String vendor)
	{
		// A new DB2 is built on every call, so no two callers share an instance or its maps.
		DatabaseType db2 = new DB2();
		// equals is case-sensitive, so a name such as "db2" with other letter case reaches the
		// exception below.
		if (db2.vendor.equals(vendor))
		{
			return db2;
		}
		throw new IllegalArgumentException("Unsupported database vendor " + vendor);
	}

	public abstract List<String> getCreateDatabaseStatements(String databaseName);

	public abstract List<String> getDropDatabaseStatements(String databaseName);

	public abstract List<String> getDropObjectsStatement(String databaseName);

	public abstract String getCreateUserStatement(String username, String password);

	public abstract String getDropUserStatement(String username);

	public abstract String getUserTablesStatement(String username);

	public abstract List<String> getGrantStatements(String databaseName, String username);

	/**
	 * Returns only the trigger's head; getBasicTriggerCreateSt appends the body to it.
	 */
	public abstract String getCreateTriggerStatement(String tableName, String triggerName, String event, String type);

	public abstract List<String> getCreateTriggerIA(String tableName, String triggerName, String type, String event,
			List<String> comparisonColumns, PrimaryKey primaryKey, String triggerDetails);

	public abstract List<String> getCreateTriggerREV(String tableName, String triggerName, String type, String event,
			List<String> columns, List<String> comparisonColumns, PrimaryKey primaryKey, String triggerDetails);

	public abstract List<String> getCreateTriggerARC(String tableName, String triggerName, String type, String event,
			List<String> allColumns, String triggerDetails);

	public abstract List<String> getCreateAuditEvsAllArcTr(String tableName, String triggerName, String type,
			String event, String triggerDetails);

	public abstract List<String> getCreateAuditEvsInsertOrderTr(String tableName, String triggerName, String type,
			String event, String triggerDetails);

	public abstract List<String> getCreatePersonsFormPermsUaTg(String tableName, String triggerName, String type,
			String event, String triggerDetails);

	public abstract List<String> getCreateSeqIdCheckoutsTr(String tableName, String triggerName, String type,
			String event, String triggerDetails);

	public abstract String getFindTablespaceStatement(String tablespaceName);

	public abstract String getFindUserStatement(String username);

	public abstract boolean sequencesSupported();

	public abstract boolean functionsSupported();

	public abstract boolean typesSupported();

	public abstract String getUrl(String hostname, String port, String sid, String user);

	public abstract String getNextSequenceValue(String seq);

	public abstract String getOnDeleteBehaviour(String onDelete, String foreignKeyName);

	public abstract boolean isCreateTableDefaultBeforeRequired();

	public abstract String getConvertDateFunction(String dateString);

	/**
	 * The vendor's name for the type, with the length in parentheses where one is given, e.g.
	 * VARCHAR and 20 give "VARCHAR(20)".
	 */
	public String getTypeString(String name, Integer length, boolean sequencedColumn)
	{
		String type = typeMap.get(name);
		// With a null length only the mapped name is returned. A given length is appended
		// unchanged, so 0 gives "(0)".
		return length == null ? type : type + "(" + length + ")";
	}

	/**
	 * Opens a connection through the JDBC driver that driverClass names.
	 */
	public Connection getConnection(String url, String user, String password) throws SQLException
	{
		try
		{
			// Loading the class runs its static initialiser, which is how a JDBC driver registers
			// itself with DriverManager.
			Class.forName(driverClass);
		}
		catch (ClassNotFoundException e)
		{
			// The missing driver is rethrown as an SQLException with the original cause kept, so
			// callers handle a single exception type.
			throw new SQLException("JDBC driver " + driverClass + " not found", e);
		}
		return DriverManager.getConnection(url, user, password);
	}

	/**
	 * The trigger's head from getCreateTriggerStatement followed by its body, as one statement.
	 */
	protected List<String> getBasicTriggerCreateSt(String tableName, String triggerName, String type, String event,
			String body)
	{
		// event and type are passed in the opposite order to this method's own parameters, to
		// match getCreateTriggerStatement. The body is joined with no separator. Arrays.asList
		// gives a fixed-size list, so callers cannot add to it or remove from it.
		return Arrays.asList(getCreateTriggerStatement(tableName, triggerName, event, type) + body);
	}
}
