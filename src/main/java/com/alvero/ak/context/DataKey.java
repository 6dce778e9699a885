/*
 * A typed marker with no state; maps match keys by object identity.
 */
package com.alvero.ak.context;

public class DataKey<DataType> {
}
