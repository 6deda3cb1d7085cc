package com.jalrevik.android.app.service.net.source;

import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.android.app.service.net.source.search.NumericSearchClause;
import com.jalrevik.android.app.service.net.source.search.SearchClause;
import com.jalrevik.android.app.service.net.source.search.SearchClauseException;
import com.jalrevik.android.app.service.net.source.search.StringSearchClause;
import com.jalrevik.android.app.service.net.source.search.UPnPClassSearchClause;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * The {@link #SearchProcessor} class, parses UPnP search criteria into search clauses.
 */
public final class SearchProcessor {

    /**
     * Held exactly as passed in: untrimmed, and possibly null or empty.
     */
    private String searchCriteria;

    /*
     * A class clause is kept apart from the other search clauses; only the last one parsed is kept
     */
    private UPnPClassSearchClause classSearchClause;

    /*
     * NOTE: search clauses are kept in the order they were sent in - braces won't be added
     */
    private List<SearchClause> searchClauses;

    /**
     * <p> Constructor of {@link #SearchProcessor} class.  </p>
     *
     * @param search the search criteria string
     */
    SearchProcessor(final String search) {

        searchCriteria = search;
        searchClauses = new ArrayList<SearchClause>();

        // Null, empty or exactly "*" leaves no class clause and no search clauses, meaning
        // everything matches. "*" with surrounding spaces is parsed instead.
        if ((search == null) || (search.equals("*")) || (search.length() == 0)) {
            Log.i("Jalrevik-ContentDir", "SearchProcessor.constructor - No search criteria specified or match everything");

            /* No search criteria or return everything - return all results */
        } else {

            // parse the search criteria
            parseCriteria(search);

            Log.i("Jalrevik-ContentDir", "SearchProcessor.constructor - parsed search criteria"
                    + ", searchCriteria: '" + searchCriteria + "'"
                    + " -> classSearchClause: " + classSearchClause
                    + ", searchClauses: " + searchClauses);
        }
    }

    /**
     * Returns the search criteria.
     *
     * @return the search criteria
     */
    public String getSearchCriteria() {
        return searchCriteria;
    }

    /**
     * Returns true if the search has a upnp:class clause, or false if not.
     *
     * @return boolean
     */
    public boolean hasClassClause() {
        return (classSearchClause != null);
    }

    /**
     * Returns a class clause if one exists.
     *
     * @return The UPnP class search clause.
     */
    public UPnPClassSearchClause getClassClause() {
        return classSearchClause;
    }

    /**
     * Returns a reference to the search clauses.
     *
     * @return a List of SearchClause
     */
    public List<SearchClause> getSearchClauses() {
        return searchClauses;
    }

    @Override
    public String toString() {
        return "[classSearchClause=" + classSearchClause + ",searchClauses=" + searchClauses + "]";
    }

    /**
     * Splits the criteria on spaces. A case-insensitive "and" or "or" outside a quoted value ends
     * the current clause and becomes that clause's operator. For example, "dc:title contains x and upnp:class derivedfrom
     * y" gives "dc:title contains x" with "and", then "upnp:class derivedfrom y" with null.
     */
    private void parseCriteria(final String _criteria) {

        String searchCriteria = _criteria.trim();

        /* Split the string into space separated parts; clauses end at a logical operator (and / or) */
        StringTokenizer st = new StringTokenizer(searchCriteria, " ");

        /* Initialise the search clause parse state */
        StringBuilder clause = new StringBuilder();

        // loop over the parts and parse
        while (st.hasMoreElements()) {
            String part = (st.nextToken()).trim();

            if ((part.equalsIgnoreCase("and") || part.equalsIgnoreCase("or")) && !isInsideQuotes(clause)) {

                /* A logical operator, the clause has already been extracted */
                SearchClause searchClause = null;
    
                try {
    
                    // A clause that throws or parses to null is dropped with a warning, and
                    // parsing carries on with the next one.
                    searchClause = parseClause(clause.toString(), part);
                } catch (SearchClauseException sce) {
    
                    Log.w("Jalrevik-ContentDir", "SearchProcessor.parseCriteria"
                            + " - unable to parse extracted search clause: " + clause.toString()
                            + " [" + sce.getMessage() + "]");
                }
    
                if (searchClause != null) {
                    // A class clause is kept out of the list, and a later class clause replaces an
                    // earlier one.
                    if (searchClause instanceof UPnPClassSearchClause) {
                        classSearchClause = (UPnPClassSearchClause) searchClause;
                    } else {
                        searchClauses.add(searchClause);
                    }
                }

                /* Clear up */
                clause.setLength(0);
            } else {

                /* This is a part of a clause - append to current clause state */
                clause.append(part);
    
                // A separator is added only if more tokens follow. So a clause closed by and/or
                // keeps a trailing space, while the final clause does not.
                if (st.hasMoreElements()) {

                    /* Add a separator */
                    clause.append(" ");
                }
            }
        }

        // Handles the text after the last and/or, or the whole criteria if there is no operator.
        // Criteria ending in an operator leave this empty, so nothing more is added.
        if (clause.length() > 0) {

            /* Special case for last clause that couldn't end with "and" or "or" */
            SearchClause searchClause = null;

            try {

                searchClause = parseClause(clause.toString(), null);
            } catch (SearchClauseException sce) {

                Log.w("Jalrevik-ContentDir", "SearchProcessor.parseCriteria"
                        + " - unable to parse extracted search clause: " + clause.toString()
                        + " [" + sce.getMessage() + "]");
            }

            if (searchClause != null) {
                if (searchClause instanceof UPnPClassSearchClause) {
                    classSearchClause = (UPnPClassSearchClause) searchClause;
                } else {
                    searchClauses.add(searchClause);
                }
            }
        }
    } // parseCriteria

    /**
     * <p> parse the individual clauses. </p>
     *
     * @param _clause String The entire search clause
     * @param operator String The logical operator (and / or) separating a clause or null if the end
     *            of the search clause
     * @return SearchClause the parsed search clause possibly null
     * @throws SearchClauseException if there is a problem parsing the search clause
     */
    private SearchClause parseClause(final String _clause, final String operator)
            throws SearchClauseException {

        SearchClause searchClause = null;

        // strip any braces
        String clause = _clause;
        // Only one leading and one trailing parenthesis are removed. Any others stay inside the
        // operands.
        if (clause.startsWith("(")) {
            clause = clause.substring(1);
        }

        if (clause.endsWith(")")) {
            clause = clause.substring(0, clause.length() - 1);
        }

        StringTokenizer st = new StringTokenizer(clause, " ");

        String leftOperand = "";
        String relOperator = "";
        String rightOperand;

        StringBuilder operand = new StringBuilder();

        // If several relational operators appear, the last one wins and the tokens before it form
        // the left operand. With no operator, leftOperand stays as initialised and every token
        // becomes the right operand.
        while (st.hasMoreElements()) {
            String part = st.nextToken();

            if (isOperator(part)) {

                /* A found operator, extract the left operand */
                leftOperand = operand.toString().trim();

                /* Now clear the operand state */
                operand.setLength(0);
                relOperator = part.trim();
            } else {

                /* Append to the operand state */
                operand.append(part + " ");
            }
        }

        // Operand tokens are rejoined with single spaces, so runs of spaces in a value collapse to
        // one.
        rightOperand = operand.toString().trim();

        // The left operand is looked up lowercased in SearchClause.VALID_LEFT_OPERANDS. An
        // unsupported operand gives a null clause rather than an exception.
        if (!isValidLeftOperand(leftOperand)) {

            Log.w("Jalrevik-ContentDir", "SearchProcessor.parseClause - left operand is not supported: " + leftOperand);
        } else {

            // upnp:class becomes a class clause, res@size a numeric clause, and the listed text
            // fields string clauses. A valid operand matched by no branch returns null.
            if (leftOperand.equalsIgnoreCase("upnp:class")) {

                searchClause = new UPnPClassSearchClause(leftOperand,
                        relOperator,
                        rightOperand,
                        operator);
            } else if (leftOperand.equalsIgnoreCase("dc:title")) {

                searchClause = new StringSearchClause(leftOperand,
                        relOperator,
                        rightOperand,
                        operator);
            } else if (leftOperand.equalsIgnoreCase("res@size")) {

                searchClause = new NumericSearchClause(leftOperand,
                        relOperator,
                        rightOperand,
                        operator);
            } else if (leftOperand.equalsIgnoreCase("upnp:genre")) {

                searchClause = new StringSearchClause(leftOperand,
                        relOperator,
                        rightOperand,
                        operator);
            } else if (leftOperand.equalsIgnoreCase("upnp:artist")) {

                searchClause = new StringSearchClause(leftOperand,
                        relOperator,
                        rightOperand,
                        operator);
            } else if (leftOperand.equalsIgnoreCase("upnp:album")) {

                searchClause = new StringSearchClause(leftOperand,
                        relOperator,
                        rightOperand,
                        operator);
            }
        }

        return searchClause;
    } // parseClause

    /**
     * <p>Determines whether the operator is a valid operator.</p>
     *
     * @param operator String
     * @return boolean true if operator is a valid operator
     */
    private boolean isOperator(final String operator) {

        String _operator = operator.trim();
        // The operator is trimmed and lowercased before lookup in SearchClause.VALID_OPERATORS.
        return SearchClause.VALID_OPERATORS.contains(_operator.toLowerCase());
    }

    private boolean isValidLeftOperand(final String leftOperand) {

        return SearchClause.VALID_LEFT_OPERANDS.contains(leftOperand.toLowerCase());
    }

    private boolean isInsideQuotes(final CharSequence text) {
        boolean inside = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\') {
                i++;
            } else if (c == '"') {
                inside = !inside;
            }
        }
        return inside;
    }
}
