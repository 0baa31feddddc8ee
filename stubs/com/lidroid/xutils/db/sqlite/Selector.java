// Stands in for com.lidroid.xutils.db.sqlite.Selector of the xUtils library (not served): a query
// on one entity class with one condition and an order, turned by DbUtils into parameterised SQL.
package com.lidroid.xutils.db.sqlite;

import java.util.Arrays;
import java.util.List;

public class Selector {
    private static final List<String> OPERATORS = Arrays.asList("=", "!=", "<>", "<", "<=", ">", ">=", "LIKE");

    private final Class<?> entityType;
    private String whereColumn;
    private String whereOp;
    private Object whereValue;
    private String orderColumn;
    private boolean orderDesc;

    private Selector(Class<?> entityType) {
        this.entityType = entityType;
    }

    public static Selector from(Class<?> entityType) {
        return new Selector(entityType);
    }

    /** The condition column op value; a null value is IS NULL for = and IS NOT NULL for != and <>. */
    public Selector where(String columnName, String op, Object value) {
        if (!OPERATORS.contains(op.trim().toUpperCase())
                || value == null && !Arrays.asList("=", "!=", "<>").contains(op.trim())) {
            throw new IllegalArgumentException("unsupported operator: " + op);
        }
        whereColumn = columnName;
        whereOp = op.trim().toUpperCase();
        whereValue = value;
        return this;
    }

    public Selector orderBy(String columnName, boolean desc) {
        orderColumn = columnName;
        orderDesc = desc;
        return this;
    }

    public Class<?> getEntityType() {
        return entityType;
    }

    /** " WHERE ... ORDER BY ..." with "?" for the value, or "" when neither is set. */
    public String getClause() {
        StringBuilder sql = new StringBuilder();
        if (whereColumn != null) {
            sql.append(" WHERE \"").append(whereColumn).append("\" ");
            if (whereValue == null) {
                sql.append(whereOp.equals("=") ? "IS NULL" : "IS NOT NULL");
            } else {
                sql.append(whereOp).append(" ?");
            }
        }
        if (orderColumn != null) {
            sql.append(" ORDER BY \"").append(orderColumn).append(orderDesc ? "\" DESC" : "\" ASC");
        }
        return sql.toString();
    }

    /** The bind arguments of getClause(). */
    public String[] getArgs() {
        if (whereColumn == null || whereValue == null) {
            return new String[0];
        }
        Object v = whereValue instanceof Boolean ? (((Boolean) whereValue) ? 1 : 0) : whereValue;
        return new String[]{v.toString()};
    }
}
