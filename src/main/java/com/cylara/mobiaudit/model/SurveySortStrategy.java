/*
 * Contract for returning a list of surveys in an order chosen by the implementation.
 */
package com.cylara.mobiaudit.model;

import com.cylara.mobiaudit.dao.Survey;

import java.util.ArrayList;

public interface SurveySortStrategy {

	ArrayList<Survey> sortSurveys(ArrayList<Survey> sid);

}
