// Stand-in for the ActiveAndroid ORM, which no registry serves: starts a query for whole model rows.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {

    public <T extends Model> From<T> from(Class<T> table) {
        return new From<>(table);
    }
}
