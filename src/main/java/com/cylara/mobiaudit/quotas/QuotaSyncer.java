/*
 * Imports a server quota response: Gson parses the JSON into a QuotasResponse, and each section is
 * then written to QuotaDatabase in a fixed order inside one transaction. Most sections replace
 * their table only when present, clearing it and refilling it from the list, so an absent section
 * keeps the rows already stored. Local completions and all matches are cleared on every import,
 * whatever the response holds. On failure the transaction is ended and the exception is rethrown
 * to the caller.
 */
package com.cylara.mobiaudit.quotas;

import com.google.gson.Gson;

import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.quotas.remoteQuotas.CellDefinition;
import com.cylara.mobiaudit.quotas.remoteQuotas.CellStructure;
import com.cylara.mobiaudit.quotas.remoteQuotas.CompTargetsDef;
import com.cylara.mobiaudit.quotas.remoteQuotas.CompletionTarget;
import com.cylara.mobiaudit.quotas.remoteQuotas.LocationGroup;
import com.cylara.mobiaudit.quotas.remoteQuotas.LocationGroupTarget;
import com.cylara.mobiaudit.quotas.remoteQuotas.ObjectsFullText;
import com.cylara.mobiaudit.quotas.remoteQuotas.QuotaDefinition;
import com.cylara.mobiaudit.quotas.remoteQuotas.QuotaFamilie;
import com.cylara.mobiaudit.quotas.remoteQuotas.QuotaSuspendedInstance;
import com.cylara.mobiaudit.quotas.remoteQuotas.QuotaTarget;
import com.cylara.mobiaudit.quotas.remoteQuotas.QuotaTargetDefnition;
import com.cylara.mobiaudit.quotas.remoteQuotas.QuotasResponse;

import java.util.HashSet;
import java.util.List;

public class QuotaSyncer {
	
	
	private final QuotaDatabase dao;

	public QuotaSyncer(Profile profile, QuotaDatabase dao){
		this.dao = dao;
	}
	
	/**
	 * Removes the structure, its cells and its cell definitions for one structure id. It is used
	 * both for stale structures and before a definition is re-inserted.
	 */
	private void purgeDefinition(long id) {
		dao.deleteQuotaStructures(id);
		dao.deleteCells(id);
		dao.deleteCellDefinitions(id);
		
	}
	
	private void saveCompletionTargets(QuotasResponse quotasResponse){
		if (quotasResponse.completionTargets != null){
			dao.deleteCompletionTargets();
			for (CompletionTarget cretCompTarg : quotasResponse.completionTargets){
				dao.insertCompletionTarget(cretCompTarg);
			}
		}
	}
	
	
	/**
	 * Local completions are deleted even when suspendedTargets is absent, unlike the
	 * replace-if-present sections.
	 */
	private void saveSuspendedTargets(QuotasResponse quotasResponse){
		dao.deleteLocalCompletions();
		if (quotasResponse.suspendedTargets != null) {
			for (QuotaSuspendedInstance completedQuotaTarget : quotasResponse.suspendedTargets){
				dao.insertLocalInstance(completedQuotaTarget);
			}
		}
	}
	
	/**
	 * Only stores entryName through updateVersion; getLastSyncedTime reads this value back through
	 * readVersion.
	 */
	private void deleteEntry(String entryName){
		dao.updateVersion(entryName);
	}
	

	
	private void saveCompTargetsDefs(QuotasResponse quotasResponse){
		if (quotasResponse.compTargetsDefs != null) {
			dao.deleteTargetsStructure();
			for (CompTargetsDef compTargetsDef : quotasResponse.compTargetsDefs){
				dao.insertTargetsStructure(compTargetsDef);
			}
		}
	}
	
	/**
	 * Purges every local structure id missing from allStructures. With local ids {1,2,3} and
	 * remote [1,3], only 2 is purged. It does nothing when allStructures is absent.
	 */
	private void purgeStaleStructures(QuotasResponse quotasResponse){
		if (quotasResponse.quotaStructures!= null && quotasResponse.quotaStructures.allStructures != null){
			List<Long> qs = dao.listStructureIds();
			HashSet<Long> remoteQuotas = new HashSet<Long>(quotasResponse.quotaStructures.allStructures);
			for (long longValue : qs) {
				if (!remoteQuotas.contains(longValue)){
					purgeDefinition (longValue);
				}
			}
		}
	}
	

	private void saveLocationGroupTargets(QuotasResponse quotasResponse){
	
		if (quotasResponse.locationGroupsTargets != null) {
			dao.deleteGroupTargets();
			for (LocationGroupTarget locationGroupTarget : quotasResponse.locationGroupsTargets){
				dao.insertGroupTarget(locationGroupTarget);
			}
		}
	}
	

	/**
	 * locationCSV is split on commas and each part is parsed as a long, so "4,9" inserts (idx,4)
	 * and (idx,9). A blank or non-numeric part throws NumberFormatException, which aborts the
	 * whole import.
	 */
	private void saveLocationGroups(QuotasResponse quotasResponse) {
		if (quotasResponse.locationGroups != null) {
			dao.deleteLocationGroups();
			for (LocationGroup locationGroup : quotasResponse.locationGroups){
				String[] sps = locationGroup.locationCSV.split(",");
				for (String sp : sps){
					long spidx = Long.parseLong(sp);
					dao.insertLocationGroup(locationGroup.idx, spidx);
				}
			}
		}
		
	}

	private void saveQuotaFamilies(QuotasResponse quotasResponse) {
		if (quotasResponse.quotaFamilies != null) {
			dao.deleteFamilies();
			for (QuotaFamilie quotaFamilie : quotasResponse.quotaFamilies){
				dao.insertFamily(quotaFamilie);
			}
		}
	}

	private void saveQuotaTargetsList(QuotasResponse quotasResponse) {
		if (quotasResponse.quotaTargets != null) {
			dao.deleteQuotaProgress();
			for (QuotaTarget quotaTarget : quotasResponse.quotaTargets){
				dao.insertQuotaProgress(quotaTarget);
			}
		}
	}
	
	private void saveObjectsFullText(QuotasResponse quotasResponse) {
		if (quotasResponse.objectsFullText != null) {
			dao.deleteDefinitionTexts();
			for (ObjectsFullText objectsFullText : quotasResponse.objectsFullText){
				dao.insertDefinitionText(objectsFullText);
			}
		}
	}

	/**
	 * Records the version first, then purges stale structures. Each incoming definition is purged
	 * before it is inserted, so a definition that is sent again replaces its rows instead of
	 * duplicating them.
	 */
	private void saveQuotaStructures(QuotasResponse quotasResponse) {
		if (quotasResponse.quotaStructures != null) {
			deleteEntry(quotasResponse.quotaStructures.lastSynced);
			purgeStaleStructures(quotasResponse);
			
			List<QuotaDefinition> qds = quotasResponse.quotaStructures.quotaDefinitions;
			if (qds != null){
				for (QuotaDefinition quotaDefinition : qds){
					purgeDefinition(quotaDefinition.id);
					dao.insertQuotaStructure(quotaDefinition);
					List<CellStructure> cellStructures = quotaDefinition.cellStructures;
					if (cellStructures != null){
						for (CellStructure cellStructure : cellStructures){
							dao.insertCellStructure(quotaDefinition.id, cellStructure);
							List<CellDefinition> cells = cellStructure.cellDefinitions;
							if (cells != null){
								for (CellDefinition cellDefinition :  cells){
									dao.insertCellDefinition (quotaDefinition.id, cellStructure.cellId, cellDefinition);
								}
							}
						}
					}
				}
			}
		}
	}

	private void saveQuotaTargetDefinitions(QuotasResponse quotasResponse) {
		if (quotasResponse.quotaTargetsDef != null) {
			dao.deleteQuotaTargets();
			for (QuotaTargetDefnition quotaTargetDefnition : quotasResponse.quotaTargetsDef) {
				dao.insertQuotaTarget(quotaTargetDefnition);
			}
		}
		
	}
	
	/**
	 * All section writes, plus the final deleteAllMatches, share one transaction. An error from
	 * endTransactionIfOpen is swallowed so that the original exception is the one rethrown.
	 */
	public void importResponse(String jsonContent){
		QuotasResponse quotasResponse = new Gson().fromJson(jsonContent, QuotasResponse.class);
		dao.beginTransaction();
		try {
			saveQuotaFamilies(quotasResponse);
			saveCompTargetsDefs(quotasResponse);
			saveQuotaStructures(quotasResponse);
			saveQuotaTargetDefinitions(quotasResponse);
			saveCompletionTargets(quotasResponse);
			saveQuotaTargetsList(quotasResponse);
			saveObjectsFullText(quotasResponse);
			saveSuspendedTargets(quotasResponse);
			saveLocationGroups(quotasResponse);
			saveLocationGroupTargets(quotasResponse);
			dao.deleteAllMatches();
			dao.commitTransaction();
		}
		catch (Exception e) {
			try {
				dao.endTransactionIfOpen();
			}
			catch (Exception ignored){ }
			throw e;
		}
	}


	
}
