/*
 * Parses the operator of a search clause that compares numbers, once during construction.
 * Equality, inequality, the four ordering comparisons and exists are accepted; any other operator
 * makes the constructor throw.
 */
package com.jalrevik.android.app.service.net.source.search;

public final class NumericSearchClause extends SearchClause {
	
	private OPERATOR operator;
	
	
	public NumericSearchClause(String leftOperand, String operatorStr, String rightOperand, String clauseOperatorStr) throws SearchClauseException {
		super(leftOperand, operatorStr, rightOperand, clauseOperatorStr);
		// The base constructor has already trimmed operatorStr and stripped quotes from the
		// operands, so " <= " arrives here as "<=".
		parseClause();
	}
	
	
	@Override
	public OPERATOR getOperator() {
		return operator;
	}
	
	
	/**
	 * Operators are matched case-insensitively, and contains, doesNotContain and derivedfrom fall
	 * through to the exception.
	 */
	private void parseClause() throws SearchClauseException {
		String _operatorStr = operatorStr;
		if(_operatorStr.equalsIgnoreCase(EQUALS)) {
			operator = OPERATOR.EQUALS;
		} else if(_operatorStr.equalsIgnoreCase(NOT_EQUALS)) {
			operator = OPERATOR.NOT_EQUALS;
		} else if(_operatorStr.equalsIgnoreCase(LESS_THAN)) {
			operator = OPERATOR.LESS_THAN;
		} else if(_operatorStr.equalsIgnoreCase(LESS_THAN_EQUAL_TO)) {
			operator = OPERATOR.LESS_THAN_EQUAL_TO;
		} else if(_operatorStr.equalsIgnoreCase(GREATER_THAN)) {
			operator = OPERATOR.GREATER_THAN;
		} else if(_operatorStr.equalsIgnoreCase(GREATER_THAN_EQUAL_TO)) {
			operator = OPERATOR.GREATER_THAN_EQUAL_TO;
		} else if(_operatorStr.equalsIgnoreCase(EXISTS)) {
			// exists maps to NOT_NULL and needs a right operand of true or false in any case; for
			// example, "'TRUE'" passes after quote stripping, while "yes" throws.
			operator = OPERATOR.NOT_NULL;
			if(!(rightOperand.equalsIgnoreCase(TRUE) || rightOperand.equalsIgnoreCase(FALSE))) {
				throw new SearchClauseException("exists operator must have TRUE or FALSE operand: " + rightOperand);
			}
		} else {
			throw new SearchClauseException("Unknown, unparseable or inappropriate operator: " + _operatorStr);
		}
	}
}
