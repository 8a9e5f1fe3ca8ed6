/*
 * Exposes the quota report service through content-provider queries. The URI path chooses an
 * operation, the selection string carries the profile id, and selectionArgs carry that operation's
 * positional string arguments. Helper methods parse those arguments before calling
 * QuotaReportService. Each answer comes back as a SingleValueCursor around one string, and the two
 * save operations also go through query and carry a null value. Insert, update, delete and getType
 * do nothing.
 */
package com.cylara.mobiaudit.quotas;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

public class QuotasContentProvider extends ContentProvider {

    /**
     * Every provider call shares this single service instance.
     */
    private final QuotaReportService     dataSource        = new QuotaReportService();
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    
    static {
        uriMatcher.addURI("uk.co.mysteryshoppers.android.quotasCP", "getVersion", 1);
        uriMatcher.addURI("uk.co.mysteryshoppers.android.quotasCP", "getReportData", 2);
        uriMatcher.addURI("uk.co.mysteryshoppers.android.quotasCP", "addToComplitionTargetsLocal", 3);
        uriMatcher.addURI("uk.co.mysteryshoppers.android.quotasCP", "getStructureForSave", 4);
        uriMatcher.addURI("uk.co.mysteryshoppers.android.quotasCP", "addToQuotaMatchesNotSynced", 5);
        uriMatcher.addURI("uk.co.mysteryshoppers.android.quotasCP", "getQuotaTables", 6);
        uriMatcher.addURI("uk.co.mysteryshoppers.android.quotasCP", "getQuotaTable", 7);
        uriMatcher.addURI("uk.co.mysteryshoppers.android.quotasCP", "getFamilies", 8);
        uriMatcher.addURI("uk.co.mysteryshoppers.android.quotasCP", "getQuotaCell", 9);
        uriMatcher.addURI("uk.co.mysteryshoppers.android.quotasCP", "getQuotaCellStatus", 10);
        uriMatcher.addURI("uk.co.mysteryshoppers.android.quotasCP", "getQuotaStatus", 11);
        uriMatcher.addURI("uk.co.mysteryshoppers.android.quotasCP", "getSamplePointStatus", 12);
        uriMatcher.addURI("uk.co.mysteryshoppers.android.quotasCP", "getQuotaCompleteDefinitionAndProgress", 13);
        uriMatcher.addURI("uk.co.mysteryshoppers.android.quotasCP", "getQuotaLevel", 14);
        uriMatcher.addURI("uk.co.mysteryshoppers.android.quotasCP", "getUpperLevelStatus", 15);
    } 

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	/**
	 * Returning true reports a successful load. The service field is already built by its
	 * initializer.
	 */
	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The result stays null for the two save operations and for unknown paths, but a cursor is
		// still returned.
		String result = null;
		
		switch (uriMatcher.match(uri)) {
			case 1:
				// Only the profile id in selection is used here; selectionArgs is ignored.
				result = dataSource.getLastSyncedTime(selection); //profileId
				break;
	        case 2:
	            result = querySurveyQuotaReport(selection,selectionArgs);
	            break;
	        case 3:
	            addToComplitionTargetsLocal(selection,selectionArgs);
	            break;
	        case 4:
	        	result = getStructureForSave(selection,selectionArgs);
	            break;
	        case 5:
	        	addToQuotaMatchesNotSynced(selection,selectionArgs);
	            break;
	        case 6:
	        	result = queryQuotaTables(selection,selectionArgs);
	        	break;
	        case 7:
	        	result = queryQuotaTable(selection,selectionArgs);
	        	break;
	        case 8:
	        	result = queryFamilies(selection,selectionArgs);
	        	break;
	        case 9:
	        	result = queryQuotaCell(selection,selectionArgs);
	        	break;
	        case 10:
	        	result = queryQuotaCellStatus(selection,selectionArgs);
	        	break;
	        case 11:
	        	result = queryQuotaStatus(selection,selectionArgs);
	        	break;
	        case 12:
	        	result = querySamplePointStatus(selection,selectionArgs);
	        	break;
	        case 13:
	        	result = queryCompleteDefinition(selection,selectionArgs);
	        	break;
	        case 14:
	        	result = queryQuotaLevel(selection,selectionArgs);
	        	break;
	        case 15:
	        	result = queryUpperLevelStatus(selection,selectionArgs);
	        	break;
		}
		
		
		return new SingleValueCursor(result);
	}

	/**
	 * The arguments are login id, client id and family id. The strings "null" and "undefined" come
	 * from JavaScript values turned into text, and both become a null family id. For example,
	 * {"42","C1","undefined"} gives login 42 and family null. Any other non-numeric id throws
	 * NumberFormatException out of query.
	 */
	private String querySurveyQuotaReport(String profileId, String[] args) {
        Long                 familyID   = (("null".equals(args[2]) || "undefined".equals(args[2])) ? null : Long.parseLong(args[2]));
        long                 logInId    = Long.parseLong(args[0]);
        String               clientID   = args[1];
        return dataSource.getSurveyQuotaReport(profileId, logInId, clientID, familyID);
	}
	
	/**
	 * This expects five arguments. completedOnly is true only for the exact string "true", so
	 * "True" or "1" count as false.
	 */
	private void addToComplitionTargetsLocal(String profileId, String[] args) {
        String  serverId      = args[0];
        String  clientID      = args[1];
        String  familyID      = args[2];
        String  mystLocId     = args[3];
        boolean completedOnly = "true".equals(args[4]);
        dataSource.saveQuotaTarget(profileId, serverId, clientID, familyID, mystLocId, completedOnly);
		
	}
	
	/**
	 * args[0] is the login id and args[1] is the family id, which may be null as in the report
	 * query.
	 */
	private String getStructureForSave(String profileId, String[] args) {
        Long familyId = ("null".equals(args[1]) || "undefined".equals(args[1])) ? null : Long.parseLong(args[1]);
        long  logInId  = Long.parseLong(args[0]);

        return dataSource.getQuotaReport(profileId, logInId, familyId);
	}
	
	/**
	 * This takes the same first five arguments as addToComplitionTargetsLocal, plus a sixth data
	 * string that is passed through unparsed.
	 */
	private void addToQuotaMatchesNotSynced(String profileId, String[] args) {
        String serverId      = args[0];
        String clientID      = args[1];
        String familyId      = args[2];
        String mystLocId     = args[3];
        boolean completedOnly = "true".equals(args[4]);
        String compliteData  = args[5];
        dataSource.saveQuotaTargets(profileId, serverId, clientID, familyId, mystLocId, completedOnly, compliteData);
	}

	/**
	 * args[0] is the client id, kept as a string, and args[1] is the family id, which may be null.
	 */
	private String queryQuotaTables(String profId, String[] args) {
        String  clientID      = args[0];
        Long  familyID      = ("null".equals(args[1]) || "undefined".equals(args[1])) ? null : Long.parseLong(args[1]);
        return dataSource.getQuotaStructureTables(profId, clientID, familyID);
	}
	
	/**
	 * This uses the same client and family arguments as queryQuotaTables, plus a numeric table id
	 * in args[2].
	 */
	private String queryQuotaTable(String profId, String[] args) {
        String  clientID      = args[0];
        Long  familyID      = ("null".equals(args[1]) || "undefined".equals(args[1])) ? null : Long.parseLong(args[1]);
        long tableId         = Long.parseLong(args[2]);
        return dataSource.getQuotaNames(profId,clientID, familyID, tableId);
	}
	
	/**
	 * The single argument is parsed as a survey id.
	 */
	private String queryFamilies(String profId, String[] args) {
        long  surveyID      = Long.parseLong(args[0]);
        return dataSource.getProtoSurveyFamilies(profId, surveyID);
	}
	
	/**
	 * Client and location ids must be numeric. The family id also becomes null for "current". A
	 * fifth argument, if one is sent, is not read here.
	 */
	private String queryQuotaCell(String profId, String[] args) {
        long  clientID      = Long.parseLong(args[0]);
        long  locationID    = Long.parseLong(args[1]);
        String  quotaId     = args[2]; //coreid
        String  familyId    = args[3];
        if ("undefined".equals(familyId) || "null".equals(familyId) || "current".equals(familyId)) familyId = null;
        return dataSource.getQuotaCellDetails(profId, clientID, locationID, quotaId, familyId);
	}
	
	
	/**
	 * Here the family id must be numeric, so "null" throws NumberFormatException instead of
	 * becoming null.
	 */
	private String queryQuotaCellStatus(String profId, String[] args) {
        String quotaId     = args[0]; //coreid
        long  familyId    = Long.parseLong(args[1]);
        return dataSource.getQuotaGroupCounts(profId, quotaId, familyId);
	}
	
	/**
	 * args[3], the parent quota id, and args[4], the quota type, may each be "null" or
	 * "undefined", which means no value.
	 */
	private String queryQuotaStatus(String profId, String[] args) {
        long  clientID      = Long.parseLong(args[0]);
        long  locationID    = Long.parseLong(args[1]);
        long familyId    = Long.parseLong(args[2]);
        Long  parentQuotaId     = ("null".equals(args[3]) || "undefined".equals(args[3])) ? null : Long.parseLong(args[3]);
        String  quotaType     = ("null".equals(args[4]) || "undefined".equals(args[4])) ? null : args[4]; 
        return dataSource.getQuotaCellsJson(profId, clientID, locationID, familyId, parentQuotaId, quotaType);
	}
	
	/**
	 * This takes the same four-argument shape as querySamplePointStatus and queryUpperLevelStatus:
	 * numeric client, location and family ids, then a completedOnly flag. Only the service method
	 * called differs.
	 */
	private String queryCompleteDefinition(String profId, String[] args) {
        long  clientID      = Long.parseLong(args[0]);
        long  locationID    = Long.parseLong(args[1]);
        long familyId    = Long.parseLong(args[2]);
        boolean completedOnly = "true".equals(args[3]);
        return dataSource.getQuotaTablesReport(profId, clientID, locationID, familyId, completedOnly);
	}	
	
	private String querySamplePointStatus(String profId, String[] args) {
        long  clientID      = Long.parseLong(args[0]);
        long  locationID    = Long.parseLong(args[1]);
        long familyId    = Long.parseLong(args[2]);
        boolean completedOnly = "true".equals(args[3]);
        return dataSource.getTargetProgress(profId, clientID, locationID, familyId, completedOnly);
	}
	
	private String queryUpperLevelStatus(String profId, String[] args) {
        long  clientID      = Long.parseLong(args[0]);
        long  locationID    = Long.parseLong(args[1]);
        long familyId    = Long.parseLong(args[2]);
        boolean completedOnly = "true".equals(args[3]);
        return dataSource.getCellProgress(profId, clientID, locationID, familyId, completedOnly);
	}
	
	/**
	 * Only the client id is read.
	 */
	private String queryQuotaLevel(String profId, String[] args) {
        long  clientID      = Long.parseLong(args[0]);
        return dataSource.getStructureType(profId, clientID);
	}
	
	

	/**
	 * Like delete and insert, this changes nothing; writes go through query codes 3 and 5.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

}
