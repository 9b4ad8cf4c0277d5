package com.fensavio.platform.fcutil.persistence.impl.disk;

import java.sql.SQLException;

/** A function over JDBC objects that may throw SQLException. */
@FunctionalInterface
public interface ExceptionalFunction<T, R>
        extends com.fensavio.platform.fcutil2.ExceptionalFunction<T, R, SQLException> {
}
