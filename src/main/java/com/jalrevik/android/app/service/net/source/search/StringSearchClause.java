/*
 * Parses the operator of a search clause on a text field during construction. It allows contains,
 * doesNotContain, equality, inequality and exists, and rejects ordering comparisons such as "<" by
 * throwing.
 */
package com.jalrevik.android.app.service.net.source.search;

public final class StringSearchClause extends SearchClause {
	
	private OPERATOR operator;
	
	
	public StringSearchClause(String leftOperand, String operatorStr, String rightOperand, String clauseOperatorStr) throws SearchClauseException {
		super(leftOperand, operatorStr, rightOperand, clauseOperatorStr);
		parseClause();
	}
	
	
	@Override
	public OPERATOR getOperator() {
		return operator;
	}
	
	
	/**
	 * Matching is case-insensitive, so "CONTAINS" and "doesnotcontain" are both accepted.
	 */
	private void parseClause() throws SearchClauseException {
		String _operatorStr = operatorStr;
		if(_operatorStr.equalsIgnoreCase(SearchClause.CONTAINS)) {
			operator = OPERATOR.CONTAINS;
		} else if(_operatorStr.equalsIgnoreCase(SearchClause.DOES_NOT_CONTAIN)) {
			operator = OPERATOR.NOT_CONTAINS;
		} else if(_operatorStr.equalsIgnoreCase(SearchClause.EQUALS)) {
			operator = OPERATOR.EQUALS;
		} else if(_operatorStr.equalsIgnoreCase(SearchClause.NOT_EQUALS)) {
			operator = OPERATOR.NOT_EQUALS;
		} else if(_operatorStr.equalsIgnoreCase(SearchClause.EXISTS)) {
			// As in the numeric clause, exists requires a right operand of true or false in any
			// case, otherwise construction fails.
			operator = OPERATOR.NOT_NULL;
			if(!(rightOperand.equalsIgnoreCase(SearchClause.TRUE) || rightOperand.equalsIgnoreCase(SearchClause.FALSE))) {
				throw new SearchClauseException("exists operator must have TRUE or FALSE operand: " + rightOperand);
			}
		} else {
			throw new SearchClauseException("Unknown, unparseable or inappropriate operator: " + _operatorStr);
		}
	}
}
