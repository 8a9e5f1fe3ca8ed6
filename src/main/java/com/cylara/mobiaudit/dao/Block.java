/*
 * A plain set of public fields describing a block. Every boolean flag starts false, and each text
 * field stays null until assigned.
 */
package com.cylara.mobiaudit.dao;

public class Block {
    public String blockType;
    public String message;
    public String title;
    public String dismissButtonText;
    public boolean preventProfileAdd = false;
    public boolean showOnSync = false;
    public boolean blockSurveyOpen = false;
    public boolean updateButton = false;
    public String updateButtonText;
    public boolean blockOpportunities = false;
    public boolean blockWebApps = false;
}
