/*
 * Adds to a concordance query, copied from an existing one, three pairs of token lists (desired,
 * forbidden and required, each for source and for target) plus a source and a target query string.
 * The constructor copies only the base query state, so the six lists start empty and the two
 * strings start null. Callers fill them through the setters or by adding to the lists the getters
 * return. Getters hand out the live lists, so a change made through one holder is seen by every
 * other user of this object.
 */
package org.brarimex.tm3.api;

import java.util.ArrayList;
import java.util.List;

public class TmConcordanceQueryEx extends TmConcordanceQuery {

    /**
     * Each list is created empty here, so a getter returns null only if a setter has stored null.
     */
    private List<String> desiredSourceTokens = new ArrayList<String>();

    private List<String> desiredTargetTokens = new ArrayList<String>();

    private List<String> forbiddenSourceTokens = new ArrayList<String>();

    private List<String> forbiddenTargetTokens = new ArrayList<String>();

    private List<String> requiredSourceTokens = new ArrayList<String>();

    private List<String> requiredTargetTokens = new ArrayList<String>();

    /**
     * Null until setSourceQuery is called; nothing derives it from the copied query.
     */
    private String sourceQuery;

    private String targetQuery;

    public TmConcordanceQueryEx(TmConcordanceQuery query) {
	super(query);
    }

    public List<String> getDesiredSourceTokens() {
	return desiredSourceTokens;
    }

    public List<String> getDesiredTargetTokens() {
	return desiredTargetTokens;
    }

    public List<String> getForbiddenSourceTokens() {
	return forbiddenSourceTokens;
    }

    public List<String> getForbiddenTargetTokens() {
	return forbiddenTargetTokens;
    }

    public List<String> getRequiredSourceTokens() {
	return requiredSourceTokens;
    }

    public List<String> getRequiredTargetTokens() {
	return requiredTargetTokens;
    }

    public String getSourceQuery() {
	return sourceQuery;
    }

    public String getTargetQuery() {
	return targetQuery;
    }

    public void setDesiredSourceTokens(List<String> desiredSourceTokens) {
	this.desiredSourceTokens = desiredSourceTokens;
    }

    public void setDesiredTargetTokens(List<String> desiredTargetTokens) {
	this.desiredTargetTokens = desiredTargetTokens;
    }

    public void setForbiddenSourceTokens(List<String> forbiddenSourceTokens) {
	this.forbiddenSourceTokens = forbiddenSourceTokens;
    }

    public void setForbiddenTargetTokens(List<String> forbiddenTargetTokens) {
	this.forbiddenTargetTokens = forbiddenTargetTokens;
    }

    public void setRequiredSourceTokens(List<String> requiredSourceTokens) {
	this.requiredSourceTokens = requiredSourceTokens;
    }

    public void setRequiredTargetTokens(List<String> requiredTargetTokens) {
	this.requiredTargetTokens = requiredTargetTokens;
    }

    public void setSourceQuery(String sourceQuery) {
	this.sourceQuery = sourceQuery;
    }

    public void setTargetQuery(String targetQuery) {
	this.targetQuery = targetQuery;
    }

}
