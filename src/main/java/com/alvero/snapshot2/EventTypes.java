/*
 * Full table names in the form built by EventTable.getFullName: normalized names joined with "."
 * along the parent chain. So SQL_STATEMENT_QUERY names a Query table under a Statement table under
 * the SQL root. EventTable.getIcon tests root names from here, and SQL_CATEGORY matches what
 * normalizeName makes of "Database" and "Database Connections".
 */
package com.alvero.snapshot2;

public class EventTypes {
  public static final String SQL_CATEGORY = "SQL";
  /**
   * Lower-cased copy of SQL_CATEGORY, computed in the JVM's default locale.
   */
  public static final String SQL_CATEGORY_LOWER = SQL_CATEGORY.toLowerCase();
  public static final String SQL_STATEMENT = "SQL.Statement";
  public static final String SQL_STATEMENT_QUERY = "SQL.Statement.Query";

  public static final String SQL_PREPARED_STATEMENT = "SQL.Prepared Statement";
  public static final String SQL_PREPARED_STATEMENT_OPEN = "SQL.Prepared Statement.Open";
  public static final String SQL_PREPARED_STATEMENT_QUERY = "SQL.Prepared Statement.Query";

  public static final String MONGODB = "MongoDB";
  public static final String CASSANDRA = "Cassandra";
  public static final String HBASE = "HBase";
  public static final String JPA_HIBERNATE = "JPA/Hibernate";
  public static final String JPA_ECLIPSELINK = "JPA/EclipseLink";
  public static final String JPA_DATANUCLEUS = "JPA/DataNucleus";
  public static final String JPA_OPENJPA = "JPA/OpenJPA";

  public static final String LONG_AWT_EVENT = "Long AWT Event";
  public static final String CLASS_LOADING = "Class Loading";
  public static final String FILE = "File";
  public static final String DIRECTORY_STREAM = "Directory Stream";
  public static final String JNDI = "JNDI";
  public static final String MESSAGE = "Message";
  public static final String SOCKET = "Socket";
  public static final String THREAD = "Thread";
  public static final String JSP_SERVLET = "JSP/Servlet";

  public static final String PROCESS = "Process";
  public static final String JUNIT_TEST = "JUnit Test";
  public static final String TESTNG_METHOD = "TestNG Method";
  public static final String SQL_COMMAND = "SQL.Command";
}
