/*
 * Lists the supported persistence frameworks, with NONE meaning no framework.
 */
package com.alvero.snapshot2;

public enum OrmFramework {
    MONGO_DB,
    HBASE,
    CASSANDRA,
    JPA_HIBERNATE,
    JPA_ECLIPSE_LINK,
    JPA_DATA_NUCLEUS,
    JPA_OPEN_JPA,
    NONE
}
