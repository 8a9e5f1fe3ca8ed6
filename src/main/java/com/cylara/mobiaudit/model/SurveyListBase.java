package com.cylara.mobiaudit.model;

import com.cylara.mobiaudit.dao.Survey;

import java.util.ArrayList;

/**
 * Base class for lists that share management of surveys
 */
public class SurveyListBase
{
	ArrayList<Survey> surveys = new ArrayList<Survey>();

	public SurveyListBase()
	{

	}

	/**
	 * Subclasses must override; the base throws NullPointerException.
	 */
	public int getSize()
	{
		throw null;
	}

	public Survey getSurvey(int position)
	{
		throw null;
	}

}
