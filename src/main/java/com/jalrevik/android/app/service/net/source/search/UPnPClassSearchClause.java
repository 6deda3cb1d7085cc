/*
 * Parses a clause on the UPnP class field during construction into an operator and an item type.
 * Only equality, derivedfrom and contains are accepted, and the right operand is classified by its
 * class prefix into ITEM_TYPE. Callers read the result through getOperator and getItemType.
 */
package com.jalrevik.android.app.service.net.source.search;

public final class UPnPClassSearchClause extends SearchClause {
	
	public static enum ITEM_TYPE {
		ALBUM,
		MUSIC_ITEM,
		PHOTO_ITEM,
		VIDEO_ITEM
	}
	
	/**
	 * Used as case-insensitive prefixes of the right operand, so subclasses of these classes map
	 * to the same type.
	 */
	private static final String ALBUM_CLASS = "object.container.album";
	private static final String MUSIC_ITEM_CLASS = "object.item.audioItem";
	private static final String PHOTO_ITEM_CLASS = "object.item.imageItem";
	private static final String VIDEO_ITEM_CLASS = "object.item.videoItem";
	
	private OPERATOR operator;
	private ITEM_TYPE itemType;

	
	public UPnPClassSearchClause(String leftOperand, String operatorStr, String rightOperand, String clauseOperatorStr) throws SearchClauseException {
		super(leftOperand, operatorStr, rightOperand, clauseOperatorStr);
		parseClause();
	}


	@Override
	public OPERATOR getOperator() {
		return operator;
	}
	
	
	public ITEM_TYPE getItemType() {
		return itemType;
	}
	
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		sb.append(super.toString());
		sb.append(",itemType=");
		sb.append(itemType);
		sb.append("]");
		return sb.toString();
	}
	
	
	/**
	 * The operator is checked before the class, so a bad operator is reported even when the right
	 * operand is also unknown.
	 */
	private void parseClause() throws SearchClauseException {
		String _operatorStr = operatorStr;
		if(_operatorStr.equalsIgnoreCase(SearchClause.DERIVED_FROM) || _operatorStr.equalsIgnoreCase(SearchClause.EQUALS)) {
			// A derived from operator is treated as equality
			operator = OPERATOR.EQUALS;
		} else if(_operatorStr.equalsIgnoreCase(SearchClause.CONTAINS)) {
			operator = OPERATOR.CONTAINS;
		} else if(_operatorStr.equalsIgnoreCase(SearchClause.DOES_NOT_CONTAIN) || _operatorStr.equalsIgnoreCase(SearchClause.NOT_EQUALS)) {
			// Negative operators get their own message naming the left operand, instead of the
			// generic unknown-operator one.
			throw new SearchClauseException("The operators [" + SearchClause.DOES_NOT_CONTAIN + "," + SearchClause.NOT_EQUALS + "] are not supported for the left operand: " + leftOperand);
		} else {
			throw new SearchClauseException("Unknown, unparseable or inappropriate operator: " + _operatorStr);
		}
		// A prefix match: "object.item.videoItem.movie" becomes VIDEO_ITEM and
		// "object.container.album.musicAlbum" becomes ALBUM, while a plain "object.container"
		// throws.
		if(rightOperand.toLowerCase().startsWith(MUSIC_ITEM_CLASS.toLowerCase())) {
			itemType = ITEM_TYPE.MUSIC_ITEM;
		} else if(rightOperand.toLowerCase().startsWith(PHOTO_ITEM_CLASS.toLowerCase())) {
			itemType = ITEM_TYPE.PHOTO_ITEM;
		} else if(rightOperand.toLowerCase().startsWith(VIDEO_ITEM_CLASS.toLowerCase())) {
			itemType = ITEM_TYPE.VIDEO_ITEM;
		} else if(rightOperand.toLowerCase().startsWith(ALBUM_CLASS.toLowerCase())) {
			itemType = ITEM_TYPE.ALBUM;
		} else {
			throw new SearchClauseException("Unknown UPnP type for right operand: " + rightOperand);
		}
	}
}
