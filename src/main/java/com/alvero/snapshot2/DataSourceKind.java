/*
 * Names three kinds of data source: database, web and JNDI.
 */
package com.alvero.snapshot2;

public enum DataSourceKind {
    DATABASE,
    WEB,
    JNDI
}
