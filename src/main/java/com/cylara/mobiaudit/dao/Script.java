/*
 * Holds a script's id, name, instance count and evaluation type. It also keeps the script's first
 * Survey, so a script with a single instance can be checked for being a template. Ordering uses
 * the raw name, and getNameUnescaped applies StringUtils.decodePayload twice in a row.
 */
package com.cylara.mobiaudit.dao;

import com.cylara.mobiaudit.files.StringUtils;

public class Script implements Comparable<Script> {

	private Integer evaluationTypeID;
	/**
	 * first instance, used to detect whether the single instance is a template.
	 */
	private Survey firstInstance;
	String id;
	int instances;
	String name;
	
	@Override
	public int compareTo(Script another) {
		return getName().compareTo(another.getName());
	}

	public Integer getEvaluationTypeID() {
		return evaluationTypeID;
	}

	public Survey getFirstInstance() {
		return firstInstance;
	}

	public String getId() {
		return id;
	}


	public int getInstances() {
		return instances;
	}



	public String getName() {
		return name;
	}

	public String getNameUnescaped() {
		return StringUtils.decodePayload(StringUtils.decodePayload(getName()));
	}

	public boolean isWithOneInstanceThatIsNotTemplate(){
		// The && short-circuits, so firstInstance is read only when instances is 1, and in that
		// case it must be non-null.
		return getInstances() == 1 && ! getFirstInstance().isTemplate();
	}
	
	
	public void setEvaluationTypeID(Integer eval_id) {
		this.evaluationTypeID = eval_id;
	}

	public void setFirstInstance(Survey firstInstance) {
		this.firstInstance = firstInstance;
	}

	public void setId(String id){
		this.id = id;
	}

	public void setInstances(int instances){
		this.instances = instances;
	}

	public void setName(String name) {
		this.name = name;
	}


}
