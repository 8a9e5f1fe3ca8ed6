/*
 * Holds a project's id, name, counts and closed flag, with natural ordering by name.
 * getNameUnescaped passes the stored name through StringUtils.decodePayload, while getName and
 * compareTo use the raw value.
 */
package com.cylara.mobiaudit.dao;

import com.cylara.mobiaudit.files.StringUtils;

public class Project implements Comparable<Project> {
	boolean closed;
	String id;
	int instanceCount;
	String name;
	int samplePoints;
	

	@Override
	public int compareTo(Project another) {
		// Uses case-sensitive String ordering on the raw names, so "Zeta" sorts before "alpha";
		// both names must be non-null.
		return getName().compareTo(another.getName());
	}


	public String getId() {
		return id;
	}
	
	
	public int getInstanceCount() {
		return instanceCount;
	}
	
	
	public String getName() {
		return name;
	}
	
	
	public String getNameUnescaped() {
		return StringUtils.decodePayload(name);
	}
	
	
	public int getSamplePoints() {
		return samplePoints;
	}
	

	public boolean isClosed() {
		return closed;
	}
	
	
	public void setClosed(boolean closed){
		this.closed = closed;
	}
	
	
	public void setId(String id){
		this.id = id;
	}
	
	
	public void setInstanceCount(int counter){
		this.instanceCount = counter;
	}
	
	
	public void setName(String name){
		this.name = name;
	}
	
	
	public void setSamplePoints(int simplePoints){
		this.samplePoints=simplePoints;
	}
	
}
