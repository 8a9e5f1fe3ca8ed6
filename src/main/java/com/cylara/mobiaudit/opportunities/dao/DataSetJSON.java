package com.cylara.mobiaudit.opportunities.dao;

import java.util.ArrayList;

/**
 * Reply of getDataSet.asp for the opportunities data set, parsed with Gson:
 * {"dataset":{"data":[row, ...]}}. Either level may be missing, which leaves the field null.
 */
public class DataSetJSON
{
	public DataSet dataset;

	public static class DataSet
	{
		public ArrayList<MailboxRow> data;
	}
}
