/*
 * Checks QueryParametrizationInspection.normalizeQuery, which rewrites a SQL string with its
 * literals replaced by parameter markers, or returns null when there is nothing to replace. The
 * second argument chooses between positional ? markers (false) and numbered @N names (true). Each
 * test compares the returned text with the expected string exactly, so the case and spacing of the
 * input must come through unchanged.
 */
package com.alvero.ak.p.b.statement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/**
 * The literals the SQL parser finds in queries are what QueryParametrizationInspection groups
 * queries by.
 */
class QueryParametrizationTest {
  @Test
  void literalsInPredicatesListsAndCasesBecomeParameters() {
    assertEquals("select a from t where b = ? and c like ?",
                 QueryParametrizationInspection.normalizeQuery("select a from t where b = 10 and c like 'x%'", false));
    assertEquals("INSERT INTO t (a, b) VALUES (?, ?)",
                 QueryParametrizationInspection.normalizeQuery("INSERT INTO t (a, b) VALUES (1, 'two')", false));
    assertEquals("update t set a = ? where id in (?, ?)",
                 QueryParametrizationInspection.normalizeQuery("update t set a = 5 where id in (1, 2)", false));
    // Each literal in the case expression becomes a marker: the one in the when condition and the
    // values in then and else.
    assertEquals("select case when x = ? then ? else ? end from t",
                 QueryParametrizationInspection.normalizeQuery("select case when x = 1 then 'a' else 'b' end from t", false));
    // literals outside a predicate, a list or a case stay
    assertEquals("select 1 from t where id = ?", QueryParametrizationInspection.normalizeQuery("select 1 from t where id = 7", false));
  }

  @Test
  void literalAfterAFunctionCallInAPredicateBecomesAParameter() {
    // The 0 inside the coalesce call and the 5 compared with the call's result both become
    // markers.
    assertEquals("select a from t where coalesce(b, ?) = ?",
                 QueryParametrizationInspection.normalizeQuery("select a from t where coalesce(b, 0) = 5", false));
  }

  @Test
  void namedParametersSkipNamesInUse() {
    // The @1 already in the query is left as it is, and the two literals get @2 and @3, the next
    // numbers not already in use.
    assertEquals("delete from t where a = @1 and b = @2 and c = @3",
                 QueryParametrizationInspection.normalizeQuery("delete from t where a = @1 and b = 'x' and c = 3", true));
  }

  @Test
  void nothingToParametrize() {
    // A query whose only marker is already a ? yields null, not the unchanged text.
    assertNull(QueryParametrizationInspection.normalizeQuery("select a from t where b = ?", false));
    // DDL with no literal in a predicate, list or case also yields null.
    assertNull(QueryParametrizationInspection.normalizeQuery("create table t (a int)", false));
  }
}
