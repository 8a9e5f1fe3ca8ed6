/*
 * Answers quota queries for a client database by resolving its QuotaDatabase through
 * QuotaSourceRegistry, running one or two queries, and turning the cursor rows into a JSON string,
 * either built by hand with Gson tree objects or by serializing a QuotaReportResult. Most read
 * methods combine the server count with a mobile count to get "progress". loadStructure is shared
 * by the two report methods and groups adjacent rows into cells, so it depends on the query
 * returning rows of one cell together. The last methods write instead of read: they record local
 * completions and unsynced matches for a location.
 */
package com.cylara.mobiaudit.quotas;

import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;

import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.files.StringUtils;
import com.cylara.mobiaudit.files.IntegerHolder;
import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.quotas.remoteQuotas.CellDefinition;
import com.cylara.mobiaudit.quotas.remoteQuotas.CellStructure;
import com.cylara.mobiaudit.quotas.remoteQuotas.QuotaReportProgress;
import com.cylara.mobiaudit.quotas.remoteQuotas.QuotaReportResult;
import com.cylara.mobiaudit.quotas.remoteQuotas.QuotaReportTargets;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

public class QuotaReportService {

	/**
	 * Rebuilds reportResult.structure from cell definition rows. A new CellStructure starts
	 * whenever QuotaStructureCellID differs from the previous row, so rows of one cell must be
	 * adjacent. For example, cell IDs 5,5,7 give two structures holding 2 and 1 definitions, but
	 * 5,7,5 would give three. Returns the TypeID of the first row, or null when the cursor is
	 * empty.
	 */
	private String loadStructure(long clientID, Long familyID, QuotaDatabase quotaDb, QuotaReportResult reportResult, String confFamilyID, IntegerHolder ihl)  {
		String retTypeID = null;
		reportResult.structure = new ArrayList<CellStructure>();
		CellStructure lastCellStructure = null;
		Cursor cur  = quotaDb.queryCellDefinitions(clientID, familyID, confFamilyID);
		Integer hasHigherLevel = null;
		while (cur.moveToNext()) {
			long cellID = cur.getLong(cur.getColumnIndex("QuotaStructureCellID"));
			if (lastCellStructure == null || lastCellStructure.cellId != cellID){ //we have a new cell
				lastCellStructure = new CellStructure();
				lastCellStructure.cellId = cellID;
				// TypeID and IsHigherLevel are taken from the first row only, and later rows
				// cannot change them. ihl stays untouched when there are no rows.
				if (retTypeID == null) {
					retTypeID = cur.getString(cur.getColumnIndex("TypeID"));
				}
				if (hasHigherLevel == null){
					hasHigherLevel = cur.getInt(cur.getColumnIndex("IsHigherLevel"));
					if (ihl != null) {
						ihl.value = hasHigherLevel;
					}
				}
				lastCellStructure.name = cur.getString(cur.getColumnIndex("StructureCellName"));
				lastCellStructure.nameMax = cur.getString(cur.getColumnIndex("StructureCellNameMax"));
				lastCellStructure.groupIndex = cur.getLong(cur.getColumnIndex("GroupIndex"));
				lastCellStructure.cellDefinitions = new ArrayList<CellDefinition>();
				reportResult.structure.add(lastCellStructure);
			}
			CellDefinition cellDefinition = new CellDefinition();
			cellDefinition.answerName = cur.getString(cur.getColumnIndex("AnswerObjectName"));
			cellDefinition.questionName = cur.getString(cur.getColumnIndex("QuestionObjectName"));
			cellDefinition.orderIndex = cur.getLong(cur.getColumnIndex("OrderIndex"));
			cellDefinition.horizontalIndex = cur.getLong(cur.getColumnIndex("HorizontalIndex"));
			
			// When confFamilyID is null, as in getQuotaReport, answerText and questionText are
			// left null.
			if (confFamilyID != null){
				cellDefinition.answerText = cur.getString(cur.getColumnIndex("AnswerText"));
				cellDefinition.questionText = cur.getString(cur.getColumnIndex("QuestionText"));
			}
			
			lastCellStructure.cellDefinitions.add(cellDefinition);
			
		}
		cur.close();
		return retTypeID;
	}

	
	/**
	 * Returns the version stored by QuotaSyncer, which writes the lastSynced value of imported
	 * quota structures through updateVersion.
	 */
	public String getLastSyncedTime(String clientDatabase){
		QuotaDatabase quotaDatabase = QuotaSourceRegistry.getInstance().getQuotaSource(clientDatabase);
		return quotaDatabase.readVersion();
	}
		
	/**
	 * Produces one {id, name} object per family row of the client, in cursor order.
	 */
	public String getProtoSurveyFamilies(String clientDatabase, long clientID){
		QuotaDatabase quotaDatabase = QuotaSourceRegistry.getInstance().getQuotaSource(clientDatabase);
		Cursor cur  = quotaDatabase.queryFamiliesByClient(clientID);
		JsonArray families = new JsonArray();
		while (cur.moveToNext()){
			JsonObject family = new JsonObject();
			family.add("id", new JsonPrimitive(cur.getLong(cur.getColumnIndex("ProtoSurveyFamilyID"))));
			family.add("name", new JsonPrimitive(cur.getString(cur.getColumnIndex("ProtoSurveyFamilyName"))));
			families.add(family);
		}
		cur.close();
		return families.toString();
	}

	/**
	 * Each row becomes one flat cell object. Progress is Count plus CountMobile, so 12 and 3 give
	 * 15. A null qcNameMax is written as an explicit JSON null, so every object carries the same
	 * keys.
	 */
	public String getQuotaCellsJson(String clientDatabase, long clientId, long familyId, long filterTypeID, Long locationId, String serverLocationKey) {
		QuotaDatabase quotaDatabase = QuotaSourceRegistry.getInstance().getQuotaSource(clientDatabase);
		Cursor cur = quotaDatabase.queryCompletionProgress(clientId, familyId, filterTypeID, locationId, serverLocationKey);
		JsonArray cells = new JsonArray();
		while (cur.moveToNext()){
			JsonObject cell = new JsonObject();
			cell.add("q_type", new JsonPrimitive(cur.getString(cur.getColumnIndex("TypeID"))));
			cell.add("tbl_idx", new JsonPrimitive(cur.getLong(cur.getColumnIndex("GroupIndex"))));
			cell.add("qc_name", new JsonPrimitive(cur.getString(cur.getColumnIndex("qcName"))));
			String qc_name_max = cur.getString(cur.getColumnIndex("qcNameMax"));
			cell.add("qc_name_max", qc_name_max == null ? JsonNull.INSTANCE : new JsonPrimitive(qc_name_max) );
			cell.add("target", new JsonPrimitive(cur.getLong(cur.getColumnIndex("Target"))));
			cell.add("target_max", new JsonPrimitive(cur.getLong(cur.getColumnIndex("TargetMax"))));
			cell.add("progress", new JsonPrimitive(cur.getLong(cur.getColumnIndex("Count")) + cur.getLong(cur.getColumnIndex("CountMobile"))));
			cells.add(cell);
		}
		cur.close();
		return cells.toString();
	}


	/**
	 * Works in two passes. The first maps each QuotaStructureCellID to its list of question/answer
	 * name pairs; here groupId is passed in the family position of queryCellDefinitions. The
	 * second walks the progress rows into tables and attaches the matching pairs. With no progress
	 * rows the result is "{}".
	 */
	public String getQuotaTablesReport(String clientDatabase, long clientId, long familyId, long groupId, boolean onlyMobile) {
		QuotaDatabase quotaDatabase = QuotaSourceRegistry.getInstance().getQuotaSource(clientDatabase);
		Cursor definitionCur = quotaDatabase.queryCellDefinitions(clientId, groupId, null);
		HashMap<Long, JsonArray> definitions = new HashMap<Long, JsonArray>();
		while (definitionCur.moveToNext()){
			Long quotaStructureCellID = definitionCur.getLong(definitionCur.getColumnIndex("QuotaStructureCellID"));
			JsonArray def = definitions.get(quotaStructureCellID); 
			if (def == null){
				def = new JsonArray();
				definitions.put(quotaStructureCellID, def);
			}
			JsonObject element  = new JsonObject();
			element.add("q_name", new JsonPrimitive(definitionCur.getString(definitionCur.getColumnIndex("QuestionObjectName"))));
			element.add("a_name", new JsonPrimitive(definitionCur.getString(definitionCur.getColumnIndex("AnswerObjectName"))));
			def.add(element);
		}
		Cursor cur = quotaDatabase.queryQuotaCellsProgress(clientId, familyId, groupId, onlyMobile);
		JsonObject ret = new JsonObject();
		if (cur.moveToNext()){
			ret.add("q_type",new JsonPrimitive(cur.getString(cur.getColumnIndex("TypeID"))));
			JsonArray tables = new JsonArray();
			ret.add("tables", tables);
			JsonObject table = null;
			JsonArray qCells = null;
			Long lastGroup = null;
			do {
				long groupIdx = cur.getLong(cur.getColumnIndex("GroupIndex"));
				// A new table begins whenever GroupIndex changes from the previous row, so rows
				// must be ordered by GroupIndex. For example, 1,1,2 yields two tables, while 1,2,1
				// would yield three.
				if (table == null || lastGroup != groupIdx){
					lastGroup = groupIdx;
					table = new JsonObject();
					table.add("tbl_idx",new JsonPrimitive(groupIdx));
					qCells = new JsonArray();
					table.add("q_cells", qCells);
					tables.add(table);
				}
				//append cell
				JsonObject cell = new JsonObject();
				cell.add("qc_name", new JsonPrimitive(cur.getString(cur.getColumnIndex("qcName"))));
				String qc_name_max = cur.getString(cur.getColumnIndex("qcNameMax"));
				if (qc_name_max != null){
					cell.add("qc_name_max", new JsonPrimitive(qc_name_max));
				}
				else{
					 cell.add("qc_name_max", JsonNull.INSTANCE);
				}
				cell.add("target", new JsonPrimitive(cur.getLong(cur.getColumnIndex("Target"))));
				long progress = cur.getLong(cur.getColumnIndex("Count"));
				// CountMobile is added only when onlyMobile is true. With Count 4 and CountMobile
				// 2, progress is 6 in that case and 4 otherwise.
				if (onlyMobile){
					progress += cur.getLong(cur.getColumnIndex("CountMobile"));
				}
				cell.add("progress", new JsonPrimitive(progress));
				// The "def" key is left out for cells that had no definition rows in the first
				// pass.
				JsonArray def = definitions.get(cur.getLong(cur.getColumnIndex("QuotaStructureCellID"))); 
				if (def != null) cell.add("def", def);
				qCells.add(cell);
			} while (cur.moveToNext());
			
		}
		
		
		
		cur.close();
		definitionCur.close();;
		return ret.toString();
	}
	
	/**
	 * The first row supplies the cell-level fields (id, table, target, progress). Every row, the
	 * first included, adds one question/answer pair, so the cursor is read as one row per
	 * definition of a single cell. With no rows the result is "{}".
	 */
	public String getQuotaCellDetails(String clientDatabase, long clientId, long familyId, String typeId, String confIndexes) {
		QuotaDatabase quotaDatabase = QuotaSourceRegistry.getInstance().getQuotaSource(clientDatabase);
		Cursor cellTargetCur = quotaDatabase.queryCellTargets(clientId, familyId, typeId,  confIndexes);
		JsonObject ret = new JsonObject();
		
		if (cellTargetCur.moveToNext()){
			ret.add("id", new JsonPrimitive(cellTargetCur.getLong(cellTargetCur.getColumnIndex("QuotaStructureCellID"))));
			ret.add("tbl_idx", new JsonPrimitive(cellTargetCur.getLong(cellTargetCur.getColumnIndex("GroupIndex"))));
			ret.add("target", new JsonPrimitive(cellTargetCur.getLong(cellTargetCur.getColumnIndex("Target"))));
			long progress = cellTargetCur.getLong(cellTargetCur.getColumnIndex("Count"));
			progress += cellTargetCur.getLong(cellTargetCur.getColumnIndex("CountMobile"));
			ret.add("progress", new JsonPrimitive(progress));
			JsonArray def = new JsonArray(); 
			ret.add("def", def);
			do {
				JsonObject element  = new JsonObject();
				element.add("q_name", new JsonPrimitive(cellTargetCur.getString(cellTargetCur.getColumnIndex("QuestionObjectName"))));
				element.add("a_name", new JsonPrimitive(cellTargetCur.getString(cellTargetCur.getColumnIndex("AnswerObjectName"))));
				def.add(element);
			} while (cellTargetCur.moveToNext());
		}
		cellTargetCur.close();
		return ret.toString();
	}
	
	
	/**
	 * Fills only the structure. The returned TypeID is discarded and no higher-level flag is
	 * requested, so typeId, targets and progress stay unset.
	 */
	public String getQuotaReport(String clientDatabase, long projectId, Long prototypeSurveyID) {
		QuotaReportResult reportResult = new QuotaReportResult();	
		QuotaDatabase quotaDb = QuotaSourceRegistry.getInstance().getQuotaSource(clientDatabase);
		loadStructure(projectId, prototypeSurveyID, quotaDb, reportResult, null, null);
		return new Gson().toJson(reportResult);
	}
	
	
	/**
	 * Picks a survey from the client's inbox that matches the project, the location and, when one
	 * is given, the family. The first matching template wins. Otherwise the last matching
	 * non-template is used. Returns null when nothing matches.
	 */
	public String getSurveyQuotaReport(String clientDatabase, long projectId, String locid, Long prototypeSurveyID) {
		ArrayList<Survey> surveys = InboxManager.getInstance().getInbox(clientDatabase).getSurveys();
		QuotaDatabase quotaDb = QuotaSourceRegistry.getInstance().getQuotaSource(clientDatabase);
		Survey sv = null, res = null;
		for (Survey tempSv : surveys){
			// Values are compared as strings: projectId 42 is matched against the text "42". The
			// locid argument is compared with the URL-encoded survey locid, so callers pass the
			// encoded form, and a null locid becomes the text "null".
			if (((""+projectId).equals (tempSv.getClientID()))
					&& ((""+locid).equals (StringUtils.urlEncode(tempSv.getLocid()))) 
					&& (prototypeSurveyID == null || (""+prototypeSurveyID).equals(tempSv.getFamilyID())) ){
				if (tempSv.isTemplate()) {
					sv = tempSv;
					break;
				}
				else {
					res = tempSv; 
				}
			}
		}
		if (sv == null) sv = res;
		if (sv == null) return null;
		QuotaReportResult reportResult = new QuotaReportResult();	
		reportResult.project = sv.getClientNameUnescaped();
		// sp_id is the raw locid with HTML entities unescaped, unlike the encoded form used for
		// matching above.
		reportResult.sp_id = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(sv.getLocid());
		reportResult.sp_name = sv.getLocationName();
		// Structure and cell targets are loaded only for a specific family. Family progress
		// further down is loaded in both cases.
		if (prototypeSurveyID != null){ // first we load the structure
			IntegerHolder ihl = new IntegerHolder(); 
			reportResult.typeId = loadStructure(projectId, prototypeSurveyID, quotaDb, reportResult, sv.getProtoId(), ihl);
			// Set to true only when IsHigherLevel is 1, and to null when the structure had no
			// rows. Boolean.TRUE.equals then treats that null as false for the progress query.
			reportResult.ihl =  ihl.value != null ? (ihl.value == 1) : null;
			reportResult.targets = new ArrayList<QuotaReportTargets>();
			Cursor tcur = quotaDb.queryQuotaProgress(projectId, prototypeSurveyID, sv.getMystLocationID(), Boolean.TRUE.equals(reportResult.ihl));
			int colCMobi = tcur.getColumnIndex("CountInMobi");
			
			while (tcur.moveToNext()){
				QuotaReportTargets quotaTarget = new QuotaReportTargets();
				quotaTarget.cell_id = tcur.getLong(tcur.getColumnIndex("QuotaStructureCellID"));
				// A null CountInMobi counts as 0. The mobile count is also folded into completed,
				// so CountCompleted 10 with 2 mobile gives completed 12 and completedMobi 2.
				long cmobi = tcur.isNull(colCMobi)? 0: tcur.getLong(colCMobi);
				quotaTarget.completedMobi = cmobi; 
				quotaTarget.completed = tcur.getLong(tcur.getColumnIndex("CountCompleted")) + cmobi;
				quotaTarget.t_min = tcur.getLong(tcur.getColumnIndex("TargetMin"));
				quotaTarget.t_max = tcur.getLong(tcur.getColumnIndex("TargetMax"));
				reportResult.targets.add(quotaTarget);
			}
			tcur.close();
		}
		// One progress entry per family row. The same mobile count is added to comp_by_you,
		// comp_by_you_proj, comp_sp and hlCompletes. hlTarget and hlCompletes stay null when their
		// columns are null, and Gson's default settings then omit them from the JSON.
		reportResult.progress = new ArrayList<QuotaReportProgress>();
		Cursor cur  = quotaDb.queryFamilyTargets(projectId, prototypeSurveyID, sv.getMystLocationID());
		int colcountInMobi = cur.getColumnIndex("countInMobi");
		int colhlTarget = cur.getColumnIndex("hlTarget");
		int colhlCompletes = cur.getColumnIndex("hlCompletes");
		while (cur.moveToNext()){
			QuotaReportProgress progress = new QuotaReportProgress();
			long cmobi = cur.isNull(colcountInMobi)? 0: cur.getLong(colcountInMobi);
			progress.family = cur.getString(cur.getColumnIndex("ProtoSurveyFamilyName"));
			progress.target = cur.getLong(cur.getColumnIndex("Target"));
			progress.comp_by_you = cur.getLong(cur.getColumnIndex("CountCompletedMe")) + cmobi;
			progress.comp_by_you_proj= cur.getLong(cur.getColumnIndex("CountCompletesByMeProject")) + cmobi;
			progress.comp_sp = cur.getLong(cur.getColumnIndex("CountCompletedOveral")) + cmobi;
			progress.completedMobi = cmobi;
			progress.completedMobiSuspened = cur.getLong(cur.getColumnIndex("countInMobiSuspended"));
			progress.hlTarget = cur.isNull(colhlTarget) ? null : cur.getLong(colhlTarget);
			progress.hlCompletes = cur.isNull(colhlCompletes) ? null : (cur.getLong(colhlCompletes) + cmobi);
			reportResult.progress.add(progress);
		}
		cur.close();
		return new Gson().toJson(reportResult);
	}
	
	/**
	 * Produces one {tbl_idx, q_count} object per group row for the type and project.
	 */
	public String getQuotaGroupCounts(String clientDatabase, String typeId,long projectId){
		QuotaDatabase quotaDatabase = QuotaSourceRegistry.getInstance().getQuotaSource(clientDatabase);
		Cursor cur  = quotaDatabase.queryGroupQuestionCounts(typeId, projectId);
		JsonArray allGroups = new JsonArray();
		while (cur.moveToNext()){
			JsonObject group = new JsonObject();
			group.add("tbl_idx", new JsonPrimitive(cur.getLong(cur.getColumnIndex("GroupIndex"))));
			group.add("q_count", new JsonPrimitive(cur.getLong(cur.getColumnIndex("q_count"))));
			allGroups.add(group);
		}
		cur.close();
		return allGroups.toString();
	}
	
	/**
	 * typeId must be numeric, because Long.parseLong throws NumberFormatException otherwise.
	 * Tables are grouped by consecutive GroupIndex as in getQuotaTablesReport. q_cells is a flat
	 * list of strings where a cell adds its Name and also its NameMax when that is not null, so a
	 * cell takes one or two entries.
	 */
	public String getQuotaStructureTables(String clientDatabase, String typeId, Long filterTypeID) {
		QuotaDatabase quotaDatabase = QuotaSourceRegistry.getInstance().getQuotaSource(clientDatabase);
		Cursor cur  = quotaDatabase.queryCellsByClientAndFamily( Long.parseLong(typeId), filterTypeID);
		JsonObject ret = new JsonObject();
		if (cur.moveToNext()) {
			ret.add("q_type",new JsonPrimitive(cur.getString(cur.getColumnIndex("TypeID"))));
			JsonArray tables = new JsonArray();
			ret.add("tables", tables);
			JsonArray qCells = null;
			Long lastGroup = null;
			JsonObject table = null;
			do{
				long groupIdx = cur.getLong(cur.getColumnIndex("GroupIndex"));
				if (table == null || lastGroup != groupIdx){
					table = new JsonObject();
					tables.add(table);
					lastGroup = groupIdx;
					table.add("tbl_idx",new JsonPrimitive(groupIdx));
					qCells = new JsonArray();
					table.add("q_cells", qCells);
				}
				qCells.add(cur.getString(cur.getColumnIndex("Name")));
				if (!cur.isNull(cur.getColumnIndex("NameMax"))) {
					qCells.add(cur.getString(cur.getColumnIndex("NameMax")));
				}
			} while (cur.moveToNext());
		}
		cur.close();
		return ret.toString();
	}
	

	/**
	 * Uses the same flattening as getQuotaStructureTables, restricted to one group: each row adds
	 * Name, plus NameMax when present.
	 */
	public String getQuotaNames(String clientDatabase, String typeId, Long filterTypeID, long group_idx){
		QuotaDatabase quotaDatabase = QuotaSourceRegistry.getInstance().getQuotaSource(clientDatabase);
		Cursor cur  = quotaDatabase.queryStructuresByGroup(Long.parseLong(typeId), filterTypeID, group_idx);
		JsonArray names = new JsonArray();
		while (cur.moveToNext()){
			names.add(cur.getString(cur.getColumnIndex("Name")));
			if (!cur.isNull(cur.getColumnIndex("NameMax"))) {
				names.add(cur.getString(cur.getColumnIndex("NameMax")));
			}
		}
		cur.close();
		return names.toString();
	}

	/**
	 * Passes its arguments straight to insertLocalCompletion, with no parsing or checks of its
	 * own.
	 */
	public void saveQuotaTarget(String clientDatabase, String locid, String confIndexes, String confQuestionIDs, String confAnswerIDs,
			boolean mobile) {
		QuotaDatabase quotaDatabase = QuotaSourceRegistry.getInstance().getQuotaSource(clientDatabase);
		quotaDatabase.insertLocalCompletion(locid, confIndexes, confQuestionIDs, confAnswerIDs, mobile);
	}
	
	/**
	 * quotaCellIds is a JSON array of longs; "[3,8]" inserts two rows. All unsynced matches for
	 * the location are deleted before the inserts, inside one transaction, so the new list
	 * replaces the old one. On any exception the transaction is ended through endTransactionIfOpen
	 * and the exception is rethrown.
	 */
	public void saveQuotaTargets(String clientDatabase, String locid, String prototypeSurveyId, String qcellId, String qcellDefinitionId, boolean mobile, String quotaCellIds) {
		Type listType = new TypeToken<ArrayList<Long>>(){}.getType();
		ArrayList<Long> questionIds = new Gson().fromJson(quotaCellIds, listType);
		QuotaDatabase quotaDatabase = QuotaSourceRegistry.getInstance().getQuotaSource(clientDatabase);
		quotaDatabase.beginTransaction();
		try {
			quotaDatabase.deleteMatchesNotSynced(locid);
			for (Long questionID : questionIds){
				quotaDatabase.insertMatchNotSynced(locid, qcellDefinitionId, questionID, qcellId, mobile);
			}
			quotaDatabase.commitTransaction();
		}
		catch (Exception e){
			quotaDatabase.endTransactionIfOpen();
			throw e;
		}
	}

	/**
	 * Returns "2" when the first row has IsHigherLevel 1, "1" for any other value, and "" when
	 * there is no row.
	 */
	public String getStructureType(String clientDatabase, long familyID) {
		QuotaDatabase quotaDatabase = QuotaSourceRegistry.getInstance().getQuotaSource(clientDatabase);
		Cursor cur = quotaDatabase.queryHigherLevelFlags(familyID);
		String ret = "";
		if (cur.moveToNext()){
			ret =  (cur.getInt(cur.getColumnIndex("IsHigherLevel")) == 1) ? "2" : "1";
		}
		cur.close();
		return ret;
	}

	/**
	 * Reads only the first row and returns null when there is none. The key here is "Progress",
	 * while getCellProgress writes "progress", so callers must read different keys.
	 */
	public String getTargetProgress(String clientDatabase, long clientId, long prototypeSurveyID, long typeId,boolean incMobiclick ) {
		QuotaDatabase quotaDatabase = QuotaSourceRegistry.getInstance().getQuotaSource(clientDatabase);
		Cursor cur  = quotaDatabase.queryTargetProgress(clientId, prototypeSurveyID, typeId, incMobiclick);
		if (cur.moveToNext()){
			JsonObject jo = new JsonObject();
			jo.add("target", new JsonPrimitive(cur.getLong(cur.getColumnIndex("Target"))));
			jo.add("Progress", new JsonPrimitive(cur.getLong(cur.getColumnIndex("Progress"))));
			cur.close();
			return jo.toString();
		}
		cur.close();
		return null;
	}
	
	/**
	 * Same shape as getTargetProgress, but built from the group-level query and using the
	 * lowercase "progress" key.
	 */
	public String getCellProgress(String clientDatabase, long clientId, long prototypeSurveyID, long typeId,boolean incMobiclick ) {
		QuotaDatabase quotaDatabase = QuotaSourceRegistry.getInstance().getQuotaSource(clientDatabase);
		Cursor cur  = quotaDatabase.queryGroupTargetProgress(clientId, prototypeSurveyID, typeId, incMobiclick);
		if (cur.moveToNext()){
			JsonObject jo = new JsonObject();
			jo.add("target", new JsonPrimitive(cur.getLong(cur.getColumnIndex("Target"))));
			jo.add("progress", new JsonPrimitive(cur.getLong(cur.getColumnIndex("Progress"))));
			cur.close();
			return jo.toString();
		}
		cur.close();
		return null;
	}
}
