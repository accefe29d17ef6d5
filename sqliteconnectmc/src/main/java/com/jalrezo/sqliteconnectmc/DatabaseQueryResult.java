package com.jalrezo.sqliteconnectmc;

import java.util.List;

/**
 * The column names and row values of one read-only query. truncated is true when a row past the
 * row limit existed and was left out.
 */
public record DatabaseQueryResult(List<String> columns, List<List<String>> rows, boolean truncated) {
}
