package com.quabelor.installer.util;

import java.util.List;

/**
 * A table's primary key, as the trigger builders read it.
 */
public class PrimaryKey
{
	private final List<String> columnNames;

	public PrimaryKey(List<String> columnNames)
	{
		this.columnNames = columnNames;
	}

	public List<String> getColumnNames()
	{
		return columnNames;
	}
}
