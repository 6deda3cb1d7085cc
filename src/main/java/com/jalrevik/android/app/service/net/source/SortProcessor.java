package com.jalrevik.android.app.service.net.source;

import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.android.app.service.net.source.sort.SortClause;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * The {@link #SortProcessor} class, parses UPnP sort criteria into sort clauses.
 */
public final class SortProcessor {

    private String sortCriteria;

    // kept in their supplied order
    private List<SortClause> sortClauses;

    /**
     * <p> Constructor of {@link #SortProcessor} class.</p>
     *
     * @param sort The sort criteria string or null/empty for unsorted
     */
    SortProcessor(final String sort) {

        sortCriteria = sort;
        sortClauses = new ArrayList<SortClause>();

        // Null or empty leaves the clause list empty. Whitespace-only input is parsed, trims to
        // nothing and adds no clauses.
        if ((sort == null) || (sort.length() == 0)) {

            /*
             * No sort criteria - no need to sort anything for this query just return everything
             * unsorted
             */
            Log.i("Jalrevik-ContentDir", "SortProcessor.parseClause - no sort criteria specified");
        } else {

            // parse the sort criteria
            parseCriteria(sort);

            Log.i("Jalrevik-ContentDir", "SortProcessor.parseClause - parsed sort criteria"
                    + ", sortCriteria: '" + sortCriteria + "'"
                    + " -> sortClauses: " + sortClauses);
        }

    }

    /**
     * Returns the sort criteria.
     *
     * @return the sort criteria
     */
    public String getSortCriteria() {
        return sortCriteria;
    }

    /**
     * Returns the sort clauses.
     *
     * @return List of sort clauses
     */
    public List<SortClause> getSortClauses() {
        return sortClauses;
    }

    @Override
    public String toString() {

        return "[sortClauses=" + sortClauses + "]";
    }

    /**
     * <p> parse the sort criteria string. </p>
     *
     * @param _criteria String
     */
    private void parseCriteria(final String _criteria) {

        String sortCriteria = _criteria.trim();
        // Entries are comma-separated, and each must begin with '+' (ascending) or '-'
        // (descending).
        StringTokenizer st = new StringTokenizer(sortCriteria, ",");

        String clause;

        while (st.hasMoreElements()) {
            clause = st.nextToken().trim();
            if (clause.length() == 0) {
                continue;
            }

            char indicator = clause.charAt(0);

            SortClause.SORT_ORDER sortOrder;
            switch (indicator) {

                case '+':
                    sortOrder = SortClause.SORT_ORDER.ASC;
                    break;

                case '-':
                    sortOrder = SortClause.SORT_ORDER.DESC;
                    break;

                // An entry without a sign is skipped with a warning rather than given a default
                // order.
                default:
                    Log.w("Jalrevik-ContentDir", "SortProcessor.parseCriteria"
                            + " - no sort asc/desc order specified: " + clause);
                    continue;
            }

            // The field name follows the sign and is matched case-insensitively. An unknown field
            // skips the entry. For example, "+dc:title,-res@size" gives TITLE_ORDER ASC, then
            // SIZE_ORDER DESC.
            String field = clause.substring(1);

            SortClause.SORT_FIELD sortField;

            if (field.equalsIgnoreCase("dc:title")) {
                sortField = SortClause.SORT_FIELD.TITLE_ORDER;
            } else if (field.equalsIgnoreCase("res@size")) {
                sortField = SortClause.SORT_FIELD.SIZE_ORDER;

            } else if (field.equalsIgnoreCase("upnp:genre")) {
                sortField = SortClause.SORT_FIELD.GENRE_ORDER;

            } else if (field.equalsIgnoreCase("upnp:artist")) {
                sortField = SortClause.SORT_FIELD.ARTIST_ORDER;

            } else if (field.equalsIgnoreCase("upnp:album")) {
                sortField = SortClause.SORT_FIELD.ALBUM_ORDER;

            } else {
                Log.w("Jalrevik-ContentDir", "SortProcessor.parseCriteria"
                        + " - no recognisable sort field specified: " + clause);
                continue;
            }

            // List order follows the criteria, so earlier entries take priority.
            sortClauses.add(new SortClause(sortField, sortOrder));
        }
    } //parseCriteria
}
