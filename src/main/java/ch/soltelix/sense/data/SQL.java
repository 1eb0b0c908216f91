/*
 * Builds SQL text by appending fragments to one StringBuilder through chained calls, each
 * returning the same builder. where(), and() and set() leave no trailing space because is(), in()
 * or to() follow them directly. lastAction records the previous step; column() and the aggregate
 * helpers read it to put a comma between consecutive columns. Values are inserted verbatim, so
 * text literals must arrive already quoted. Example:
 * select().max("a").column("b").from("t").where("x").is(5).build() gives "SELECT MAX(a) , b FROM t
 * WHERE x=5 ".
 */
package ch.soltelix.sense.data;

public class SQL {

    private enum Action {SELECT, COLUMN, FROM, WHERE, EQUALS, GROUPBY, DISTINCT, UPDATE, SET, TO, DELETE,
    AND, LIMIT, IN}

    private StringBuilder query;

    private Action lastAction;

    public SQL() {
        query = new StringBuilder();
    }

    public SQL select() {
        query.append("SELECT ");
        lastAction = Action.SELECT;
        return this;
    }

    public SQL select(String... columns) {
        select();
        // Needs at least one column; an empty array throws ArrayIndexOutOfBoundsException.
        // select("a", "b") gives "SELECT a, b ". A column or function added next follows a comma.
        for (int i=0; i<columns.length-1; i++) {
            query.append(columns[i]).append(", ");
        }
        query.append(columns[columns.length-1]);
        query.append(" ");
        lastAction = Action.COLUMN;
        return this;
    }

    public SQL from(String table) {
        query.append("FROM ").append(table).append(" ");
        lastAction = Action.FROM;
        return this;
    }

    /**
     * Shared by the aggregate helpers; after select("a"), a following sum("b") yields "SELECT a ,
     * SUM(b) ".
     */
    private SQL fct(String fct, String column) {
        if (lastAction == Action.COLUMN)
            query.append(", ");
        query.append(fct).append("(").append(column).append(") ");
        lastAction = Action.COLUMN;
        return this;
    }

    public SQL max(String column) {
        return fct("MAX", column);
    }

    public SQL min(String column) {
        return fct("MIN", column);
    }

    public SQL avg(String column) {
        return fct("AVG", column);
    }

    public SQL sum(String column) {
        return fct("SUM", column);
    }

    public SQL column(String column) {
        if (lastAction == Action.COLUMN)
            query.append(", ");
        query.append(column).append(" ");
        lastAction = Action.COLUMN;
        return this;
    }

    /**
     * Adds no leading space, so the previous fragment must end with one;
     * where("a").is(1).and("b").is(2) gives "WHERE a=1 AND b=2 ".
     */
    public SQL and(String column) {
        query.append("AND ").append(column);
        lastAction = Action.AND;
        return this;
    }

    public SQL distinct(String column) {
        query.append("DISTINCT ").append(column).append(" ");
        lastAction = Action.DISTINCT;
        return this;
    }

    public SQL where(String column) {
        query.append("WHERE ").append(column);
        lastAction = Action.WHERE;
        return this;
    }

    public SQL is(String column) {
        query.append("=").append(column).append(" ");
        lastAction = Action.EQUALS;
        return this;
    }

    public SQL is(int column) {
        return is(Integer.toString(column));
    }

    public SQL is(long column) {
        return is(Long.toString(column));
    }

    public SQL groupBy(String column) {
        query.append("GROUP BY ").append(column).append(" ");
        lastAction = Action.GROUPBY;
        return this;
    }

    /**
     * update("t").set("c").to(5).where("id").is(1) gives "UPDATE t SET c=5 WHERE id=1 ".
     */
    public SQL update(String table) {
        query.append("UPDATE ").append(table).append(" ");
        lastAction = Action.UPDATE;
        return this;
    }

    public SQL set(String column) {
        query.append("SET ").append(column);
        lastAction = Action.SET;
        return this;
    }

    public SQL to(String value) {
        query.append("=").append(value).append(" ");
        lastAction = Action.TO;
        return this;
    }

    public SQL to(int value) {
        return to(Integer.toString(value));
    }

    public SQL to(long value) {
        return to(Long.toString(value));
    }

    public SQL limit(int limit) {
        query.append("LIMIT ").append(limit).append(" ");
        lastAction = Action.LIMIT;
        return this;
    }

    /**
     * Starts with a space because it follows where() or and() directly; where("id").in("1", "2")
     * gives "WHERE id IN ( 1, 2) ". Needs at least one value; an empty call throws
     * ArrayIndexOutOfBoundsException.
     */
    public SQL in(String... conditions) {
        query.append(" IN ( ");
        for (int i = 0; i<conditions.length-1; i++) {
            query.append(conditions[i]).append(", ");
        }
        query.append(conditions[conditions.length-1]);
        query.append(") ");
        lastAction = Action.IN;
        return this;
    }

    /**
     * Combined with from(table), this gives "DELETE FROM table ".
     */
    public SQL delete() {
        query.append("DELETE ");
        lastAction = Action.DELETE;
        return this;
    }

    /**
     * Returns the text so far without clearing it, so further calls keep appending to the same
     * query.
     */
    public String build() {
        return query.toString();
    }
}
