/*
 * Describes one resource, mostly read from JSON through the annotated keys, plus fields without
 * annotations such as columns, dataSetName, clientID, filename and hasFiltering. update refreshes
 * the annotated metadata from another instance but leaves guid, downloadPath and the unannotated
 * fields as they are. migrate passes the call on to each RawDataSetColumn. getColumns hands out a
 * new list, so adding or removing entries in it leaves the stored list unchanged, though the
 * column objects are shared.
 */
package com.cylara.mobiaudit.dao;

import com.google.gson.annotations.SerializedName;

import com.cylara.mobiaudit.sql.RawDataSetColumn;

import java.util.ArrayList;

/**
 * POJO for resources.
 * 
 *
 */
public class Resource {

	@SerializedName("ContentType")
	private String contentType;
	
	@SerializedName("Extension")
	private String extension;
	
	@SerializedName("LastModDate")
	private String lastModified;
	
	@SerializedName("Name")
	private String originalFilename;
	
	/**
	 * Primitive long, so a JSON object without SizeinBytes leaves it at 0.
	 */
	@SerializedName("SizeinBytes")
	private long size;
	
	@SerializedName("aliases")
	private ArrayList<String> aliases;

	@SerializedName("NodeTypeGUID")
	private String nodeTypeGUID;
	
	@SerializedName("GUID")
	private String guid;

	@SerializedName("downloadPath")
	private String downloadPath;
	
	/**
	 * Has no annotation, so Gson maps it by its field name; it is null until setColumns or the
	 * JSON supplies it.
	 */
	private ArrayList<RawDataSetColumn> columns;
	
	/**
	 * name of raw data set.
	 */
	private String dataSetName;
	
	private String clientID;
	
	/**
	 * Local file name of the resource.
	 */
	private String filename;
	
	/**
	 * DateTime of the last modification of the data set data.
	 */
	@SerializedName("LastDateTimeRawDataSetDataIsModified")
	private String lastDateTimeRawDataSetDataIsModified;
	
	@SerializedName("LastDateTimeRawDataSetSecurityIsModified")
	private String lastDateTimeRawDataSetSecurityIsModified;
	
	@SerializedName("LastDateTimeSchemaIsModified")
	private String lastDateTimeSchemaIsModified;
	
	private boolean hasFiltering;
	
	/**
	 * alias for media.
	 * @return
	 */
	public ArrayList<String> getAliases() {
		return aliases;
	}
	
	public String getClientID() {
		return clientID;
	}
	
	/**
	 * Copy of the data set column information.
	 * @return
	 */
	public ArrayList<RawDataSetColumn> getColumns() {
		// columns must be non-null here, because the ArrayList copy constructor rejects null; the
		// copy is shallow.
		return new ArrayList<RawDataSetColumn>(columns);
	}


	public String getContentType() {
		return contentType;
	}

	public String getDataSetName() {
		return dataSetName;
	}

	/**
	 * 
	 * @return path to download the resource
	 */
	public String getDownloadPath() {
		return downloadPath;
	}

	public String getExtension() {
		return extension;
	}

	/**
	 * local storage filename for media. This is not a file name for original media. see #getOriginalFilename()
	 */
	public String getFilename() {
		return filename;
	}

	/**
	 * 
	 * @return Globally Unique Identifier
	 */
	public String getGuid() {
		return guid;
	}

	public String getLastDateTimeRawDataSetDataIsModified() {
		return lastDateTimeRawDataSetDataIsModified;
	}

	public String getLastDateTimeRawDataSetSecurityIsModified() {
		return lastDateTimeRawDataSetSecurityIsModified;
	}

	public String getLastDateTimeSchemaIsModified() {
		return lastDateTimeSchemaIsModified;
	}

	/**
	 * time at which resource was modified.
	 * @return
	 */
	public String getLastModified() {
		return lastModified;
	}

	public String getNodeTypeGUID() {
		return nodeTypeGUID;
	}

	public String getOriginalFilename() {
		return originalFilename;
	}

	public long getSize() {
		return size;
	}

	public boolean isHasFiltering() {
		return hasFiltering;
	}

	/**
	 * triggers migration of the columns, if there are any
	 */
	public void migrate() {		
		// With no column list nothing happens, and an empty list likewise does no work.
		if (columns==null) {
			return;
		}
		
		for (RawDataSetColumn rawDataSetColumn : columns) {
			rawDataSetColumn.migrate();
		}
		
	}
	
	public void setAliases(ArrayList<String> aliases) {
		this.aliases = aliases;
	}	
	
	public void setClientID(String clientID) {
		this.clientID = clientID;
	}
	public void setColumns(ArrayList<RawDataSetColumn> columns) {
		this.columns = columns;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void setDataSetName(String dataSetName) {
		this.dataSetName = dataSetName;
	}

	public void setDownloadPath(String downloadPath) {
		this.downloadPath = downloadPath;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public void setGuid(String guidCorrectFormat) {
		this.guid = guidCorrectFormat;
	}


	public void setHasFiltering(boolean hasFiltering) {
		this.hasFiltering = hasFiltering;
	}

	public void setLastDateTimeRawDataSetDataIsModified(
			String lastDateTimeRawDataSetDataIsModified) {
		this.lastDateTimeRawDataSetDataIsModified = lastDateTimeRawDataSetDataIsModified;
	}

	public void setLastDateTimeRawDataSetSecurityIsModified(
			String lastDateTimeRawDataSetSecurityIsModified) {
		this.lastDateTimeRawDataSetSecurityIsModified = lastDateTimeRawDataSetSecurityIsModified;
	}

	public void setLastDateTimeSchemaIsModified(String lastDateTimeSchemaIsModified) {
		this.lastDateTimeSchemaIsModified = lastDateTimeSchemaIsModified;
	}
	public void setLastModified(String lastModified) {
		this.lastModified = lastModified;
	}

	public void setNodeTypeGUID(String nodeTypeGUID) {
		this.nodeTypeGUID = nodeTypeGUID;
	}

	public void setOriginalFilename(String originalFilename) {
		this.originalFilename = originalFilename;
	}

	/**
	 * 
	 * @param tmpSize in bytes
	 */
	public void setSize(long tmpSize) {
		this.size = tmpSize;
	}

	/**
	 * Copies ten fields: contentType, extension, lastModified, originalFilename, size, aliases,
	 * nodeTypeGUID and the three modification timestamps. guid, downloadPath, columns,
	 * dataSetName, clientID, filename and hasFiltering keep this object's values, so the local
	 * file name and column data survive a refresh.
	 */
	public void update(Resource updatedResource) {
		this.contentType= updatedResource.contentType;
		this.extension= updatedResource.extension;
		this.lastModified= updatedResource.lastModified;
		this.originalFilename= updatedResource.originalFilename;
		this.size= updatedResource.size;
		// The aliases list is shared by reference with updatedResource, not copied.
		this.aliases= updatedResource.aliases;
		this.nodeTypeGUID= updatedResource.nodeTypeGUID;
		this.lastDateTimeRawDataSetDataIsModified= updatedResource.lastDateTimeRawDataSetDataIsModified;
		this.lastDateTimeRawDataSetSecurityIsModified= updatedResource.lastDateTimeRawDataSetSecurityIsModified;
		this.lastDateTimeSchemaIsModified= updatedResource.lastDateTimeSchemaIsModified;
	}
}
