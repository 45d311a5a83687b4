/*
 * Collects greenDAO conditions in insertion order and renders them as a selection string plus a
 * matching argument array. getSelection and getSelectionArgs walk the same list, so the nth
 * placeholder lines up with the nth value.
 */
package orm.dao.query.where;

import de.greenrobot.dao.query.WhereCondition;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a content-provider selection and its arguments from greenDAO conditions, joined with AND.
 * With no condition the selection is null, which selects every row. build() is optional.
 */
public class WhereBuilder {

    private final List<WhereCondition> conditions = new ArrayList<>();

    public WhereBuilder add(WhereCondition condition) {
        // Duplicates are kept, and each one is rendered and contributes its values again.
        conditions.add(condition);
        return this;
    }

    public WhereBuilder build() {
        return this;
    }

    public String getSelection() {
        if (conditions.isEmpty()) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (WhereCondition condition : conditions) {
            if (builder.length() > 0) {
                builder.append(" AND ");
            }
            if (condition instanceof WhereCondition.PropertyCondition) {
                // The column name is written bare: greenDAO would quote it as a string literal.
                WhereCondition.PropertyCondition propertyCondition = (WhereCondition.PropertyCondition) condition;
                // A property condition's op carries both the operator and its placeholder, so
                // "name" with "=?" and "age" with ">?" render as "name=? AND age>?".
                builder.append(propertyCondition.property.columnName).append(propertyCondition.op);
            } else {
                // Any other condition writes its own text, with no table alias.
                condition.appendTo(builder, null);
            }
        }
        return builder.toString();
    }

    public String[] getSelectionArgs() {
        List<Object> values = new ArrayList<>();
        for (WhereCondition condition : conditions) {
            condition.appendValuesTo(values);
        }
        if (values.isEmpty()) {
            return null;
        }
        String[] args = new String[values.size()];
        for (int i = 0; i < args.length; i++) {
            // String.valueOf turns a null value into the text "null" and a number into its decimal
            // form.
            args[i] = String.valueOf(values.get(i));
        }
        return args;
    }
}
