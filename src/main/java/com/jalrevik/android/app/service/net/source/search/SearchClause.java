/*
 * Base type for one parsed search clause: a left operand, an operator string, a right operand and
 * an optional AND/OR joining it to other clauses. The constructor normalises the strings and
 * parses the clause operator. Each subclass then maps operatorStr to an OPERATOR in its own
 * constructor, after super returns. The static lists hold the lowercased operator and field names
 * the parser recognises.
 */
package com.jalrevik.android.app.service.net.source.search;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class SearchClause {
	
	/**
	 * The parsed operator; both exists parsers map exists to NOT_NULL, and derivedfrom becomes
	 * EQUALS for class clauses.
	 */
	public static enum OPERATOR {
		EQUALS,
		NOT_EQUALS,
		LESS_THAN,
		LESS_THAN_EQUAL_TO,
		GREATER_THAN,
		GREATER_THAN_EQUAL_TO,
		CONTAINS,
		NOT_CONTAINS,
		NOT_NULL
	}
	
	/**
	 * Stays null on a clause built without a clause operator string.
	 */
	public static enum CLAUSE_OPERATOR {
		AND,
		OR
	}
	
	public static final String TRUE = "true";
	public static final String FALSE = "false";
	
	// Search operators
	public static final String CONTAINS          = "contains";
	public static final String DOES_NOT_CONTAIN  = "doesNotContain";
	public static final String DERIVED_FROM      = "derivedfrom";
	public static final String EQUALS            = "=";
	public static final String NOT_EQUALS        = "!=";
	public static final String LESS_THAN         = "<";
	public static final String LESS_THAN_EQUAL_TO = "<=";
	public static final String GREATER_THAN      = ">";
	public static final String GREATER_THAN_EQUAL_TO = ">=";
	
	/**
	 * exists expects a right operand of true or false, checked by the subclasses.
	 */
	public static final String EXISTS            = "exists";

	// Clause operators
	public static final String AND               = "and";
	public static final String OR                = "or";
	
	// Search types
	public static final String ALBUM_TYPE        = "upnp:album";
	public static final String ARTIST_TYPE       = "upnp:artist";
	public static final String GENRE_TYPE        = "upnp:genre";
	public static final String UPNP_CLASS_TYPE   = "upnp:class";
	public static final String TITLE_TYPE        = "dc:title";
	public static final String SIZE_TYPE         = "res@size";

	/**
	 * Entries are lowercased, so a lookup must lowercase its input first; for example,
	 * doesNotContain is stored as "doesnotcontain".
	 */
	public static final List<String> VALID_OPERATORS = new ArrayList<String>();
	public static final List<String> VALID_LEFT_OPERANDS = new ArrayList<String>();

	protected String leftOperand;
	protected String rightOperand;
	protected String operatorStr;
	protected CLAUSE_OPERATOR clauseOperator;
	
	static {
		VALID_OPERATORS.addAll(Arrays.asList(new String[] {
				CONTAINS.toLowerCase(),
				DOES_NOT_CONTAIN.toLowerCase(),
				DERIVED_FROM.toLowerCase(),
				EQUALS.toLowerCase(),
				NOT_EQUALS.toLowerCase(),
				LESS_THAN.toLowerCase(),
				LESS_THAN_EQUAL_TO.toLowerCase(),
				GREATER_THAN.toLowerCase(),
				GREATER_THAN_EQUAL_TO.toLowerCase(),
				EXISTS.toLowerCase()
		}));
		
		VALID_LEFT_OPERANDS.addAll(Arrays.asList(new String[] {
				UPNP_CLASS_TYPE.toLowerCase(),
				TITLE_TYPE.toLowerCase(),
				SIZE_TYPE.toLowerCase(),
				GENRE_TYPE.toLowerCase(),
				ARTIST_TYPE.toLowerCase(),
				ALBUM_TYPE.toLowerCase()
		}));
	}
	
	/**
	 * leftOperand, operatorStr and rightOperand must be non-null because each is trimmed, while a
	 * null clauseOperatorStr leaves clauseOperator null; " Or " parses to OR and "xor" throws.
	 */
	public SearchClause(String leftOperand, String operatorStr, String rightOperand, String clauseOperatorStr) throws SearchClauseException {
		this.leftOperand = stripQuotes(leftOperand.trim());
		this.operatorStr = operatorStr.trim();
		this.rightOperand = stripQuotes(rightOperand.trim());
		if(clauseOperatorStr != null) {
			clauseOperatorStr = clauseOperatorStr.trim();
			if(clauseOperatorStr.equalsIgnoreCase(AND)) {
				this.clauseOperator = CLAUSE_OPERATOR.AND;
			} else if(clauseOperatorStr.equalsIgnoreCase(OR)) {
				this.clauseOperator = CLAUSE_OPERATOR.OR;
			} else {
				throw new SearchClauseException("Unknown clause operator: " + clauseOperatorStr);
			}
		}
	}
	
	public String getLeftOperand() {
		return leftOperand;
	}
	
	public String getRightOperand() {
		return rightOperand;
	}

	public abstract OPERATOR getOperator();
	
	public CLAUSE_OPERATOR getClauseOperator() {
		return clauseOperator;
	}
	
	/**
	 * Calls the subclass getOperator, so the result shows null for the operator if it runs before
	 * the subclass has parsed it.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		sb.append(getClass().getCanonicalName());
		sb.append(",leftOperand=");
		sb.append(leftOperand);
		sb.append(",operator=");
		sb.append(getOperator());
		sb.append(",rightOperand=");
		sb.append(rightOperand);
		sb.append(",clauseOperator=");
		sb.append(clauseOperator);
		sb.append("]");
		return sb.toString();
	}
	
	
	/**
	 * Removes every single and double quote anywhere in the string, not only at the ends; for
	 * example, "O'Brien" becomes "OBrien".
	 */
	private String stripQuotes(String inStr) {
		return inStr.replaceAll("\"", "").replaceAll("'", "");
	}
}
